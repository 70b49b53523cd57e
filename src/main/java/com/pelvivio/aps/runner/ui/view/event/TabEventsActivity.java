/*
 * Sets up the banner, an action bar whose buttons open the search and filter screens, and the
 * result list, then loads the stored filters. When a location name comes back as an event, it is
 * written into those filters and saved through SearchFilterStore before the search runs. The
 * eventHandled flag lets only the first such event after a request trigger a search.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.StringValueEvent;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.location.CurrentLocationHelper;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

/**
 * Events tab: searches right away when stored filters already hold a location, otherwise resolves
 * one first through CurrentLocationHelper and a StringValueEvent.
 */
public class TabEventsActivity extends AbsEventSearchActivity {

    private static final String TAG = TabEventsActivity.class.getSimpleName();

    /**
     * startLocationSearch resets this to false. The first StringValueEvent sets it, so later
     * events are ignored until the next request.
     */
    private boolean eventHandled;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_tab_events;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadBanner();
        setupActionBar();
        setupList();

        // The filters must be loaded before the check below. A stored, non-empty location skips
        // the location lookup entirely.
        loadDefaultFilters();
        SearchFilters filters = this.filters;
        if (filters != null && !TextUtils.isEmpty(filters.getLocation())) {
            resetResults();
            performSearch(getString(R.string.find_more_events_key));
        } else {
            startLocationSearch();
        }
    }

    @Override
    protected boolean shouldRegisterForEvents() {
        return true;
    }

    protected boolean showsSearchBar() {
        return true;
    }

    protected boolean showsFilterBar() {
        return true;
    }

    private void startLocationSearch() {

        eventHandled = false;
        setProgressVisible(true);
        resetResults();

        // The helper's answer arrives later as a StringValueEvent in onEvent. That delivery relies
        // on shouldRegisterForEvents returning true.
        CurrentLocationHelper locationHelper = new CurrentLocationHelper();
        locationHelper.requestLocationName();
    }

    public void onEvent(StringValueEvent locEvent) {
        if (!eventHandled) {
            eventHandled = true;
            // The event's value is used only when it exists and the filters hold no location. In
            // every other case a non-empty cached name is written instead, replacing what the
            // filters held. The search runs either way, even with no location.
            if (locEvent.hasValue() && TextUtils.isEmpty(filters.getLocation())) {
                filters.setLocation(locEvent.getValue());
                SearchFilterStore.saveFilters(filters);
            }
            else if (!TextUtils.isEmpty(CurrentLocationHelper.getCachedLocationName())) {
                filters.setLocation(CurrentLocationHelper.getCachedLocationName());
                SearchFilterStore.saveFilters(filters);
            }

            performSearch(getString(R.string.find_more_events_key));
        }
    }

    private void setupActionBar() {

        TransparentActionBar actionBar = findViewById(R.id.actionBar);
        actionBar.setLeftButton(R.drawable.ic_search_light, view -> openSearch());
        actionBar.setRightButton(R.drawable.ic_filter, view -> openFilter());
        actionBar.setCenterText(R.string.tab_events);
        actionBar.setBackgroundVisible(true);
    }

    private void loadBanner() {
        ImageView banner = findViewById(R.id.topBanner);
        // The session flag decides which of the two banner images is shown.
        if (RunnerAndroidApplication.getSessionFlag()) {
            banner.setImageResource(R.drawable.search_events_trainers_ad);
        } else {
            banner.setImageResource(R.drawable.search_events_trainers);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    final void openSearch() {
        startActivity(new Intent(this, EventSearchActivity.class));
    }

    final void openFilter() {
        // 10 is the request code FilterActivity's result comes back under. No filters are handed
        // on, so the filter screen edits the stored ones and saves them when it closes.
        FilterActivity.startFromActivity(this, null, 10);
    }

}
