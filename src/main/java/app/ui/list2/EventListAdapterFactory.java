/*
 * Static builders that wire listeners into adapters. The history adapters are filled once, at
 * creation, from SearchHistoryStore. Later changes to the stored history therefore need a new
 * adapter or another setQueries call.
 */
package app.ui.list2;

import android.content.Context;

import com.pelvivio.as3client.domain.Event;

import java.util.List;

import app.history.SearchHistoryStore;
import app.ui.list.Binder2;

/**
 * Builds the adapters of the event screens: the paged event list and the search history lists.
 */
public class EventListAdapterFactory {

    private EventListAdapterFactory() {
    }

    /**
     * @param events the list to show and fill, or null for a new one
     */
    public static EventListAdapter create(Binder2<Event> eventClickListener, Binder2<Void> loadMoreListener,
                                          List<Event> events) {
        // Passing an existing list shares it with the adapter, which then appends each page into
        // that same list.
        return new EventListAdapter(eventClickListener, loadMoreListener, events);
    }

    /**
     * The stored search history with its clear-all link and a delete button per query.
     */
    public static QueryHistoryAdapter createClearableHistoryAdapter(Context context,
                                                                    Binder2<String> queryClickListener,
                                                                    QueryHistoryAdapter.OnClearHistoryListener clearHistoryListener,
                                                                    QueryHistoryAdapter.OnQueryDeleteListener deleteListener) {
        QueryHistoryAdapter adapter = new QueryHistoryAdapter(queryClickListener, clearHistoryListener, deleteListener);
        // The history is read synchronously here, on the calling thread, before the adapter is
        // returned.
        adapter.setQueries(SearchHistoryStore.getHistory(context));
        return adapter;
    }

    /**
     * The stored search history; its queries can only be picked.
     */
    public static QueryHistoryAdapter createHistoryAdapter(Context context, Binder2<String> queryClickListener) {
        // Passes null for the clear and delete listeners, which is the only difference from the
        // clearable variant.
        QueryHistoryAdapter adapter = new QueryHistoryAdapter(queryClickListener, null, null);
        adapter.setQueries(SearchHistoryStore.getHistory(context));
        return adapter;
    }
}
