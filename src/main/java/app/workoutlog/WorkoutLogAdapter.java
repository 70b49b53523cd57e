/*
 * RecyclerView adapter for the workout log. WeekModel maps each position to a week row (type 1,
 * DayViewHolder) or a run row (type 2, RunViewHolder). The adapter also serves
 * StickyHeaderDecoration: its header id is the week number, or Long.MAX_VALUE for free runs.
 * Binding registers swipeable rows with the base class's swipeItemManager. setItems must run
 * before the list queries counts or items, since model is unset until then.
 */
package app.workoutlog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import adapter.BaseAdapter2;
import provider.ItemIdProvider;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.ListItem;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.WeekSection;

import java.util.List;

public class WorkoutLogAdapter extends BaseAdapter2<SwipeViewHolder> implements HeaderAdapter<HeaderViewHolder>, ItemIdProvider {
    private HeaderCallback headerListener;
    private AdapterCallbacks logListener;
    private WeekModel model;
    private int screenWidth;
    private DeleteListener deleteListener;

    public WorkoutLogAdapter(Context context, AdapterCallbacks listener, DeleteListener deleteListener) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(displaymetrics);
        // The screen width is read once here and handed to every holder.
        screenWidth = displaymetrics.widthPixels;
        this.logListener = listener;
        this.deleteListener = deleteListener;
    }

    @Override
    public int getItemViewType(int position) {
        PositionInfo info = this.model.resolvePosition(position);
        // Any type other than 1 is treated as a run row.
        return info.type == 1 ? 1 : 2;
    }

    @Override
    public SwipeViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Object holder = null;
        View view;
        if (1 == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_workout_log_main, parent, false);
            holder = new DayViewHolder(view, screenWidth, swipeItemManager, headerListener, deleteListener, logListener);
        } else if (2 == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_workout_log_run, parent, false);
            holder = new RunViewHolder(view, screenWidth, swipeItemManager, deleteListener, logListener);

        }
        // Any other view type leaves the holder null.
        return (SwipeViewHolder) holder;
    }

    @Override
    public int getItemCount() {
        return this.model.getTotalCount();
    }

    public void setItems(List<WeekSection> list) {
        this.model = new WeekModel(list);
        this.notifyDataSetChanged();
        this.swipeItemManager.setMode(this.swipeItemManager.getMode());
    }

    @Override
    public void bindItemViewHolder(SwipeViewHolder holder, int position) {
        holder.bind(this.model.getItem(position));
        // Runs after bind so the open flag reflects the manager's state for the reused holder.
        holder.refreshSwipeState();

        if (holder.isSwipeable()) {
            this.swipeItemManager.bind(holder.itemView, position);
        } else {
            // Binding a row that cannot swipe closes every open row.
            this.swipeItemManager.closeAllItems();
        }
    }

    @Override
    public long getHeaderId(int position) {
        ListItem item = this.model.getItem(position);
        // All free-run rows share one header. Long.MAX_VALUE never equals the no-header id
        // Integer.MIN_VALUE, so every row gets a header.
        return item.isFreeRun() ? Long.MAX_VALUE : item.getWeekNumber();
    }

    @Override
    public HeaderViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_log_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void bindHeaderViewHolder(HeaderViewHolder holder, int position) {
        // Binds from the item at the section's first position, so the header reads that row's week
        // or free-run flag.
        holder.bind(this.model.getItem(position));
    }

    public interface AdapterCallbacks {
        void onWeekClick(int weekNumber, boolean freeRun);

        void onRunClick(int weekNumber, int runNumber, boolean freeRun);
    }

    public interface HeaderCallback {
    }

    public interface DeleteListener {
        void onDelete(int weekNumber, int runNumber, boolean freeRun);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }
}
