/*
 * Lets the user pick a location string from a list and return it to the caller. The list holds a
 * header, the device's current location once its name arrives, geocoded results for a submitted
 * query, an everywhere option and the location passed in on the intent. A submitted query is
 * geocoded asynchronously, and searchHandler fills the adapter on the main thread when the answer
 * comes back. Tapping any row finishes with RESULT_OK and that row's text under EXTRA_LOCATION,
 * while the action bar's left button finishes with RESULT_CANCELED and no data.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.content.PermissionHelper;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.StringValueEvent;
import com.pelvivio.aps.runner.model.data.GeoLocation;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.location.CurrentLocationHelper;
import com.pelvivio.aps.runner.model.location.GeocodeHelper;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.trainerStyle.TrainerColorProgressBar;
import com.pelvivio.aps.runner.utils.CursorColorHelper;
import com.pelvivio.aps.runner.utils.InviteHelper;
import com.pelvivio.aps.runner.utils.TrainerViewUtils;
import com.activenetwork.android.provider.SearchEventView;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationActivity extends RunnerCompatBaseActivity {
    /**
     * Key used in both directions: on the start intent it carries the location to show as the
     * saved row, and on the result intent it carries the row the user picked.
     */
    public static final String EXTRA_LOCATION = "EXTRA_LOCATION";

    private SearchEventView searchView;
    private TrainerColorProgressBar progressBar;
    private RecyclerView resultsList;
    private LocationAdapter adapter;
    /**
     * readIntent may overwrite this with null when the extra is absent; the adapter uses
     * TextUtils.isEmpty, so null and empty both mean there is no saved row.
     */
    private String initialLocation = "";
    /**
     * Keeps the permission prompt to at most one per activity instance, because onResume runs
     * again once the permission dialog closes.
     */
    private boolean locationPermissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);

        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        TrainerViewUtils.setTrainerBackground(this, trainer, findViewById(R.id.view_root));

        // readIntent must run before bindViews, because setupResults passes initialLocation into
        // the adapter as its saved row; bindViews must run before tintCursor, which needs
        // searchView.
        readIntent();
        setupActionBar();
        bindViews();
        tintCursor(searchView.getEditText(), trainer);

        // Asks for the device location name; the adapter shows the current-location row only after
        // a non-empty name reaches setCurrentLocation, for example through onEvent.
        requestLocation();
    }

    @Override
    protected boolean shouldRegisterForEvents() {
        return true;
    }

    private void setupActionBar() {
        TransparentActionBar actionBar = findViewById(R.id.transparent_action_bar);
        actionBar.setCenterText(getText(R.string.search_location_title));
        actionBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch();
            }
        });
    }

    private void setupResults() {
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        // Every tappable row funnels through this callback, so the header is the only row that
        // cannot end the activity.
        adapter = new LocationAdapter(this, initialLocation, new LocationCallback() {
            @Override
            public void onLocationSelected(String location) {
                finishWithLocation(location);
            }
        });
        resultsList.setAdapter(adapter);
    }

    private void readIntent() {
        if (getIntent() != null) {
            initialLocation = getIntent().getStringExtra(EXTRA_LOCATION);
        }
    }

    private void bindViews() {
        searchView = findViewById(R.id.search_view);
        resultsList = findViewById(R.id.recycler_view_results);
        progressBar = findViewById(com.facebook.R.id.progress_bar);

        // The spinner stays hidden until searchLocation starts a geocode request.
        progressBar.setVisibility(View.GONE);

        searchView.setListener(new SearchEventView.Listener() {
            @Override
            public void onSearchCleared() {
            }

            @Override
            public void onModeChanged(SearchEventView.Mode mode) {
            }

            @Override
            public void onQuerySubmitted(String query) {
                // Only a submitted query starts a search; clearing the field or changing mode
                // leaves the current results in place.
                searchLocation(query);
            }
        });

        setupResults();
    }

    private void cancelSearch() {
        searchView.hideKeyboard();
        // No data is attached, so a caller that checks for RESULT_OK with non-null data keeps its
        // previous location.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves search mode; a later press falls through to the default
        // finish, which reports RESULT_CANCELED.
        if (searchView.isSearching()) {
            searchView.exitSearch();
        } else {
            super.onBackPressed();
        }
    }

    public void onEvent(StringValueEvent event) {
        // Events without a value are ignored so an existing current-location row is not blanked;
        // any value replaces it and redraws the whole list.
        if (event.hasValue()) {
            adapter.setCurrentLocation(event.getValue());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 250 is the location permission request
        if (requestCode == 250) {
            // Only the first grant result is checked; on a grant the location is requested again,
            // since the request made in onCreate may have run before permission was given.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // if we don't have the location permission, open up a request
        if (!locationPermissionRequested && !PermissionHelper.hasLocationPermission(this)) {
            locationPermissionRequested = true;
            PermissionHelper.requestLocationPermission(this);
        }
    }

    private void searchLocation(String query) {
        // An empty query does nothing. Spaces become plus signs before geocoding, so "New York" is
        // sent as "New+York".
        if (!query.equals("")) {
            query = query.replaceAll(" ", "+");

            if (InviteHelper.isNetworkAvailable(this)) {
                // Old results are cleared and the spinner shown before the asynchronous call;
                // searchHandler hides the spinner again whatever the outcome.
                adapter.setLocations(new ArrayList<String>());
                showProgress(true);
                GeocodeHelper.geocodeAddress(query, searchHandler);
            } else {
                // When offline, the list keeps whatever it showed and only a toast appears.
                Toast.makeText(this, getResources().getString(R.string.dialog_post_connection_error_label), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void finishWithLocation(String location) {
        searchView.hideKeyboard();
        Intent data = new Intent();
        data.putExtra(SearchLocationActivity.EXTRA_LOCATION, location);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility((show ? View.VISIBLE : View.GONE));
    }

    @SuppressLint("HandlerLeak")
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The spinner is hidden first so that every reply, successful or not, ends the loading
            // state.
            showProgress(false);

            if (message.what == 1) {
                // Only a message whose what is 1 and whose bundle holds a non-empty list fills the
                // adapter and returns early; any other code, a null list or an empty list falls
                // through to the no-results toast.
                ArrayList<GeoLocation> matches = (ArrayList<GeoLocation>)message.getData().getSerializable("MSG_DATA_KEY_LOCATIONS");

                if ((matches != null) && (matches.size() > 0)) {
                    List<String> locations = new ArrayList<String>();

                    for (GeoLocation match : matches) {
                        locations.add(match.getName());
                    }

                    adapter.setLocations(locations);
                    return;
                }
            }

            // the search failed or found nothing
            Toast.makeText(SearchLocationActivity.this, getResources().getString(R.string.no_location_search_result), Toast.LENGTH_SHORT).show();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler geoCodeLat_Lng_handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1101) {
                if(message.getData()!=null) {
                    String displayName = message.getData().getString(EXTRA_LOCATION);
                    if((displayName!=null)&&(displayName.length()>0)) {
                        adapter.setCurrentLocation(displayName);
                    }
                }
            }
        }
    };

    private void requestLocation() {
        new CurrentLocationHelper().requestLocationName();
    }

    /**
     * Lets the static adapter report a tap without holding a reference to the activity.
     */
    private interface LocationCallback {
        public void onLocationSelected(String location);
    }

    private void tintCursor(EditText editText, Trainer trainer) {
        if (trainer == null) {
            return;
        }

        // The cursor takes the trainer theme's highlight color; with no trainer the default cursor
        // is left unchanged.
        CursorColorHelper.setCursorColor(editText, getResources().getColor(trainer.getTheme().getHighlightColor()));
    }

    /**
     * Row order is: header at 0, the current location at 1 when it is set, the search results, the
     * everywhere option, and finally the saved location when it is set. With a current location,
     * two results and a saved location there are 6 rows: 0 header, 1 current, 2 and 3 results, 4
     * everywhere, 5 saved.
     */
    private static class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<String> locations;
        private LocationCallback onPick;
        /**
         * Stays null until setCurrentLocation runs, so the list can appear before the device
         * location is known.
         */
        private String currentLocation = null;
        /**
         * Fixed at construction from the intent extra; nothing here changes it later.
         */
        private String savedLocation = null;

        LocationAdapter(Context context, String savedLocation, LocationCallback onPick) {
            locations = new ArrayList<String>();
            this.savedLocation = savedLocation;
            this.context = context;
            this.onPick = onPick;
        }

        static class BaseLocationViewHolder extends RecyclerView.ViewHolder {
            Context context;
            View backgroundView;
            TextView locationText;

            BaseLocationViewHolder(View view, Context context) {
                super(view);
                this.context = context;
                backgroundView = view.findViewById(R.id.layout_location_background);
                locationText = view.findViewById(R.id.text_view_location);
            }

        }

        static class LocationViewHolder extends BaseLocationViewHolder {
            ImageView locationIcon;

            LocationViewHolder(View view, Context context) {
                super(view, context);
                locationIcon = view.findViewById(R.id.image_view_location);
            }
        }

        static class CurrentLocationViewHolder extends LocationViewHolder {
            CurrentLocationViewHolder(View view, Context context) {
                super(view, context);

                // Icon and colors are applied once, when the holder is created; this holds because
                // holders are reused only for rows of the same type, which is type 2 here.
                locationIcon.setImageResource(R.drawable.ic_location_white);
                Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
                applyTrainerColors(trainer);
            }

            void applyTrainerColors(Trainer trainer) {
                int trainerColor = TrainerViewUtils.getTrainerColor(context, trainer);
                locationText.setTextColor(trainerColor);

                TrainerViewUtils.setImageTint(locationIcon, trainerColor);
            }
        }

        static class PreviousLocationViewHolder extends LocationViewHolder {
            PreviousLocationViewHolder(View view, Context context) {
                super(view, context);
            }
        }

        static class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView headerText;

            HeaderViewHolder(View view) {
                super(view);
                headerText = (TextView)view;
                headerText.setText(R.string.search_location_results);
            }
        }

        // tell this adapter that the current location string has been filled in, so the view can be refreshed
        public void setCurrentLocation(String location) {
            // An empty string is accepted too, and it removes the current-location row again
            // because every count and position check uses isEmpty.
            currentLocation = location;
            notifyDataSetChanged();
        }

        // set the locations this adapter should be showing the user
        public void setLocations(@Nullable List<String> locations) {
            // A null list is replaced by an empty one, so getItemCount and itemText can read
            // locations without a null check.
            if (locations != null) {
                this.locations = locations;
            } else {
                this.locations = new ArrayList<String>();
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // we always have a header
            int size = 1;

            // the current location may not be initialized yet
            if (!TextUtils.isEmpty(currentLocation)) {
                size++;
            }

            // base result size off the number of our locations
            size += locations.size();

            // the everywhere option is always shown
            size++;

            // we may have a saved location
            if (!TextUtils.isEmpty(savedLocation)) {
                size++;
            }

            return size;
        }

        @Override
        public int getItemViewType(int position) {
            // Types are 1 header, 2 current location, 3 search result, 4 everywhere and 5 saved
            // location. The last two are found by counting back from getItemCount, so they move as
            // rows are added.
            if (position == 0) {
                // first in the list is the header
                return 1;

            } else if (position == 1 && !TextUtils.isEmpty(currentLocation)) {
                // second in the list is the current location if we have one
                return 2;

            }

            int itemCount = getItemCount();
            if (!TextUtils.isEmpty(savedLocation)) {
                // In the six-row example, position 5 is the saved row and position 4 is
                // everywhere; with no saved location the row count is 5 and position 4 is
                // everywhere instead.
                if (position == itemCount - 1) {
                    // last in the list is the saved location if we have one
                    return 5;
                }
                if (position == itemCount - 2) {
                    // the everywhere option comes right before the saved location
                    return 4;
                }
            } else if (position == itemCount - 1) {
                // without a saved location, the everywhere option is last
                return 4;
            }

            // general location result
            return 3;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // getItemViewType only ever returns 1 to 5, and each of those values has a case here.
            switch (viewType) {
                // header view
                case 1:
                    holder = new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_location_header, parent, false));
                    break;

                // current location view
                case 2:
                    holder = new CurrentLocationViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_location_result, parent, false), context);
                    break;

                // last select location view
                case 5:
                    holder = new PreviousLocationViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_location_previous, parent, false), context);
                    break;

                // general result, last result view
                case 3:
                // The everywhere row reuses the result layout and differs only in the text that
                // itemText supplies.
                case 4:
                    holder = new LocationViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_location_result, parent, false), context);
                    break;
            }

            return holder;
        }

        private String itemText(int position) {
            String itemText = null;
            // The text is chosen by row type, so it stays consistent with the row layout that
            // getItemViewType and onCreateViewHolder chose.
            int viewType = getItemViewType(position);

            switch (viewType) {
                // header view
                case 1:
                    break;

                // current location view
                case 2:
                    itemText = currentLocation;
                    break;

                // last select location view
                case 5:
                    itemText = savedLocation;
                    break;

                // general result view
                case 3:
                    // we need to offset the position of the item by the 1 for the header view, and
                    // 1 for current location, if we have one
                    int offset = 1; // header
                    offset += (!TextUtils.isEmpty(currentLocation) ? 1 : 0); // current location
                    // With a current location, position 2 maps to locations index 0; without one,
                    // position 1 maps to index 0.
                    itemText = locations.get(position - offset);
                    break;

                // last result view, showing everywhere for the user
                case 4:
                    // Picking this row returns SearchFilters.everywhereLabel to the caller as an
                    // ordinary location string.
                    itemText = SearchFilters.everywhereLabel;
                    break;
            }

            return itemText;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header holder is not a BaseLocationViewHolder, so it gets no text and no click
            // here; its constructor sets its fixed label.
            if (holder instanceof BaseLocationViewHolder) {
                final String itemText = itemText(position);

                if (holder instanceof CurrentLocationViewHolder) {
                    // there is minimal customization required for the CurrentLocationViewHolder
                    ((BaseLocationViewHolder) holder).locationText.setText(itemText);
                } else {
                    // general items here
                    ((BaseLocationViewHolder) holder).locationText.setText(itemText);
                }

                ((BaseLocationViewHolder) holder).backgroundView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // it was clicked
                        if (onPick != null) {
                            onPick.onLocationSelected(itemText);
                        }
                    }
                });
            }
        }
    }

    public static void start(Activity activity, int requestCode, String currentLocation) {
        Intent startIntent = new Intent(activity, SearchLocationActivity.class);
        // The extra is written even when currentLocation is null; readIntent then reads null and
        // the adapter shows no saved row.
        startIntent.putExtra(SearchLocationActivity.EXTRA_LOCATION, currentLocation);
        activity.startActivityForResult(startIntent, requestCode);
    }
}
