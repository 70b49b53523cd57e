package com.pelvivio.aps.runner.ui.view.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.StringValueEvent;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.location.CurrentLocationHelper;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.TickMarkCoverSeekBar;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.trainerStyle.TrainerColorToggle;
import com.pelvivio.aps.runner.utils.TrainerViewUtils;

import java.util.Arrays;

/**
 * Screen for editing event search filters: location, distance radius, date window, virtual events
 * and sort order. The result goes back to the caller under EXTRA_SEARCH_FILTERS.
 */
public class FilterActivity extends RunnerCompatBaseActivity {
    private static final int REQUEST_CODE_SEARCH_LOCATION = 3001;
    private static final String EXTRA_SEARCH_FILTERS = "EXTRA_SEARCH_FILTERS";

    private View doneButton;
    private View locationLayout;
    private TextView locationText;
    private TextView whereText;
    private TextView whenText;
    private TickMarkCoverSeekBar whereSeekBar;
    private TickMarkCoverSeekBar whenSeekBar;
    private TrainerColorToggle virtualEventToggle;
    private RadioGroup sortGroup;

    /**
     * Edited in place by every control, so the caller only sees the changes after saveAndFinish
     * puts this object into the result.
     */
    private SearchFilters filters;
    /**
     * True only when no filters came in through the intent. Only then are the edits written back
     * to SearchFilterStore when the screen closes.
     */
    private boolean usingDefaults = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);

        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        TrainerViewUtils.setTrainerBackground(this, trainer, findViewById(R.id.view_root));

        setupActionBar();
        // Must run before bindViews, because bindViews calls refreshViews, which reads filters and
        // would fail on null.
        loadFilters();
        bindViews();
        TrainerViewUtils.setTrainerTint(this, trainer, (ImageView) findViewById(R.id.image_view_location));

        // Any location name this finds arrives through onEvent(StringValueEvent), which is why
        // shouldRegisterForEvents returns true.
        CurrentLocationHelper.fetchLocationNameIfNeeded();
    }

    @Override
    protected boolean shouldRegisterForEvents() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled search, a missing intent or an empty location leaves the current filter
        // location unchanged.
        if (requestCode == REQUEST_CODE_SEARCH_LOCATION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String location = data.getStringExtra(SearchLocationActivity.EXTRA_LOCATION);
                if (!TextUtils.isEmpty(location)) {
                    filters.setLocation(location);
                    showLocation(location);
                }
            }
        }
    }

    /**
     * Applies a location name posted on the event bus. It never overwrites a location the user
     * already picked or that came in with the filters.
     */
    public void onEvent(StringValueEvent event) {
        if (event.hasValue()) {
            // only set the location as this string if we do not have one already
            if (TextUtils.isEmpty(filters.getLocation())) {
                filters.setLocation(event.getValue());
                showLocation(filters.getLocation());
            }
        }
    }

    private void bindViews() {
        locationLayout = findViewById(R.id.layout_location);
        locationText = findViewById(R.id.text_view_location);
        whereText = findViewById(R.id.text_view_where);
        whenText = findViewById(R.id.text_view_when);
        whereSeekBar = findViewById(R.id.seek_bar_where);
        whenSeekBar = findViewById(R.id.seek_bar_when);
        virtualEventToggle = findViewById(R.id.switch_compat_include_virtual_event);
        sortGroup = findViewById(R.id.radio_group_sort_by);
        doneButton = findViewById(R.id.text_view_done);

        // Each seek bar position is an index into its options array. With four distance options
        // the progress runs 0..3, so the index is always valid in onWhereProgressChanged.
        whereSeekBar.setMax(SearchFilters.distanceOptions.length - 1);
        whenSeekBar.setMax(SearchFilters.dateWithinOptions.length - 1);

        // Runs before the listeners are attached, so setting the initial progress does not call
        // the progress handlers here.
        refreshViews();

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocationSearch();
            }
        });

        whereSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onWhereProgressChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        whenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onWhenProgressChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        virtualEventToggle.setOnCheckedChangeListener(new TrainerColorToggle.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                onVirtualToggled(isChecked);
            }
        });

        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onSortChanged(checkedId);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
    }

    private void showLocation(String location) {
        if (TextUtils.isEmpty(location)) {
            locationText.setText(R.string.filter_location_default);
        } else {
            locationText.setText(location);
        }
    }

    /**
     * Shows the radius label. Only when setAsProgress is true does it move the seek bar, so a drag
     * handler can pass false to avoid setting the bar it is reacting to.
     */
    private void showWhere(int distanceMiles, boolean setAsProgress) {
        // see if we have a value in the array of options, based on the distance we were given to search
        int distanceIndex = Arrays.binarySearch(SearchFilters.distanceOptions, distanceMiles);

        // if we were sent a distance that cannot be shown using the progress bar, default
        if (distanceIndex < 0) {
            // Only the label and the seek bar fall back to the default here. The value in filters
            // is left as it was until the user moves the bar.
            distanceMiles = SearchFilters.defaultDistanceRadius;
            distanceIndex = Arrays.binarySearch(SearchFilters.distanceOptions, distanceMiles);
        }

        // set the where text based on that we are searching "anywhere" our "distanceMiles"
        if (distanceMiles == SearchFilters.everywhereDistance) {
            whereText.setText(R.string.filter_where_everywhere);
        } else {
            whereText.setText(getString(R.string.filter_where_desc, distanceMiles));
        }

        if (setAsProgress) {
            whereSeekBar.setProgress(distanceIndex);
        }
    }

    /**
     * Does the same as showWhere, for the date window, using dateWithinOptions, which must also be
     * sorted in ascending order.
     */
    private void showWhen(int dateWithinDays, boolean setAsProgress) {
        // see if we have a value in the array of options, based on the number of days we were given to search
        int dayIndex = Arrays.binarySearch(SearchFilters.dateWithinOptions, dateWithinDays);

        // if we were sent a day value that cannot be shown using the progress bar, default
        if (dayIndex < 0) {
            dateWithinDays = SearchFilters.defaultDateWithin;
            dayIndex = Arrays.binarySearch(SearchFilters.dateWithinOptions, dateWithinDays);
        }

        // set the when text based on if we have / don't have unlimited and the number of days we were originally sent
        if (SearchFilters.unlimitedDistance == dateWithinDays) {
            whenText.setText(R.string.filter_when_anytime);
        } else {
            whenText.setText(getString(R.string.filter_when_desc, dateWithinDays));
        }

        if (setAsProgress) {
            whenSeekBar.setProgress(dayIndex);
        }
    }

    /**
     * An unrecognised SortBy leaves the radio group as it was. A null sortBy throws a
     * NullPointerException in the switch.
     */
    private void checkSortOption(SearchFilters.SortBy sortBy) {
        // set the correct radio button for search filter option we were provided in search filters
        switch (sortBy) {
            case RELEVANCE:
                sortGroup.check(R.id.radio_button_relevance);
                break;
            case DISTANCE:
                sortGroup.check(R.id.radio_button_distance);
                break;
            case DATE:
                sortGroup.check(R.id.radio_button_date);
                break;
            default:
                return;
        }
    }

    /**
     * Intent extras take priority. Stored filters are used only when no extra was passed, and
     * usingDefaults marks that case.
     */
    private void loadFilters() {
        if (getIntent() != null) {
            filters = getIntent().getParcelableExtra(EXTRA_SEARCH_FILTERS);
        }

        // fall back to the stored filters when none were passed in
        if (filters == null) {
            filters = SearchFilterStore.loadFilters();
            usingDefaults = true;
        }
    }

    /**
     * Leaving by Done or by the back button both return RESULT_OK with the edited filters. This
     * screen has no cancel path.
     */
    private void saveAndFinish() {
        // if our search filters came from "default", then save them back to that location
        if (usingDefaults) {
            SearchFilterStore.saveFilters(filters);
        }

        // return our filters back to the caller
        Intent data = new Intent();
        data.putExtra(EXTRA_SEARCH_FILTERS, filters);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Resets the same filters object in place, then redraws every control so they match the reset
     * values.
     */
    private void resetFilters() {
        SearchFilterStore.resetFilters(filters);
        refreshViews();
    }

    private void refreshViews() {
        showLocation(filters.getLocation());
        showWhere(filters.getDistanceRadius(), true);
        showWhen(filters.getDateWithinDays(), true);
        setVirtualChecked(filters.isIncludeVirtual());
        checkSortOption(filters.getSortBy());
    }

    private void setupActionBar() {
        TransparentActionBar actionBar = findViewById(R.id.transparent_action_bar);
        actionBar.setCenterText(getText(R.string.filter_title));
        actionBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        actionBar.setRightButton(getText(R.string.filter_reset), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        });
    }

    private void setVirtualChecked(boolean includeVirtual) {
        virtualEventToggle.setChecked(includeVirtual);
    }

    private void openLocationSearch() {
        SearchLocationActivity.start(this, REQUEST_CODE_SEARCH_LOCATION, filters.getLocation());
    }

    /**
     * Ids outside the three buttons are ignored, including the -1 a RadioGroup reports when its
     * check is cleared.
     */
    private void onSortChanged(int checkedId) {
        // determine which radio button was checked, and update our filters object
        switch (checkedId) {
            case R.id.radio_button_relevance:
                filters.setSortBy(SearchFilters.SortBy.RELEVANCE);
                break;
            case R.id.radio_button_distance:
                filters.setSortBy(SearchFilters.SortBy.DISTANCE);
                break;
            case R.id.radio_button_date:
                filters.setSortBy(SearchFilters.SortBy.DATE);
                break;
        }
    }

    /**
     * progress always stays within 0..max, which bindViews sets to the last index of
     * dateWithinOptions.
     */
    private void onWhenProgressChanged(int progress) {
        // set the when filter to the progress they selected
        filters.setDateWithinDays(SearchFilters.dateWithinOptions[progress]);
        // push that progress into the label
        showWhen(SearchFilters.dateWithinOptions[progress], false);
    }

    private void onWhereProgressChanged(int progress) {
        // set the where filter to the progress the user selected
        filters.setDistanceRadius(SearchFilters.distanceOptions[progress]);
        // push the progress into the label
        showWhere(SearchFilters.distanceOptions[progress], false);
    }

    private void onVirtualToggled(boolean isChecked) {
        filters.setIncludeVirtual(isChecked);
    }

    // use to start this activity from an activity for a result
    public static void startFromActivity(Activity activity, SearchFilters searchFilters, int requestCode) {
        Intent startIntent = new Intent(activity, FilterActivity.class);
        if (searchFilters != null) {
            startIntent.putExtra(EXTRA_SEARCH_FILTERS, searchFilters);
        }
        activity.startActivityForResult(startIntent, requestCode);
    }

    // use to start this activity from a fragment for a result
    public static void startFromFragment(Fragment fragment, int requestCode) {
        FilterActivity.startFromFragment(fragment, null, requestCode);
    }

    // use to start this activity from a fragment for a result with preset filters
    public static void startFromFragment(Fragment fragment, SearchFilters searchFilters, int requestCode) {
        Intent startIntent = new Intent(fragment.getActivity(), FilterActivity.class);
        if (searchFilters != null) {
            startIntent.putExtra(EXTRA_SEARCH_FILTERS, searchFilters);
        }
        fragment.startActivityForResult(startIntent, requestCode);
    }
}
