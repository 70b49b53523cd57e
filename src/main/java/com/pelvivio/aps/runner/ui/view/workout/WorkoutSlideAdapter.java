/*
 * Feeds the workout chooser's ViewPager with one card per plan week plus a trailing free-run card.
 * Each page is inflated fresh in instantiateItem and sized from a CardSizeCalculator made once in
 * the constructor. Week pages are filled from that week's Workout, and every page is tagged with
 * its position so the fragment can find it again. Taps on the go and details buttons reach the
 * WorkoutSlideListener with the page index; the free-run card only reports onFreeRunSelected.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.widget.SlideLayout;
import com.pelvivio.aps.runner.utils.DurationFormatter;

import app.data.TrainingPlan;
import app.data.Workout;

import helper.ToastHelper;

public class WorkoutSlideAdapter extends PagerAdapter {

    private TrainingPlan workoutPlan;
    private Context context;
    private WorkoutSlideListener listener;

	private CardSizeCalculator cardSizes;

    private View createSlideView(final int index) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_workout_slide, null /* root */, false /* attachToRoot */);

		// Indexes 0 to weekCount-1 are weeks, and the extra page that getCount adds is free run.
		// With 9 weeks, page 9 is the free-run card.
		boolean isFreeRun = workoutPlan.getWeekCount() <= index;

		View workoutCard = view.findViewById(R.id.layout_workout_card);
        ViewGroup.LayoutParams cardParams = workoutCard.getLayoutParams();
		// The layout params are changed in place before the view is attached, so the pager lays
		// the card out at the calculated height.
		cardParams.height = cardSizes.getCardHeight();

        TextView workoutName = view.findViewById(R.id.textViewWorkoutName);
        TextView workoutDuration = view.findViewById(R.id.textViewWorkoutDuration);
        workoutDuration.getLayoutParams().height = cardSizes.getNameTextHeight();

		ImageView freeRunImage = view.findViewById(R.id.image_view_workout_desc);
		View freeRunText = view.findViewById(R.id.text_view_free_run_desc);

        TextView goButton = view.findViewById(R.id.textViewSlideButton);
		View detailsButton = view.findViewById(R.id.action_view_workout_details);
		detailsButton.setVisibility(isFreeRun ? View.GONE : View.VISIBLE);

        if (!isFreeRun) {
            // Workouts.
            Workout workout = workoutPlan.getWeek(index);
            workoutName.setText(ToastHelper.formatWorkoutName(workout.getName()));
            workoutDuration.setText(DurationFormatter.formatDuration(workout.getTotalDuration()));
			// Size is given in raw pixels because the calculator read it with getDimension, which
			// already converts to pixels.
			workoutDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardSizes.getNameTextSize());

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) goButton.getLayoutParams();
            View repeatImageView = view.findViewById(R.id.image_view_repeat);
			View checkMarkUp = view.findViewById(R.id.image_view_corner_tag);
			View checkMarkDown = view.findViewById(R.id.image_view_corner_tag_tick);
            // Status 3 marks a completed workout.
            if (workout.getFirstSessionStatus() == 3) {
				goButton.setText("");
				// A completed week gets a short, empty go button and shows the repeat icon and
				// both corner-tag images. Otherwise it gets the long button with the go label and
				// those images are hidden. Both branches set every one of these views.
				layoutParams.width = cardSizes.getShortButtonWidth();
                repeatImageView.setVisibility(View.VISIBLE);
				checkMarkUp.setVisibility(View.VISIBLE);
				checkMarkDown.setVisibility(View.VISIBLE);
            } else {
				goButton.setText(R.string.workout_button_go);
				layoutParams.width = cardSizes.getLongButtonWidth();
				repeatImageView.setVisibility(View.GONE);
				checkMarkUp.setVisibility(View.GONE);
				checkMarkDown.setVisibility(View.GONE);
            }

			freeRunImage.setVisibility(View.VISIBLE);
			// Week number 0 resolves to the drawable img_workout_plan_1, and so on.
			freeRunImage.setImageResource(getImageResourceId(workout.getWeekNumber()));
			freeRunText.setVisibility(View.GONE);

			// The listener field is read at click time, so a null listener makes the taps do
			// nothing.
			goButton.setOnClickListener(v -> {
				if (listener != null) {
					listener.onWorkoutStart(index);
				}
			});
            detailsButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onWorkoutDetails(index);
                }
            });
        } else {
            // Free run.
            workoutName.setText(R.string.free_run_workout_slide_name);
            workoutDuration.setText(R.string.free_run_workout_slide_time);
			workoutDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardSizes.getFreeRunNameTextSize());
            goButton.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onFreeRunSelected();
                    }
                }
            );

			freeRunImage.setVisibility(View.GONE);
			freeRunText.setVisibility(View.VISIBLE);
        }

        return view;
    }

	/**
	 * Resolves the drawable by building its name from weekNumber + 1 and looking it up in the
	 * app's own package with getIdentifier.
	 */
	private int getImageResourceId(int weekNumber) {
		return context.getResources().getIdentifier(
				String.format("img_workout_plan_%d", weekNumber + 1),
				"drawable",
				context.getPackageName());
	}

	@Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createSlideView(position);
        // The tag is the SlideLayout simple name plus the position, for example SlideLayout3.
        // WorkoutTabFragment.showWorkoutDetails builds the same string to find this page with
        // findViewWithTag.
        view.setTag(SlideLayout.class.getSimpleName() + position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem returned the page view itself as the key, so the key is cast back and
        // removed. isViewFromObject relies on that same identity.
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        // One page per week plus one for free run.
        return workoutPlan.getWeekCount() + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface WorkoutSlideListener {
        void onFreeRunSelected();
        void onWorkoutDetails(int index);
        void onWorkoutStart(int index);
    }

    public WorkoutSlideAdapter(Context context,
                               TrainingPlan workoutPlan,
                               WorkoutSlideListener listener) {
        this.context = context;
        this.workoutPlan = workoutPlan;
        this.listener = listener;
		// Card sizes are computed once per adapter. WorkoutTabFragment.setupPager builds a new
		// adapter on each rebuild, so each rebuild recomputes them.
		this.cardSizes = new CardSizeCalculator(context);
	}
}
