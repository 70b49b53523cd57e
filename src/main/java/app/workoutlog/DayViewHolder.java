/*
 * Binds a week-section row of the workout log. It shows "DAY n" or "FREE RUN" with a run count,
 * dims the row and disables swiping when the section has no runs, and picks the background shape
 * and margins by that count. Deletion is wired through the base class's bindDeleteClick: it passes
 * the single session's index when there is exactly one run, and -1 when there are several. A tap
 * reports onWeekClick only for rows with no runs.
 */
package app.workoutlog;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.WeekSection;
import com.pelvivio.aps.runner.utils.ScreenUtils;

import app.data.Workout;

import swipe.SwipeItemManager;

import app.workoutlog.WorkoutLogAdapter.AdapterCallbacks;
import app.workoutlog.WorkoutLogAdapter.DeleteListener;
import app.workoutlog.WorkoutLogAdapter.HeaderCallback;

import java.util.Locale;

class DayViewHolder extends SwipeViewHolder<WeekSection> {
    private AdapterCallbacks listener = null;
    private TextView dayText;
    private TextView runsText;
    private WeekSection item;
    private View rowRoot;

    public DayViewHolder(View itemView, int screenWidth, SwipeItemManager selector, HeaderCallback headerListener, DeleteListener deleteListener, AdapterCallbacks listener) {
        // View type 1 matches the day rows that the adapter creates.
        super(itemView, 1, screenWidth, selector, deleteListener);

        this.rowRoot = itemView.findViewById(R.id.view_root);
        this.dayText = itemView.findViewById(R.id.tv_day);
        this.runsText = itemView.findViewById(R.id.tv_runs);
        this.listener = listener;
    }

    private void setActiveState(boolean active) {
        // Inactive rows fade the day label to 30% opacity and drop the run count from layout.
        this.dayText.setAlpha(active ? 1f : 0.3f);
        this.runsText.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isSwipeable() {
        return item.getWorkoutCount() > 0;
    }

    @Override
    public void onClick() {
        if (!canClick()) return;

        // Only rows with no runs forward a tap; rows with runs ignore it here.
        if (this.item.getWorkoutCount() <= 0 && this.listener != null) {
            Workout workout = this.item.getSource();
            listener.onWeekClick(workout.getWeekNumber(), this.item.isFreeRun());
        }
    }

    @Override
    public void bind(WeekSection item) {
        this.item = item;
        int runCount = item.getWorkoutCount();
        int dayValue = item.getDayOfCycle();

        setActiveState(runCount > 0);
        // Besides the flag, this registers the swipe listener, or removes it when the row has no
        // runs.
        setSwipeEnabled(runCount > 0);
        updateBackground(runCount, item);
        setLabels(item.isFreeRun(), dayValue, runCount);
    }

    private void setLabels(boolean freeRun, int i, int runCount) {
        this.dayText.setText(freeRun ? "FREE RUN" : "DAY " + i);
        // Singular for 0 or 1, so 0 shows "0 run" and 3 shows "3 runs".
        if (runCount > 1) {
            this.runsText.setText(String.format(Locale.US, "%d runs", runCount));
        } else
            this.runsText.setText(String.format(Locale.US, "%d run", runCount));
    }

    private void updateBackground(int runCount, WeekSection item) {
        // The cast relies on the item view being laid out by a RecyclerView.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        if (runCount == 1) {
            this.rowRoot.setBackgroundResource(R.drawable.shape_log_list_upper_round);
            // With exactly one run, delete targets that run's session index, read from session 0.
            bindDeleteClick(item.getPosition(), item.getSource().getSession(0).getIndex(), item.isFreeRun());
            layoutParams.setMargins(0, ScreenUtils.dpToPx(10), 0, 0);
        } else if (runCount > 1) {
            this.rowRoot.setBackgroundResource(R.drawable.shape_log_list_upper_round);
            // With several runs, -1 is passed as the index instead of a specific session.
            bindDeleteClick(item.getPosition(), -1, item.isFreeRun());
            layoutParams.setMargins(0, ScreenUtils.dpToPx(10), 0, 0);
        } else {
            // An empty row is drawn as a fully rounded card with a 10dp margin on both top and
            // bottom.
            this.rowRoot.setBackgroundResource(R.drawable.shape_log_list_full_round);
            layoutParams.setMargins(0, ScreenUtils.dpToPx(10), 0, ScreenUtils.dpToPx(10));
        }
    }
}
