/*
 * Base screen for searching events: a subclass supplies the layout, and onCreate wires its
 * progress bar, optional swipe-to-refresh, empty-state view and list to an EventSearchPresenter
 * that calls back through showEvents, showError and showLoading. setupList must run before
 * performSearch, since it creates the adapter and infinite-scroll listener that a search clears
 * and resets. A search empties the list and loads page 0. Later pages come from scrolling or the
 * load-more row, each only while the adapter reports more. Pull-to-refresh and changed filters
 * returned for request code 10 both re-run the current keyword.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.events.EventSearchPresenter;
import app.events.EventSearchView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.trainerStyle.TrainerColorProgressBar;
import com.pelvivio.aps.runner.utils.InviteHelper;
import com.pelvivio.as3client.domain.Event;

import java.util.ArrayList;

import app.ui.list2.EventListAdapter;
import app.ui.list2.EventListAdapterFactory;

import recycler.DividerItemDecoration;
import recycler.InfiniteScrollListener;
import recycler.SpacingItemDecoration;

public abstract class AbsEventSearchActivity extends RunnerCompatBaseActivity implements SwipeRefreshLayout.OnRefreshListener, EventSearchView {
    private static final String TAG = AbsEventSearchActivity.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    private EventSearchPresenter searchController;
    protected SearchFilters filters;
    /**
     * Last page handed to loadPage; the direct page-0 load in performSearch leaves it unchanged.
     */
    private int page;
    protected TrainerColorProgressBar progressBar;
    protected RecyclerView resultsList;
    protected EventNoResultsView noResultsView;

    private EventListAdapter adapter;
    private InfiniteScrollListener scrollListener;
    private RecyclerView.ItemDecoration dividerDecoration;
    private RecyclerView.ItemDecoration spacingDecoration;

    private void loadNextPage() {
        // Requests the stored page number itself, not the following one, so after a failed page
        // this repeats it.
        if (this.adapter.hasMore()) {
            loadPage(page);
        }
    }

    private void updateEmptyState() {
        noResultsView.hide();
        if (adapter.getItemCount() == 0) {
            // Show empty state
            noResultsView.clearMessages();
        }
    }

    private void loadPage(int page) {
        this.page = page;
        // Switching hasMore off before the request stops further scroll or tap triggers from
        // asking for pages until hasMore is set again.
        this.adapter.setHasMore(false);
        this.searchController.loadPage(page);
    }

    private void openEvent(Event event) {
        EventDetailActivity.start(this, event);
    }

    protected void clearResults() {
        // Stops only the presenter; the adapter's rows stay until performSearch clears them.
        searchController.stop();
    }

    protected void resetResults() {
        clearResults();
        noResultsView.hide();
    }

    protected void loadDefaultFilters() {
        filters = SearchFilterStore.loadFilters();
        searchController.setFilters(filters);
    }

    protected void setupList() {

        // Setup list view
        final LinearLayoutManager layoutManager = (LinearLayoutManager) resultsList.getLayoutManager();
        scrollListener = new InfiniteScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page number comes from InfiniteScrollListener and is passed on as given.
                if (AbsEventSearchActivity.this.adapter.hasMore()) {
                    loadPage(page);
                }
            }
        };
        resultsList.addOnScrollListener(scrollListener);

        this.spacingDecoration = new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.feed_list_padding));

        resultsList.addItemDecoration(this.spacingDecoration);

        DividerItemDecoration.DividerItemDecorationBuilder builder = new DividerItemDecoration.DividerItemDecorationBuilder(this);
        builder.setColor(R.color.transparent);
        builder.setHeight(R.dimen.feed_list_divider_height);
        this.dividerDecoration = builder.build();
        resultsList.addItemDecoration(this.dividerDecoration);

        // Tapping an event opens its detail screen, and a tap on the load-more row goes through
        // loadNextPage.
        this.adapter = EventListAdapterFactory.create(
                event -> openEvent(event),
                v -> loadNextPage(), null );
        adapter.setShowFooter(false);
        resultsList.setAdapter(this.adapter);
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setEnabled(true);
        }

    }

    protected void showNoNetwork() {
        noResultsView.showTitleAndCause(
                getString(R.string.no_network_connection_title),
                getString(R.string.no_network_connection_message)
        );
    }

    protected void removeListeners() {
        if (this.scrollListener != null) {
            // Nulled so a repeated call skips it; performSearch needs this listener, so it cannot
            // run again until setupList recreates it.
            this.resultsList.removeOnScrollListener(this.scrollListener);
            this.scrollListener = null;
        }

        if (this.spacingDecoration != null) {
            this.resultsList.removeItemDecoration(this.spacingDecoration);
        }
        if (this.dividerDecoration != null) {
            this.resultsList.removeItemDecoration(this.dividerDecoration);
        }
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setEnabled(false);
        }

        noResultsView.hide();
    }


    protected void performSearch(String keyword) {
        clearResults();

        noResultsView.hide();

        // Set query
        searchController.setKeyword(keyword);

        if (swipeRefreshLayout != null) {
            // The swipe spinner is stopped here; when online the progress bar takes over.
            swipeRefreshLayout.setRefreshing(false);
        }

        // Clear existing list
        adapter.clear();

        // Offline, the list stays empty and only the no-network title and cause are shown; no
        // request is made.
        if (!InviteHelper.isNetworkAvailable(this)) {
            showNoNetwork();
        } else {
            setProgressVisible(true);
            // Load first page
            searchController.resetExhausted();
            // Resetting the scroll listener along with the presenter lets paging start over for
            // the new query.
            scrollListener.reset();
            // Calls the presenter directly, so hasMore and the stored page are left as they were.
            searchController.loadPage(0);
        }
    }

    protected void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 10 is handled; data must then carry a non-null
        // EXTRA_SEARCH_FILTERS, which is compared with equals.
        if (10 == requestCode &&
                Activity.RESULT_OK == resultCode) {

            SearchFilters newFilters = data.getParcelableExtra("EXTRA_SEARCH_FILTERS");

            // Apply new filter
            if (!newFilters.equals(this.filters)) {
                applyFilters(newFilters);

                // Equal filters cause no reload; a subclass returning false from isRefreshEnabled
                // applies new filters without searching.
                if (isRefreshEnabled()) {
                    onRefresh();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        this.progressBar = findViewById(R.id.progress_bar);
        this.swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setOnRefreshListener(this);
        }
        this.noResultsView = findViewById(R.id.view_no_results_found);
        this.resultsList = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.resultsList.setLayoutManager(layoutManager);

        this.searchController = new EventSearchPresenter(getString(R.string.app_name));
        this.attachPresenter(this.searchController, this);
    }

    @Override
    public void onDestroy() {
        this.noResultsView.showLoseConnection();
        this.searchController.stop();
        this.detachPresenter(this.searchController);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        performSearch(searchController.getKeyword());
    }

    protected void applyFilters(SearchFilters filters) {
        // Apply new filters
        if (null == filters) {
            // Load default filters
            loadDefaultFilters();
        } else {
            this.filters = filters;
            this.searchController.setFilters(this.filters);
        }
    }

    @Override
    public void showEvents(ArrayList<Event> events) {
        onSearchDone();
        adapter.appendEvents(events);
        setProgressVisible(false);
        // events must be non-null, and only an empty page refreshes the empty-state view.
        if (events.size() == 0) {
            updateEmptyState();
        }
    }

    private void showErrorState(Exception error) {
        noResultsView.hide();
        // With nothing listed, the service error fills the screen; with rows already shown,
        // hasMore is set again so the next scroll or load-more tap retries the stored page.
        if (adapter.getItemCount() == 0) {
            noResultsView.setVisibility(View.VISIBLE);
            noResultsView.showCauseMessage(getResources().getString(R.string.service_error_message));
        } else {
            adapter.setHasMore(true);
        }
    }

    @Override
    public void showError(Exception error) {
        Log.e(TAG, "onSearchError", error);
        // onSearchDone runs first on both success and error, giving subclasses one hook per
        // finished load.
        onSearchDone();
        setProgressVisible(false);
        showErrorState(error);
    }

    @Override
    public void showLoading(boolean show) {
        setProgressVisible(show);
    }

    /**
     * Subclasses override this to stop a filter change from triggering onRefresh.
     */
    public boolean isRefreshEnabled() {
        return true;
    }

    public abstract @LayoutRes
    int getLayoutResId();

    protected void onSearchDone() {

    }

}
