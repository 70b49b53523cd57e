/*
 * Binds one run row with its date, distance, duration and a best marker when matched. The arrow
 * and best background are tinted with the trainer's highlight color. The row is always swipeable,
 * and swipe progress fades the arrow. Delete passes the week number, session index and free-run
 * flag, and a tap reports onRunClick unless canClick rejects it. Its private setupSwipe only
 * styles the card and is separate from the base class's method of the same name.
 */
package app.workoutlog;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.WorkoutItem;
import com.pelvivio.aps.runner.utils.BitmapHelper;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.activenetwork.android.provider.swipelayout.SwipeLayout;

import app.data.WorkoutSession;

import swipe.SwipeItemManager;

import app.workoutlog.WorkoutLogAdapter.AdapterCallbacks;
import app.workoutlog.WorkoutLogAdapter.DeleteListener;

class RunViewHolder extends SwipeViewHolder<WorkoutItem> {
    private AdapterCallbacks listener = null;
    private TextView dateText;
    private TextView distanceText;
    private TextView timeText;
    private ImageView arrowView;
    private ImageView bestBgView;
    private WorkoutItem item;
    private View rowRoot;
    private View bestView;

    public RunViewHolder(View itemView, int screenWidth, SwipeItemManager selector, DeleteListener deleteListener, AdapterCallbacks listener) {
        // View type 2 matches the run rows that the adapter creates.
        super(itemView, 2, screenWidth, selector, deleteListener);
        this.rowRoot = itemView.findViewById(R.id.view_root);
        this.dateText = itemView.findViewById(R.id.tv_run_date);
        this.distanceText = itemView.findViewById(R.id.tv_run_total_distance);
        this.timeText = itemView.findViewById(R.id.tv_run_total_time);
        this.arrowView = itemView.findViewById(R.id.iv_arrow);
        this.bestBgView = itemView.findViewById(R.id.iv_best_bg);
        this.listener = listener;
        this.bestView = itemView.findViewById(R.id.iv_best);
    }

    // The last run of a week closes the card; every third week gets a larger gap below.
    private void setupSwipe() {
        WorkoutSession session = item.getSource();
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        int lastRun = session.getWeek().getLastCompletedSessionNumber();
        // Only the week's last completed run closes the card. All other runs are flat white with
        // no margin.
        if (session.getIndex() != lastRun) {
            rowRoot.setBackgroundResource(R.color.white);
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            rowRoot.setBackgroundResource(R.drawable.shape_log_list_bottom_round);
            // For week 2, (2+1)%3 is 0, which maps to 3 and gives 16dp; for week 0, the result 1
            // gives 10dp. So weeks 2, 5 and 8 get the larger gap.
            int remainder = (session.getWeekNumber() + 1) % 3;
            remainder = remainder == 0 ? 3 : remainder;
            if (remainder == 3) {
                layoutParams.setMargins(0, 0, 0, ScreenUtils.dpToPx(16));
            } else {
                layoutParams.setMargins(0, 0, 0, ScreenUtils.dpToPx(10));
            }
        }
    }

    @Override
    public void onClick() {
        if (!canClick()) return;

        if (listener != null) {
            WorkoutSession ws = item.getSource();
            boolean freeRun = item.isFreeRun();
            this.listener.onRunClick(ws.getWeekNumber(), ws.getIndex(), freeRun);
        }
    }

    @Override
    public void bind(WorkoutItem item) {
        setSwipeEnabled(true);
        this.item = item;
        this.dateText.setText(item.getDate());
        this.distanceText.setText(item.getDistance());
        this.timeText.setText(item.getDuration());
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift.
        this.bestView.setVisibility(item.isMatched() ? View.VISIBLE : View.INVISIBLE);
        WorkoutSession ws = item.getSource();
        // Set on each bind so the remove button acts on the run currently shown.
        bindDeleteClick(ws.getWeekNumber(), ws.getIndex(), item.isFreeRun());
        setupSwipe();

        final int trainerColorId = RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHighlightColor();
        // Turns the trainer's color resource into a color value before tinting both images.
        final int color = ContextCompat.getColor(RunnerAndroidApplication.getInstance(), trainerColorId);

        BitmapHelper.applyTintToView(
                BitmapFactory.decodeResource(RunnerAndroidApplication.getInstance().getResources(), R.drawable.ic_arrow_log),
                arrowView, color );

        BitmapHelper.applyTintToView(
                BitmapFactory.decodeResource(RunnerAndroidApplication.getInstance().getResources(), R.drawable.ic_best_bg),
                bestBgView, color );

    }

    @Override
    protected void onSwipeProgress(SwipeLayout layout, int offset, int leftEdge) {
        int total = ScreenUtils.dpToPx(44);
        // Alpha falls linearly as the offset goes negative; an offset of 0 gives 1, and -44dp
        // gives 0.
        int progress = total - (0 - offset);
        arrowView.setAlpha((float) progress / total);
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }
}
