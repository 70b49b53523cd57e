/*
 * Base for fragments that list events from a paged search. onCreate builds the
 * EventSearchPresenter and the adapter, onViewCreated attaches the presenter and finds the views,
 * and the subclass then calls setupRecyclerView to wire up infinite scrolling and decorations.
 * startSearch clears the list and asks the presenter for page 0. The presenter answers through the
 * EventSearchView callbacks, which append pages or show an empty, no-network or service-error
 * state. setupRecyclerView must run before startSearch, because startSearch resets the scroll
 * listener that setupRecyclerView creates.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import recycler.BottomSpacingItemDecoration;
import recycler.DividerItemDecoration;
import recycler.InfiniteScrollListener;
import recycler.SpacingItemDecoration;
import app.events.EventSearchPresenter;
import app.events.EventSearchView;
import app.ui.list2.EventListAdapter;
import app.ui.list2.EventListAdapterFactory;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.exception.network.RunnerNetworkUnavailableException;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.trainerStyle.TrainerColorProgressBar;
import com.pelvivio.aps.runner.utils.InviteHelper;
import com.pelvivio.as3client.domain.Event;

import java.util.ArrayList;

public abstract class BaseEventListFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, EventSearchView {
    private static final String TAG = BaseEventListFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;

    protected TrainerColorProgressBar progressBar;
    protected RecyclerView recyclerView;

    private EventNoResultsView noResultsView;

    private EventListAdapter adapter;
    private EventSearchPresenter presenter;

    private InfiniteScrollListener scrollListener;

    // Current search filters
    protected SearchFilters searchFilters;

    private RecyclerView.ItemDecoration filterDecoration;
    private RecyclerView.ItemDecoration dividerDecoration;
    private RecyclerView.ItemDecoration bottomDecoration;

    /**
     * Last page requested. loadMoreIfNeeded asks for it again when the load-more row is used, for
     * example after showSearchError has left the list in place.
     */
    private int page;

    /**
     * Events shown so far, accumulated across pages. startSearch replaces it with an empty list,
     * and its size decides between the empty state and the load-more row.
     */
    private ArrayList<Event> events;

    /**
     * True if a change of the filters should start a new search
     */
    public boolean isSearchEnabled() {
        return true;
    }

    public abstract int getLayoutResId();

    /**
     * Hook called before each page of results is appended and on every search error.
     */
    protected void onResultsCleared() {
        // Override if needed
    }

    // Private

    private void loadMoreIfNeeded() {
        // Retries the stored page only while the adapter reports more results.
        if (adapter.isHasMore()) {
            loadPage(page);
        }
    }

    private void updateNoResults() {
        noResultsView.hide();
        // Reached from showEvents only when the list is still empty after a page arrives; the view
        // is hidden and its messages cleared.
        if (events.size() == 0) {
            noResultsView.clearMessages();
        }
    }

    private void loadPage(final int page) {
        this.page = page;
        // The load-more row stays hidden while the request runs; showSearchError shows it again on
        // failure when results are already listed.
        adapter.setLoadMoreVisible(false);
        presenter.loadPage(page);
    }

    private void openEventDetail(final Event event) {
        EventDetailActivity.start(getActivity(), event);
    }

    protected void stopLoading() {
        presenter.stop();
    }

    protected void applySavedFilters() {
        this.searchFilters = SearchFilterStore.loadFilters();
        presenter.setFilters(this.searchFilters);
    }

    /**
     * Setup the recycler with the contents of the search
     */
    protected boolean setupRecyclerView() {
        // The cast relies on the LinearLayoutManager installed by onViewCreated, so this must be
        // called after the base onViewCreated.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        scrollListener = new InfiniteScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {
                // The listener's page number drives loadPage only while the adapter reports more
                // results.
                if (adapter.isHasMore()) {
                    loadPage(current_page);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        filterDecoration = new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.feed_list_padding));
        recyclerView.addItemDecoration(filterDecoration);

        DividerItemDecoration.DividerItemDecorationBuilder builder = new DividerItemDecoration.DividerItemDecorationBuilder(getContext());
        builder.setColor(R.color.transparent);
        builder.setHeight(R.dimen.feed_list_divider_height);
        dividerDecoration = builder.build();
        recyclerView.addItemDecoration(dividerDecoration);

        bottomDecoration = new BottomSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.tab_bottom_height));
        recyclerView.addItemDecoration(bottomDecoration);

        recyclerView.setAdapter(adapter);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }

        // Lets a subclass skip a new search when events survived from an earlier view.
        return events != null && events.size() > 0;
    }

    protected void showNoNetwork () {
        noResultsView.showTitleAndCause(getString(R.string.no_network_connection_title),
                getString(R.string.no_network_connection_message));
    }

    protected void startSearch(String key) {
        events = new ArrayList<>();

        stopLoading();
        noResultsView.hide();
        presenter.setKeyword(key);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        adapter.clearEvents();

        // Without a network, the list stays empty with the no-network message and no request is
        // made. Otherwise the presenter's exhausted state and the scroll listener are reset, so
        // paging restarts from page 0.
        if (! InviteHelper.isNetworkAvailable(getActivity())) {
            showNoNetwork();
        } else {
            setProgressVisible(true);
            presenter.resetExhausted();
            scrollListener.reset();
            presenter.loadPage(0);
        }
    }

    // Lifecycle

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Result of the filter screen
            case 10:
                // Request code 10 matches launchFilterActivity. A search starts only when the
                // returned filters differ from the current ones and isSearchEnabled is true, and
                // onRefresh then reruns the presenter's current keyword.
                if (Activity.RESULT_OK == resultCode) {
                    final SearchFilters filters = data.getParcelableExtra("EXTRA_SEARCH_FILTERS");
                    if (!filters.equals(searchFilters)) {
                        applyFilters(filters);
                        if (isSearchEnabled()) {
                            onRefresh();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.events = new ArrayList<>();
        presenter = new EventSearchPresenter(getString(R.string.app_name));
        // Tapping an event opens its detail screen, and the adapter's load-more callback retries
        // the last requested page.
        adapter = EventListAdapterFactory.create(event -> openEventDetail(event), ignore -> loadMoreIfNeeded(), events);
        adapter.setHeaderEnabled(isHeaderEnabled());
    }

    protected boolean isHeaderEnabled() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onDestroy() {
        presenter.stop();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        noResultsView.showLoseConnection();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter is attached before a subclass's onViewCreated continues, and that subclass
        // code may start a search right away.
        attachPresenter(presenter, this);

        progressBar = view.findViewById(com.facebook.R.id.progress_bar);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        noResultsView = view.findViewById(R.id.view_no_results_found);

        recyclerView = view.findViewById(R.id.recycler_view);
        // setupRecyclerView later casts this layout manager to attach infinite scrolling.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onRefresh() {
        // A refresh repeats the search with the keyword the presenter already holds.
        startSearch(presenter.getKeyword());
    }

    // Implement EventSearchView

    @Override
    public void showEvents(final ArrayList<Event> events) {
        onResultsCleared();
        // Each page is appended, and the empty state is refreshed only when the list is still
        // empty after the append.
        adapter.addEvents(events);
        this.events.addAll(events);
        setProgressVisible(false);
        if (this.events.size() == 0) {
            updateNoResults();
        }
    }

    @Override
    public void showLoading(boolean isFirst) {
        setProgressVisible(isFirst);
    }

    protected void setProgressVisible(boolean visible) {
        progressBar.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    @Override
    public void showError(final Exception e) {
        Log.e(TAG, "onSearchError", e);
        onResultsCleared();
        setProgressVisible(false);
        showSearchError(e);
    }

    private void showSearchError(final Exception e) {
        noResultsView.hide();
        // With nothing listed, network errors show the no-network message and other errors show
        // the service error. When results are already listed, they stay, and the load-more row
        // lets the user retry the page.
        if (events.size() == 0) {
            if (e instanceof RunnerNetworkUnavailableException) {
                showNoNetwork();
            } else {
                noResultsView.setVisibility(View.VISIBLE);
                noResultsView.showCauseMessage(getResources().getString(R.string.service_error_message));
            }
        } else {
            adapter.setLoadMoreVisible(true);
        }
    }

    public static void launchFilterActivity(Fragment fragment) {
        FilterActivity.startFromFragment(fragment, 10);
    }

    protected void applyFilters(@Nullable SearchFilters searchFilters) {
        // A null argument falls back to the filters saved in SearchFilterStore.
        if (searchFilters == null) {
            applySavedFilters();
        } else {
            this.searchFilters = searchFilters;
            presenter.setFilters(searchFilters);
        }
    }
}
