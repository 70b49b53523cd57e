package com.pelvivio.aps.runner.ui.view.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.LocationEvent;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.model.data.events.SearchFiltersStore;
import com.pelvivio.aps.runner.model.location.LastLocationHelper;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

/**
 * Events tab: searches right away when stored filters already hold a location, otherwise resolves
 * one first through LastLocationHelper and a LocationEvent.
 */
public class TabEventsActivity extends AbsEventSearchActivity {

    private static final String TAG = TabEventsActivity.class.getSimpleName();

    private boolean eventHandled;

    @Override
    public int getLayoutId() {
        return R.layout.activity_tab_events;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadBanner();
        setupActionBar();
        setupViews();

        // Stored filters with a location skip the location lookup entirely.
        SearchFilters filters = SearchFiltersStore.load();
        if (filters != null && filters.getLocation() != null) {
            resetResults();
            searchEvents(getString(R.string.find_more_events_key));
        } else {
            startLocationSearch();
        }
    }

    @Override
    protected boolean showsSearchBar() {
        return true;
    }

    @Override
    protected boolean showsFilterBar() {
        return true;
    }

    private void startLocationSearch() {

        // Reset before each request so the next LocationEvent is accepted exactly once; later
        // events are ignored until the next lookup.
        eventHandled = false;
        setLoading(true);
        resetResults();

        LastLocationHelper lastHelper = new LastLocationHelper();
        lastHelper.requestLocation();
    }

    /**
     * Called by the event bus. A fresh location only overrides an empty filter location. Failing
     * that, the last saved name is used, and the search runs in every case, even with no location.
     */
    public void onEvent(LocationEvent locEvent) {
        if (!eventHandled) {
            eventHandled = true;
            if (locEvent.isSuccess() && TextUtils.isEmpty(searchFilters.getLocation())) {
                searchFilters.setLocation(locEvent.getLocation());
                SearchFiltersStore.save(searchFilters);
            }
            else if (!TextUtils.isEmpty(LastLocationHelper.getLastLocationName())) {
                searchFilters.setLocation(LastLocationHelper.getLastLocationName());
                SearchFiltersStore.save(searchFilters);
            }

            searchEvents(getString(R.string.find_more_events_key));
        }
    }

    private void setupActionBar() {

        TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.actionBar);
        actionBar.setLeftButton(R.drawable.ic_search_light, view -> openSearch());
        actionBar.setRightButton(R.drawable.ic_filter, view -> openFilter());
        actionBar.setCenterText(R.string.tab_events);
        actionBar.setBackgroundVisible(true);
    }

    private void loadBanner() {
        ImageView banner = (ImageView) findViewById(R.id.topBanner);
        if (RunnerAndroidApplication.isAdVersion()) {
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
        EventSearchActivity.start(this);
    }

    final void openFilter() {
        // 10 is the request code FilterActivity's result comes back under.
        FilterActivity.startForResult(this, 10);
    }

}
