/*
 * Lets the user pick an event search location, either the device's current position or a place
 * found by a typed search, and saves the picked name in default shared preferences under
 * key_location_name before finishing with RESULT_OK. Three main-thread handlers carry the
 * asynchronous replies: locationHandler turns a location fix into a "Current: " entry,
 * searchResultHandler refills the results list from a search, and geoLookupHandler geocodes the
 * saved name and builds the sectioned list adapter. The first section of that adapter reads the
 * activity's own results list, so the handlers change that list in place and then call
 * notifyDataSetChanged. Until the adapter exists, any reply calls loadSavedLocation instead, and
 * that call ends in the adapter being built.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.GeoLocation;
import com.pelvivio.aps.runner.model.location.GeoLookup;
import com.pelvivio.aps.runner.model.location.LocationUpdater;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;
import com.pelvivio.aps.runner.ui.widget.SectionListAdapter;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.EventUtils;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SearchGeoLocationActivity extends RunnerBaseActivity implements AdapterView.OnItemClickListener {

    private Handler geoLookupHandler;
    private Handler locationHandler;
    /**
     * The adapter's results section reads this same list. Index 0 holds the current-location entry
     * once one is known, and each search clears and refills the list.
     */
    private List<GeoLocation> results;
    private ResultSectionAdapter resultsAdapter;
    private LayoutInflater inflater;
    private ListView resultsList;
    private Handler searchResultHandler;
    private LocationUpdater locationUpdater;
    private Location location;
    /**
     * Stays null until reverse geocoding returns a non-empty name. Once it is set, every new set
     * of search results gets it prepended again.
     */
    private GeoLocation currentLocation;
    /**
     * Name last read from preferences. geoLookupHandler labels the geocoded point with it, so it
     * must be set before GeoLookup.geocode replies.
     */
    private String locationName;
    private SharedPreferences prefs;

    public SearchGeoLocationActivity() {
        this.locationUpdater = new LocationUpdater();
        this.results = new ArrayList<GeoLocation>();
        this.searchResultHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Earlier results are dropped first, so a failed search (any what other than 1)
                // leaves only the current-location entry, if there is one.
                SearchGeoLocationActivity.this.results.clear();
                switch (msg.what) {
                case 1:
                    ArrayList<GeoLocation> list = (ArrayList<GeoLocation>) msg
                            .getData().getSerializable("MSG_DATA_KEY_LOCATIONS");
                    SearchGeoLocationActivity.this.results.addAll(list);
                }
                // The toast runs before the current location is re-added, so it reports only on
                // the search results themselves.
                if (SearchGeoLocationActivity.this.results.size() == 0) {
                    Resources resources = SearchGeoLocationActivity.this
                            .getResources();
                    Toast.makeText(SearchGeoLocationActivity.this,
                            resources.getString(R.string.no_location_search_result),
                            Toast.LENGTH_SHORT).show();

                }
                if (SearchGeoLocationActivity.this.currentLocation != null) {
                    SearchGeoLocationActivity.this.results.add(0, SearchGeoLocationActivity.this.currentLocation);
                }
                // A null adapter means the saved location has not been geocoded yet.
                // loadSavedLocation leads to an adapter that reads the list just filled here.
                if (SearchGeoLocationActivity.this.resultsAdapter == null) {
                    SearchGeoLocationActivity.this.loadSavedLocation();
                } else {
                    SearchGeoLocationActivity.this.resultsAdapter.notifyDataSetChanged();
                }
                super.handleMessage(msg);
            }

        };
        this.geoLookupHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Stays null when the lookup fails or returns no coordinates, and then the adapter
                // gets no previous-location section.
                GeoLocation location = null;
                switch (msg.what) {
                case 1:
                    double[] latLngArray = msg.getData().getDoubleArray(
                            "MSG_DATA_KEY_LATLNG_ARRAY");
                    if (latLngArray != null) {
                        location = new GeoLocation();
                        location.setName(SearchGeoLocationActivity.this.locationName);
                        // Index 0 of the array is read as latitude and index 1 as longitude.
                        location.setLatitude(latLngArray[0]);
                        location.setLongitude(latLngArray[1]);
                    }
                }
                // Every geocode reply builds a new adapter and replaces any earlier one. The
                // adapter combines the shared results list with the saved location.
                SearchGeoLocationActivity.this.resultsAdapter = new ResultSectionAdapter(location,
                        SearchGeoLocationActivity.this.results, SearchGeoLocationActivity.this.inflater);
                SearchGeoLocationActivity.this.resultsList.setAdapter(SearchGeoLocationActivity.this.resultsAdapter);
                SearchGeoLocationActivity.this.resultsList.setOnItemClickListener(SearchGeoLocationActivity.this);
                super.handleMessage(msg);
            }

        };
        this.locationHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // 1101 is the code posted by onCreate's location callback. It starts a reverse
                // geocode, and the reply comes back to this same handler with what 1.
                if (msg.what == 1101) {
                    GeoLookup.reverseGeocode(SearchGeoLocationActivity.this.location,
                            SearchGeoLocationActivity.this.locationHandler);
                } else if (msg.what == 1) {
                    String string = msg.getData().getString(
                            "MSG_DATA_KEY_LOCATION_STR");
                    // A missing or empty name adds nothing, so the list gets no current-location
                    // row.
                    if (string != null && string.length() > 0) {
                        SearchGeoLocationActivity.this.currentLocation = new GeoLocation();
                        // The "Current: " prefix marks this row later on: the list adapter colors
                        // it differently, and onItemClick strips it before saving.
                        SearchGeoLocationActivity.this.currentLocation.setName("Current: " + string);
                        SearchGeoLocationActivity.this.currentLocation.setLatitude(SearchGeoLocationActivity.this.location
                                .getLatitude());
                        SearchGeoLocationActivity.this.currentLocation.setLongitude(SearchGeoLocationActivity.this.location
                                .getLongitude());
                        // Prepended directly. A later search clears the list and then re-adds this
                        // same object at index 0.
                        SearchGeoLocationActivity.this.results.add(0, SearchGeoLocationActivity.this.currentLocation);
                        if (SearchGeoLocationActivity.this.resultsAdapter == null) {
                            SearchGeoLocationActivity.this.loadSavedLocation();
                        } else {
                            SearchGeoLocationActivity.this.resultsAdapter.notifyDataSetChanged();
                        }
                    }
                }
                super.handleMessage(msg);
            }

        };
    }

    /**
     * Reads prefs, so it must not run before onCreate assigns them. The geocoded result arrives in
     * geoLookupHandler.
     */
    private void loadSavedLocation() {
        this.locationName = this.prefs.getString("key_location_name", "");
        GeoLookup.geocode(this.locationName, this.geoLookupHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback only stores the fix and posts 1101. The reverse geocode itself then starts
        // from locationHandler.
        this.locationUpdater.requestLocation(new LocationUpdater.LocationCallback() {

            @Override
            public void onLocationFound(Location loc) {

                SearchGeoLocationActivity.this.location = loc;
                Message msg = SearchGeoLocationActivity.this.locationHandler.obtainMessage(1101);
                SearchGeoLocationActivity.this.locationHandler.sendMessage(msg);
            }
        }, 3000);
        // Assigned before showUpdatePrompt because that method ends in loadSavedLocation, which
        // reads prefs.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        showUpdatePrompt();
    }

    /**
     * Builds the screen and starts the first geocode of the saved name. The search field reacts
     * both to the keyboard's search action and to a hardware Enter key.
     */
    private void showUpdatePrompt() {
        setContentView(R.layout.location_list_view);
        TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.actionBar);
        actionBar.setBackgroundVisible(true);
        actionBar.setCenterText(R.string.menu_location);
        actionBar.hideButtons();
        this.inflater = (LayoutInflater) getSystemService("layout_inflater");
        final EditText searchField = (EditText) findViewById(R.id.locationSearchTxt);
        searchField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int actionId,
                            KeyEvent keyEvent) {

                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        	performSearch(searchField);
                        }

                        // Returning false leaves the editor action unconsumed, so default handling
                        // still runs after the search starts.
                        return false;
                    }
                });
        searchField.setOnKeyListener(new View.OnKeyListener(){
        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        	      if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
        	          (keyCode == KeyEvent.KEYCODE_ENTER)) {
        	          //hide the keyboard and do your search
        	    	  performSearch(searchField);
        	    	  // Only the Enter key-down is consumed. The key-up and all other keys fall
        	    	  // through.
        	    	  return true;
        	    	}
        	      return false;
        	  }
        });
        resultsList = (ListView) findViewById(R.id.locationSearchResultList);
        loadSavedLocation();
    }

    /**
     * Hides the keyboard, then searches only for non-blank text, with spaces turned into '+'. For
     * example, "  San Jose " is trimmed to "San Jose" and sent as "San+Jose". Without a network no
     * request is made and a connection-error toast is shown instead. Results arrive in
     * searchResultHandler.
     */
    private void performSearch(EditText searchField) {
        InputMethodManager manager = (InputMethodManager) getSystemService("input_method");
        manager.hideSoftInputFromWindow(searchField.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        String locationStr = searchField.getText().toString().trim();
        if (!locationStr.equals("")) {
            String keywords = locationStr.replaceAll(" ", "+");
            Log.d("SearchGeoLocation", "Geo location keywords:" + keywords);
            if (EventUtils.isNetworkAvailable(this)) {
                GeoLookup.searchLocations(keywords, this.searchResultHandler);
            }
            else {
            	Resources resources = getResources();
                Toast.makeText(this,
                        resources.getString(R.string.dialog_post_connection_error_label),
                        Toast.LENGTH_SHORT).show();    
            }
        }
    }

    /**
     * List adapter for one section. It keeps the list reference it is given, so changes to that
     * list show after notifyDataSetChanged. Item ids are the positions.
     */
    class LocationListAdapter extends BaseAdapter {

        private List<GeoLocation> items;
        private LayoutInflater inflater;

        public LocationListAdapter(LayoutInflater inflater, List<GeoLocation> items) {

            this.inflater = inflater;
            this.items = items;
        }

        @Override
        public int getCount() {

            return this.items.size();
        }

        @Override
        public Object getItem(int location) {

            return this.items.get(location);

        }

        @Override
        public long getItemId(int location) {

            return location;
        }

        @Override
        public View getView(int location, View convertView, ViewGroup parent) {

            GeoLocation item = (GeoLocation) getItem(location);
            LocationViewHolder holder = null;
            if (convertView != null) {
                holder = (LocationViewHolder) convertView.getTag();
            }

            // A recycled view without a LocationViewHolder tag is not reused, and a fresh row is
            // inflated instead.
            if (convertView == null || holder == null) {
            	convertView = inflater.inflate(R.layout.location_list_item,
                        null);
                holder = new LocationViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.location_list_item_text);
                convertView.setTag(holder);
            } else {
            	holder = (LocationViewHolder) convertView.getTag();
            }
            // Rows whose name contains "Current: " get current_location_color. All other rows are
            // set back to black, which recycled rows need.
            if (item.getName().contains("Current: ")) {
                holder.label.setTextColor(getResources().getColor(R.color.current_location_color));
            } else {
                holder.label.setTextColor(getResources().getColor(R.color.black));
            }

            holder.label.setText(item != null ? item.getName() : "");
            return convertView;
        }

    }

    /**
     * Has a results section bound to the activity's results list. A previous section holding the
     * geocoded saved location is added only when that location is non-null.
     */
    class ResultSectionAdapter extends SectionListAdapter {

        private List<GeoLocation> previousItems;
        private List<GeoLocation> resultItems;
        private LayoutInflater inflater;

        public ResultSectionAdapter(GeoLocation currentGeoLocation,
                List<GeoLocation> items,
                LayoutInflater inflater) {

            this.previousItems = new ArrayList<GeoLocation>();
            this.resultItems = new ArrayList<GeoLocation>();
            this.inflater = inflater;
            // resultItems is a copy taken at this point. The results section below is bound to the
            // activity's list instead, so later searches appear in it.
            this.resultItems.addAll(items);
            addSection(getString(R.string.location_section_results),
                    new SearchGeoLocationActivity.LocationListAdapter(this.inflater,
                            SearchGeoLocationActivity.this.results));
            if (currentGeoLocation != null) {
                this.previousItems.add(currentGeoLocation);
                addSection(
                        getString(R.string.location_section_previous), new LocationListAdapter(
                                this.inflater, this.previousItems));
            }
        }

        @Override
        protected View sectionView(String caption, int index, View convertView,
                ViewGroup parent) {

            TextView view;
            // Only a TextView is reused as a header. Any other view is replaced by a freshly
            // inflated header.
            if ((convertView != null) && (convertView instanceof TextView)) {
                view = (TextView) convertView;
            } else {
                view = (TextView) inflater.inflate(R.layout.list_section_header, null);
            }
            view.setText(caption);
            return view;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // Positions count across both sections. Only GeoLocation items are acted on, so clicks on
        // other positions do nothing.
        if (this.resultsAdapter.getItem(position) instanceof GeoLocation) {


            String locString = ((GeoLocation) this.resultsAdapter.getItem(position)).getName();

            if (locString == null) {
                locString = "";
            }
            // Only the place name is saved. For example, "Current: Austin" is stored as "Austin".
            locString = locString.replace("Current: ", "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("key_location_name", locString);
            // KEY_SEARCH_EVERYWHERE is cleared only when a network is available. Otherwise it
            // keeps its earlier value.
            if (EventUtils.isNetworkAvailable(this))
                editor.putBoolean("KEY_SEARCH_EVERYWHERE", false);

            // commit writes synchronously, so the stored name is in place before the calling
            // screen gets the result.
            editor.commit();

            Intent i = new Intent();
            setResult(RESULT_OK, i);
            i.putExtra("selected_geo_location", true);
            this.finish();
        }

    }

    static class LocationViewHolder {

        TextView label;
    }

    /**
     * Back reports RESULT_CANCELED and saves nothing.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
    }
}
