/*
 * Feeds a swipeable RecyclerView list of events followed by an optional load-more row. addEvents
 * appends a page and recomputes hasMore from that page's size, and getItemCount adds the trailing
 * row only while hasMore holds. getItemViewType maps positions inside the event list to type 1 and
 * any later position to type 2. setLoadMoreVisible flips the state shown by the trailing row,
 * whose click calls loadMoreListener.
 */
package app.ui.list2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.as3client.domain.Event;

import java.util.ArrayList;
import java.util.List;

import app.ui.list.Binder2;
import app.ui.list.BindingHolder;

import adapter.BaseAdapter2;
import provider.ItemIdProvider;

public class EventListAdapter2 extends BaseAdapter2<BindingHolder> implements ItemIdProvider {
    private final Binder2<Event> favoriteClickListener;
    private final Binder2<Void> loadMoreListener;
    private final Binder2<Event> eventClickListener;

    private List<Event> events;
    private boolean loadMoreVisible;

    private boolean hasMore;

    /**
     * Read once from the default display in the constructor and passed to each event row holder.
     */
    private int screenWidth;

    public EventListAdapter2(
            Binder2 favoriteClickListener,
            Binder2<Void> loadMoreListener,
            Binder2<Event> eventClickListener,
            List<Event> events)
    {
        this.favoriteClickListener = favoriteClickListener;
        this.loadMoreListener = loadMoreListener;
        this.eventClickListener = eventClickListener;
        loadMoreVisible = false;
        this.events = events;
        hasMore = true;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) RunnerAndroidApplication.getInstance()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
    }

    public void addEvents(List<Event> eventsToAdd) {
        // A null list, for instance after clearEvents, is replaced by a fresh one before
        // appending.
        if (events == null) {
            events = new ArrayList<>();
        }

        // hasMore is computed from the incoming page alone, not from the accumulated total.
        updateHasMore(eventsToAdd);

        events.addAll(eventsToAdd);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position < events.size() ? 1 : 2;
    }

    public void clearEvents() {
        // With a null list getItemCount returns 0, so even the load-more row disappears until
        // addEvents is called again.
        events = null;
        notifyDataSetChanged();
    }

    public boolean isHasMore() {
        return hasMore;
    }

    private void updateHasMore(List<Event> eventsToAdd) {
        // Integer division makes this true only for pages of 10 to 19 events: 10 / 10 = 1 gives
        // true, while 9 gives 0 and 20 gives 2, both false.
        hasMore = (eventsToAdd.size() / 10) == 1;
    }

    @Override
    public int getItemCount() {
        return events == null ? 0 : events.size() + (hasMore ? 1 : 0);
    }

    public void setLoadMoreVisible(boolean visible) {
        if (loadMoreVisible != visible) {
            loadMoreVisible = visible;
            // The last position is the load-more row whenever hasMore is true, so only that row is
            // rebound.
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public void removeEvent(Event event) {
        if (events != null) {
            // Removal follows List.remove, dropping the first element equal to the given event.
            events.remove(event);
        }
        notifyDataSetChanged();
    }

    @Override
    public BindingHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BindingHolder viewHolder = null;
        if (1 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_event, parent, false);
            // Event rows get the swipe manager, the screen width and both click binders; the
            // trailing row gets only the load-more binder.
            viewHolder = new FavoriteEventViewHolder(view, viewType, screenWidth, swipeItemManager, favoriteClickListener, eventClickListener);
        } else if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loadmore, parent, false);
            viewHolder = new LoadMoreViewHolder(view, viewType, loadMoreListener);
        }

        return viewHolder;
    }

    @Override
    public void bindItemViewHolder(BindingHolder viewHolder, int position) {
        if (viewHolder.getViewType() == 1) {
            viewHolder.bind(events.get(position));
            swipeItemManager.bind(viewHolder.itemView, position);
        } else if (viewHolder.getViewType() == 2) {
            // The trailing row receives loadMoreVisible rather than event data.
            viewHolder.bind(loadMoreVisible);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    public static class LoadMoreViewHolder extends BindingHolder<Boolean> {
        private View loadMoreView;
        private View loadMoreTextView;
        private TextView exceptionTextView;

        public LoadMoreViewHolder(View view, int viewType, Binder2<Void> binding) {
            super(view, viewType);
            loadMoreView = view.findViewById(R.id.view_load_more);
            loadMoreTextView = view.findViewById(R.id.tv_load_more);
            exceptionTextView = view.findViewById(R.id.tv_exception);

            // The click passes null because the load-more binder carries no value.
            view.setOnClickListener(v -> binding.bind(null));
        }

        private void showState(boolean isError) {
            loadMoreView.setVisibility(isError ? View.GONE : View.VISIBLE);
            loadMoreTextView.setVisibility(isError ? View.GONE : View.VISIBLE);
            exceptionTextView.setVisibility(isError ? View.VISIBLE : View.GONE);
            // The row is clickable only in the exception state: true shows the exception text,
            // false shows the load-more views.
            itemView.setClickable(isError);
        }

        @Override
        public void bind(Boolean isEmpty) {
            showState(isEmpty.booleanValue());
        }
    }
}
