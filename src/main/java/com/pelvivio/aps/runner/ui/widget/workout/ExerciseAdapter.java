/*
 * Adapter that shows a list of SampleRange items as rows with a name, a duration and a type icon.
 * getItemViewType picks the row layout by position only: the first row uses the warmup layout, the
 * last uses the cooldown layout and every row between uses the repeat layout. All three holder
 * classes share one binding routine. calculateWidth is a static size helper kept beside the
 * adapter.
 */
package com.pelvivio.aps.runner.ui.widget.workout;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.runworkout.ExerciseType;
import com.pelvivio.aps.runner.utils.ScreenUtils;

import java.util.List;
import java.util.Locale;

import app.data.SampleRange;

public class ExerciseAdapter extends RecyclerView.Adapter<ExerciseAdapter.ExerciseViewHolder> {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int TYPE_MIDDLE = 1;
    private static final int TYPE_START = 2;
    private static final int TYPE_FINISH = 3;
    private List<SampleRange> exercises;

    @Override
    public void onBindViewHolder(ExerciseViewHolder holder, int position) {
        holder.bind(exercises.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Position is checked first, so a single-item list gets only the start layout; with two
        // items the list is start then finish.
        if (position == 0) {
            return TYPE_START;
        } else if (position == getItemCount() - 1) {
            return TYPE_FINISH;
        }
        return TYPE_MIDDLE;
    }

    @Override
    public ExerciseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (TYPE_MIDDLE == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_repeat_exercise, parent, false);
            return new RepeatViewHolder(view);
        } else if (TYPE_START == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_exercise_warmup, parent, false);
            return new WarmupViewHolder(view);
        } else if (TYPE_FINISH == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_exercise_cooldown, parent, false);
            return new CooldownViewHolder(view);
        }

        // Reached only for a view type this adapter never returns.
        return null;
    }

    public static int calculateWidth(int exercisesTotal) {
        // Two fixed 40dp margins plus 24dp per exercise, with each part converted to pixels on its
        // own; for 5 exercises that is 80dp plus 120dp.
        return ScreenUtils.dpToPx(40) * 2 + exercisesTotal * ScreenUtils.dpToPx(24);
    }

    @Override
    public int getItemCount() {
        // A list that has not been set yet counts as empty.
        return exercises == null ? 0 : exercises.size();
    }

    public void setExercises(List<SampleRange> exercises) {
        // The list is held by reference, so the rows reflect later changes to it only after
        // another notify call.
        this.exercises = exercises;
        notifyDataSetChanged();
    }

    public static class CooldownViewHolder extends ExerciseViewHolder {

        CooldownViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class WarmupViewHolder extends ExerciseViewHolder {

        WarmupViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class RepeatViewHolder extends ExerciseViewHolder {

        RepeatViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static abstract class ExerciseViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView nameText;
        TextView durationText;

        public ExerciseViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.iv_icon);
            nameText = itemView.findViewById(R.id.tv_name);
            durationText = itemView.findViewById(R.id.tv_duration);


        }

        /**
         * Splits seconds into minutes and the remainder and drops the seconds part when it is
         * zero, for example 120 gives "2min", 90 gives "1min30sec" and 45 gives "0min45sec".
         */
        private String formatDuration(int sec) {
            int s = sec % 60;
            int m = sec / 60;
            if (s == 0) {
                return String.format(Locale.US, "%dmin", m);
            } else {
                return String.format(Locale.US, "%dmin%dsec", m, s);
            }
        }

        public void bind(SampleRange exercise) {
            nameText.setText(capitalizeWords(exercise.getLabel()));
            durationText.setText(formatDuration(exercise.getLength()));

            // The icon comes from the item's group parsed into an ExerciseType, not from its
            // label.
            ExerciseType exercise1 = ExerciseType.parse(exercise.getGroup());
            @DrawableRes int iconRes = exercise1.getBlackIconRes(itemView.getContext());
            iconView.setImageResource(iconRes);
        }

        /**
         * Returns null for a null or empty label. Otherwise it removes every "!", splits on single
         * spaces, upper-cases the first letter and lower-cases the rest of each word, for example
         * "WARM up!" becomes "Warm Up".
         */
        private String capitalizeWords(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }

            String[] exercises = text.replaceAll("!", "").split(" ");
            StringBuilder sb = new StringBuilder();

            int i = 0;
            for (String exercise : exercises) {
                // Two spaces in a row yield an empty token, which adds nothing but still gets the
                // separator below, so runs of spaces are kept.
                if (!exercise.isEmpty()) {
                    sb.append(exercise.substring(0, 1).toUpperCase(Locale.US));
                    sb.append(exercise.substring(1).toLowerCase(Locale.US));
                }
                if (i < exercises.length - 1) sb.append(" ");
                i++;
            }

            return sb.toString();
        }
    }
}
