/*
 * Event search screen. A SearchEventView reports mode changes, and updateForMode swaps the shared
 * results list between a query-history adapter (with a clear option when history exists) and the
 * search results list. A submitted query is saved in SearchHistoryStore before performSearch runs,
 * and tapping a history row fills the box and submits it. Back leaves an active search before
 * closing the screen, which starts in Default mode with the default filters applied.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.history.SearchHistoryStore;
import app.ui.list.Binder2;
import app.ui.list2.EventListAdapterFactory;
import app.ui.list2.QueryHistoryAdapter;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.utils.CursorColorHelper;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.pelvivio.aps.runner.utils.TrainerViewUtils;
import com.activenetwork.android.provider.SearchEventView;

public class EventSearchActivity extends AbsEventSearchActivity {

    private static final String TAG6 = EventSearchActivity.class.getSimpleName();

    private SearchEventView searchView;


    /**
     * Fills the search box with the tapped query and submits it.
     */
    private Binder2<String> historyItemClickListener = query -> {
        searchView.setText(query);
        searchView.submitSearch();
    };

    /**
     * After the store is cleared or one query is removed, the history is reloaded so the list
     * matches the store.
     */
    private QueryHistoryAdapter.OnClearHistoryListener clearAllHistoryListener = () -> {
        SearchHistoryStore.clearHistory(EventSearchActivity.this);
        loadSearchHistory();
    };

    private QueryHistoryAdapter.OnQueryDeleteListener removeHistoryItemListener = query -> {
        SearchHistoryStore.removeHistory(EventSearchActivity.this, query);
        loadSearchHistory();
    };

    private void showHistoryWithClearOption() {
        removeListeners();
        // History lists use no padding, while setupList gives the results list 16 dp side padding.
        resultsList.setPadding(0, 0, 0, 0);
        resultsList.setAdapter(
                EventListAdapterFactory.createClearableHistoryAdapter(
                        this,
                        historyItemClickListener,
                        clearAllHistoryListener,
                        removeHistoryItemListener));
    }

    private void showHistoryAdapter() {
        removeListeners();
        resultsList.setPadding(0, 0, 0, 0);
        resultsList.setAdapter(
                EventListAdapterFactory.createHistoryAdapter(this, historyItemClickListener));
    }

    private void loadSearchHistory() {
        final String[] history = SearchHistoryStore.getHistory(this);
        // With history present and a QueryHistoryAdapter in place, its queries are replaced and
        // refreshed. With no history left, for example after clearing all, the list falls back to
        // the plain history adapter without the clear option.
        if (history != null && history.length > 0) {
            if (resultsList.getAdapter() != null && resultsList.getAdapter() instanceof QueryHistoryAdapter) {
                final QueryHistoryAdapter adapter = (QueryHistoryAdapter) resultsList.getAdapter();
                adapter.setQueries(history);
                adapter.notifyDataSetChanged();
            }

            resultsList.getAdapter().notifyDataSetChanged();
        } else {
            showHistoryAdapter();
        }
    }

    @Override
    protected void setupList() {
        super.setupList();
        final int padding = ScreenUtils.dpToPx(16);
        resultsList.setPadding(padding, 0, padding, 0);
    }

    @Override
    protected void onSearchDone() {
        searchView.finishSearch();
        // Results mode matches none of the earlier branches in updateForMode, so it ends in the
        // last branch, which shows the progress bar.
        updateForMode(SearchEventView.Mode.Results);
    }

    @Override
    public void onBackPressed() {
        // Back during an active search clears the results and leaves the search instead of closing
        // the screen.
        if (searchView.isSearchActive()) {
            clearResults();
            searchView.exitSearch();
        } else {
            super.onBackPressed();
        }
    }

    public void onCancelClick(View view) {
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        TrainerViewUtils.setTrainerBackground(this, trainer, findViewById(R.id.layout_main));
        searchView = findViewById(R.id.search_view);
        searchView.setListener(new SearchEventView.Listener() {
            @Override
            public void onModeChanged(SearchEventView.Mode mode) {
                updateForMode(mode);
            }

            @Override
            public void onSearchAction(String query) {
                // The query is saved to history before the search starts.
                SearchHistoryStore.addHistory(EventSearchActivity.this, query);
                performSearch(query);
            }

            @Override
            public void onCancel() {
                clearResults();
            }
        });
        tintSearchText(searchView.getEditText(), trainer);
        updateForMode(SearchEventView.Mode.Default);

        noResultsView.setTextBlack();
        // The screen starts with the default filters from SearchFilterStore; onFilterClick passes
        // the current filters to FilterActivity with request code 10.
        applyFilters(SearchFilterStore.createDefaultFilters());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onFilterClick(final View view) {
        FilterActivity.startFromActivity(this, filters, 10);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_event_search;
    }

    private void tintSearchText(final EditText editText, final Trainer trainer) {
        // Without a trainer the cursor keeps its default colour.
        if (trainer == null) return;
        final int color = getResources().getColor(trainer.getTheme().getHighlightColor());
        CursorColorHelper.setCursorColor(editText, color);
    }

    private void updateForMode(final SearchEventView.Mode mode) {
        // The progress bar is hidden and the results reset before the mode decides what to show.
        progressBar.setVisibility(View.GONE);

        resetResults();

        // Default with saved history gives the clearable history. Edit, or Default with no
        // history, gives the plain history. Searching sets up the results list, and any other
        // mode, such as Results, shows the progress bar.
        if (SearchEventView.Mode.Default == mode && SearchHistoryStore.hasHistory(this)) {
            showHistoryWithClearOption();
        } else if (SearchEventView.Mode.Edit == mode || SearchEventView.Mode.Default == mode) {
            showHistoryAdapter();
        } else if (SearchEventView.Mode.Searching == mode) {
            setupList();
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isRefreshEnabled() {
        // Refresh is allowed only while searching or showing results, not while history is
        // displayed.
        return SearchEventView.Mode.Searching == searchView.getSearchViewMode()
                || SearchEventView.Mode.Results == searchView.getSearchViewMode();
    }
}
