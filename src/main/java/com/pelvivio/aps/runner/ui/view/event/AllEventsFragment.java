/*
 * Shows the full event list, making sure the saved search filters carry a location before
 * searching. When there are no saved filters or no saved location, onViewCreated shows progress,
 * loads the saved filters and asks CurrentLocationHelper for a location name. onEvent then fills
 * in the location, saves the filters and starts the search. When a location is already saved, the
 * filters are applied and a search runs only if the list is still empty.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.eventbus.StringValueEvent;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.model.location.CurrentLocationHelper;

public class AllEventsFragment extends BaseEventListFragment {
    /**
     * Set to false by requestLocationAndSearch and to true by the first StringValueEvent handled,
     * so later events return early instead of starting more searches.
     */
    private boolean searchDone;

    private void requestLocationAndSearch() {
        searchDone = false;
        setProgressVisible(true);
        applySavedFilters();
        new CurrentLocationHelper().requestLocationName();
    }

    public void onEvent (final StringValueEvent event) {
        if (searchDone) {
            return;
        }
        searchDone = true;

        // The event's value is used only when the filters still lack a location. Otherwise a
        // non-empty cached location name is the fallback, and if both fail the search runs with
        // the filters unchanged.
        if (event.hasValue() && TextUtils.isEmpty(searchFilters.getLocation())) {
            searchFilters.setLocation(event.getValue());
            SearchFilterStore.saveFilters(searchFilters);
        } else if (! TextUtils.isEmpty(CurrentLocationHelper.getCachedLocationName())) {
            searchFilters.setLocation(CurrentLocationHelper.getCachedLocationName());
            SearchFilterStore.saveFilters(searchFilters);
        }
        startSearch(getString(R.string.find_more_events_key));
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // True when events are still held from an earlier view, in which case no new search is
        // started.
        boolean hasEvents = setupRecyclerView();

        final SearchFilters filters = SearchFilterStore.loadFilters();

        if (filters == null || filters.getLocation() == null) {
            requestLocationAndSearch();
        } else {
            applySavedFilters();
            if (! hasEvents) {
                startSearch(getString(R.string.find_more_events_key));
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_all_events;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }
}
