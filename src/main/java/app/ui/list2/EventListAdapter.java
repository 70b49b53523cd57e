/*
 * Maps adapter positions onto an optional header, the events list and an optional footer. Each
 * part is computed from headerEnabled, events.size() and hasMore && showFooter. Pages arrive
 * through addEvents, which also decides whether more may follow. The footer's holder is told
 * through a boolean whether to show the error state. Flags that change the row count trigger a
 * full refresh, while the error flag only rebinds the last row.
 */
package app.ui.list2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.as3client.domain.Event;

import java.util.ArrayList;
import java.util.List;

import app.ui.list.Binder2;
import app.ui.list.BindingHolder;

/**
 * Paged list of events: an optional padding header (view type 0), the events (view type 1) and,
 * while more pages may follow, a load-more row (view type 2). The load-more row shows a spinner,
 * or after a failed page an error that retries the page when tapped.
 */
public class EventListAdapter extends RecyclerView.Adapter<BindingHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EVENT = 1;
    private static final int TYPE_LOAD_MORE = 2;

    private final Binder2<Event> eventClickListener;
    private final Binder2<Void> loadMoreListener;
    private final List<Event> events;

    /**
     * Starts true so the spinner row shows before the first page arrives.
     */
    private boolean hasMore = true;
    private boolean showFooter = true;
    private boolean headerEnabled;
    /** True when the last page failed: the load-more row then shows the retry message. */
    private boolean loadMoreError;

    /**
     * @param events the list the adapter shows and fills; a new one is made when null, so a
     *               caller that passes its own list sees the events added here
     */
    public EventListAdapter(Binder2<Event> eventClickListener, Binder2<Void> loadMoreListener, List<Event> events) {
        this.eventClickListener = eventClickListener;
        this.loadMoreListener = loadMoreListener;
        this.events = events != null ? events : new ArrayList<>();
    }

    /**
     * Adds a page of events. An empty page marks the end of the results.
     */
    public void addEvents(List<Event> eventsToAdd) {
        // Set from the page itself, so any non-empty page keeps the footer. The end is learnt only
        // when a later request returns an empty page.
        hasMore = !eventsToAdd.isEmpty();
        // A page that arrives clears an earlier failure, so the footer goes back to the spinner.
        loadMoreError = false;
        events.addAll(eventsToAdd);
        // A full refresh is used because the footer may appear or vanish along with the new rows.
        notifyDataSetChanged();
    }

    public void appendEvents(List<Event> eventsToAdd) {
        addEvents(eventsToAdd);
    }

    /**
     * Removes every event; the next page added starts the list again.
     */
    public void clearEvents() {
        // hasMore is left as it was. After an empty page, the footer stays hidden until
        // setHasMore(true) or a non-empty page.
        events.clear();
        loadMoreError = false;
        notifyDataSetChanged();
    }

    public void clear() {
        clearEvents();
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        // Refreshes only on a real change, as do the other setters, so repeated calls cause no
        // rebinds.
        if (this.hasMore != hasMore) {
            this.hasMore = hasMore;
            notifyDataSetChanged();
        }
    }

    /**
     * Whether the load-more row is shown at all while more pages may follow.
     */
    public void setShowFooter(boolean showFooter) {
        if (this.showFooter != showFooter) {
            this.showFooter = showFooter;
            notifyDataSetChanged();
        }
    }

    /**
     * True turns the load-more row into the retry message of a failed page, false back into the
     * spinner.
     */
    public void setLoadMoreVisible(boolean visible) {
        if (loadMoreError != visible) {
            loadMoreError = visible;
            // With no footer shown there is no row to refresh. The flag still changes, and the
            // next footer bind uses it.
            if (isFooterShown()) {
                // The footer is always last. With a header and 3 events, it is position 4 of 5.
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        if (this.headerEnabled != headerEnabled) {
            this.headerEnabled = headerEnabled;
            notifyDataSetChanged();
        }
    }

    private boolean isFooterShown() {
        return hasMore && showFooter;
    }

    private int getHeaderCount() {
        return headerEnabled ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // For example, header on, 10 events, more pages and footer allowed gives 1 + 10 + 1 = 12.
        return getHeaderCount() + events.size() + (isFooterShown() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderCount()) {
            return TYPE_HEADER;
        }
        // With a header, position 0 is the header, 1..n are the events and n+1 is the footer.
        // Without one, every position shifts down by one.
        return position - getHeaderCount() < events.size() ? TYPE_EVENT : TYPE_LOAD_MORE;
    }

    @Override
    public BindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (TYPE_EVENT == viewType) {
            View view = inflater.inflate(R.layout.item_event, parent, false);
            return new EventViewHolder(view, viewType, eventClickListener);
        } else if (TYPE_LOAD_MORE == viewType) {
            View view = inflater.inflate(R.layout.layout_loadmore, parent, false);
            // The footer reuses the holder nested in EventListAdapter2 and gets the load-more
            // binder for its retry tap.
            return new EventListAdapter2.LoadMoreViewHolder(view, viewType, loadMoreListener);
        }
        // Any other view type, meaning the header type 0, falls through to the padding row.
        View view = inflater.inflate(R.layout.item_recommendation_padding, parent, false);
        return new HeaderViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(BindingHolder viewHolder, int position) {
        if (TYPE_EVENT == viewHolder.getViewType()) {
            // Subtracting the header count turns the adapter position into an index into events.
            viewHolder.bind(events.get(position - getHeaderCount()));
        } else if (TYPE_LOAD_MORE == viewHolder.getViewType()) {
            // The footer holder receives the error flag itself. Header rows get no bind call at
            // all.
            viewHolder.bind(loadMoreError);
        }
    }

    /**
     * Padding row above the events; it shows nothing.
     */
    static class HeaderViewHolder extends BindingHolder<Void> {
        HeaderViewHolder(View view, int viewType) {
            super(view, viewType);
        }

        @Override
        public void bind(Void value) {
        }
    }
}
