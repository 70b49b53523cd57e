/*
 * Shows the user's favorite events as a paged list that starts at page 1. EventListPresenter loads
 * pages and reports back through EventListView, which appends results to the adapter and to the
 * events list, while FavoritePresenter handles removals through FavoriteView. Tapping the favorite
 * control removes the event from the list at once. A NamedFlagEvent marks the list stale, so the
 * first page is reloaded on the next resume. Both presenters are created and attached in
 * onViewCreated, and the first page loads there unless events are already held.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import recycler.BottomSpacingItemDecoration;
import recycler.DividerItemDecoration;
import recycler.InfiniteScrollListener;
import recycler.SpacingItemDecoration;
import app.events.EventListPresenter;
import app.events.EventListView;
import app.events.FavoritePresenter;
import app.events.FavoriteView;
import toast.ToastHelper;
import app.ui.list.Binder2;
import app.ui.list2.EventListAdapter2;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.eventbus.NamedFlagEvent;
import com.pelvivio.aps.runner.exception.network.RunnerNetworkUnavailableException;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.utils.InviteHelper;
import com.pelvivio.as3client.domain.Event;

import java.util.ArrayList;
import java.util.List;

public class FavoriteEventsFragment extends BaseFragment2 implements EventListView, FavoriteView {
    private static final String TAG = FavoriteEventsFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;

    protected RecyclerView recyclerView;
    protected View progressView;

    private EventNoResultsView noResultsView;

    private EventListAdapter2 adapter;
    private EventListPresenter presenter;
    private FavoritePresenter favoritesPresenter;

    private InfiniteScrollListener scrollListener;

    /**
     * Last page requested; loadNextPageIfNeeded reuses it when the load-more row is tapped.
     */
    private int page;
    private ArrayList<Event> events;

    /**
     * Set by NamedFlagEvent and cleared by onResume and showLoading, so several events before a
     * resume lead to a single reload.
     */
    private boolean refreshNeeded = false;

    private void loadNextPageIfNeeded() {
        if (adapter.isHasMore()) {
            loadPage(page);
        }
    }

    private void loadPage(final int page) {
        this.page = page;
        // The load-more row stays hidden while loading; showError brings it back on failure when
        // results are already listed.
        adapter.setLoadMoreVisible(false);
        presenter.loadEvents(page);
    }

    private void openEventDetail(final Event event) {
        // Opens the detail screen with the event marked as a favorite.
        EventDetailActivity.startWithFavoriteState(getActivity(), event, true);
    }

    private void toggleFavorite(final Event event) {
        // Removal from the list happens in showRemoveStarted, before the outcome of the request is
        // known.
        favoritesPresenter.removeFavorite(event);
    }

    protected void hideNoResults() {
        noResultsView.hide();
    }

    protected void refreshFirstPage() {
        // Pages start at 1 here, matching the scroll listener's starting page.
        page = 1;
        presenter.loadEvents(1);
    }

    /**
     * Setup the recycler with the contents of the search
     */
    protected boolean setupRecyclerView() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        scrollListener = new InfiniteScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {
                if (adapter.isHasMore()) {
                    loadPage(current_page);
                }
            }
        };
        // The scroll listener counts from page 1, the same as refreshFirstPage.
        scrollListener.setStartingPage(1);
        recyclerView.addOnScrollListener(scrollListener);

        RecyclerView.ItemDecoration filterDecoration = new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.feed_list_padding));
        recyclerView.addItemDecoration(filterDecoration);

        final DividerItemDecoration.DividerItemDecorationBuilder builder = new DividerItemDecoration.DividerItemDecorationBuilder(getContext());
        builder.setColor(R.color.transparent);
        builder.setHeight(R.dimen.feed_list_divider_height);
        recyclerView.addItemDecoration(builder.build());

        final RecyclerView.ItemDecoration bottomDecoration = new BottomSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.tab_bottom_height));
        recyclerView.addItemDecoration(bottomDecoration);

        recyclerView.setAdapter(adapter);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }

        // onViewCreated loads the first page only when this is false.
        return events != null && events.size() > 0;
    }

    /**
     * The retry action reloads from page 1 through onRefresh.
     */
    protected void showRetryMessage() {
        // Offer a retry after losing the connection
        noResultsView.showRetryLoseConnection((view) -> onRefresh());
    }

    protected void showFavoritesEmpty() {
        noResultsView.showMessage(getString(R.string.favorite_event_no_favorite));
    }

    protected void showServerError() {
        noResultsView.showMessage(getString(R.string.empty_server_no_responding));
    }

    // implements EventListView

    @Override
    public void showError(final Throwable e) {
        setLoading(false);
        hideNoResults();
        // Network errors show the retry message even when results are listed. Other errors show
        // the server message for an empty list and otherwise bring back the load-more row.
        if (e instanceof RunnerNetworkUnavailableException) {
            showRetryMessage();
        } else {
            // Some other error
            if (events.size() == 0) {
                showServerError();
            } else {
                adapter.setLoadMoreVisible(true);
            }
        }
    }

    @Override
    public void showRemoveStarted(final Event event) {
        if (adapter != null) {
            // Removed locally before FavoritePresenter reports the outcome; the empty message
            // appears once the last favorite is gone.
            adapter.removeEvent(event);
        }
        events.remove(event);
        if (events.size() == 0) {
            showFavoritesEmpty();
        }
    }

    @Override
    public void showEvents(List<Event> events) {
        // The empty message is shown only when the combined list is still empty after the new
        // events are appended.
        adapter.addEvents(events);
        this.events.addAll(events);
        if (this.events.size() == 0) {
            showFavoritesEmpty();
        } else {
            hideNoResults();
        }
    }

    // Lifecycle

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.events = new ArrayList<>();
        final Binder2<Event> openListener = event -> openEventDetail(event);
        final Binder2<Void> loadMoreListener = ignore -> loadNextPageIfNeeded();
        final Binder2<Event> favoriteListener = event -> toggleFavorite(event);
        // Favorite taps remove the event, load-more taps retry the last page, and item taps open
        // the details.
        adapter = new EventListAdapter2(favoriteListener, loadMoreListener, openListener, events);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_events, container, false);
    }

    @Override
    public void onDestroyView() {
        // The list presenter is released with the view, and onViewCreated creates a new one.
        presenter.onDestroy();
        noResultsView.showLoseConnection();
        super.onDestroyView();
    }

    public void onEvent (final NamedFlagEvent event) {
        // Only marks the list stale; the reload waits for onResume.
        refreshNeeded = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshNeeded) {
            refreshNeeded = false;
            refreshFirstPage();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressView = view.findViewById(com.facebook.R.id.progress_bar);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        noResultsView = view.findViewById(R.id.empty_result_view);

        recyclerView = view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        presenter = new EventListPresenter();
        presenter.attachView(this);

        favoritesPresenter = new FavoritePresenter();
        favoritesPresenter.attachView(this);

        // A first page is requested only when no events are held yet.
        if (! setupRecyclerView()) {
            refreshFirstPage();
        }
    }

    @Override
    public void onRefresh() {
        refreshFirstPage();
    }

    @Override
    public void showNoInternet() {
        ToastHelper.showToast(getActivity(), getString(R.string.empty_message_no_internet), 2000);
    }

    @Override
    public void setLoading(boolean visible) {
        progressView.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    @Override
    public void showLoading() {
        // Resets the list for a new load: it drops the stale flag, swaps in an empty events list
        // and clears the adapter. Without a network the retry message is shown; otherwise the
        // empty view is hidden and the scroll listener is reset, so paging restarts.
        refreshNeeded = false;
        events = new ArrayList<>();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        adapter.clearEvents();

        setLoading(false);
        if (! InviteHelper.isNetworkAvailable(getActivity())) {
            showRetryMessage();
        } else {
            noResultsView.hide();
            scrollListener.reset();
        }
    }

    @Override
    public void showRemoveFailed(final Event event) {
        // After a failed removal the event stays off the list, and only a toast is shown.
        ToastHelper.showToast(getActivity(), getString(R.string.empty_server_no_responding), 2000);
    }

    @Override
    public void showAddSucceeded(final Event event) {
        // Ignore
    }

    @Override
    public void showAddStarted(final Event event) {
        // Ignore
    }

    @Override
    public void showRemoveSucceeded(final Event event) {
        // Ignore
    }

    @Override
    public void showAddFailed(final Event event) {
        // Ignore
    }
}
