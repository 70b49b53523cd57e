/*
 * Opens the events tab, keyword search, filters, location picker and event detail under
 * Robolectric, against a StandInServer whose event feed each test fills with JSON events dated
 * relative to today. A test seeds places and events, opens a screen from the main screen's tab
 * intent or from a captured start intent, and waits until the RecyclerView binds the expected
 * number of event names. It then checks both the rows and the server's last search parameters, so
 * a wrong query fails even when the list looks right. Intents passed between activities go through
 * parcelled, as the platform would hand them on.
 */
package com.pelvivio.aps.runner.ui.view.event;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import app.history.SearchHistoryStore;

import com.activenetwork.android.provider.SearchEventView;
import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.widget.NetworkLoadingImageLayout;
import com.pelvivio.aps.runner.ui.widget.TickMarkCoverSeekBar;
import com.pelvivio.as3client.domain.Event;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.Accounts;
import standin.StandInServer;

/**
 * The events tab as the main screen opens it, with the events of the stand-in feed: the list
 * around the stored location page by page, the keyword search, the filters, the event detail, its
 * favourite and its registration page. Screens are drawn to target/screens/events-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTabTest {

    /**
     * Started before and stopped after each test, so feed contents never carry over.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Robolectrics.startServer();
        // Named places the feed can resolve. Searches near the stored location use "Boston, MA",
        // and "Everywhere" searches use "US".
        server.events().putPlace("Boston, MA", 42.3601, -71.0589);
        server.events().putPlace("US", 39.8283, -98.5795);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts an open-registration event of the feed, held the given days from today. */
    private void putEvent(String id, String name, String city, double lat, double lon, int inDays) throws Exception {
        server.events().putEvent(event(id, name, city, lat, lon, inDays).toString());
    }

    /**
     * Dates are counted from today: inDays 3 gives the day three days ahead, formatted as
     * MM/dd/yyyy. City and state are filled under both key names, coordinates are strings,
     * registration is open, and the registration URL ends with the id.
     */
    private static JSONObject event(String id, String name, String city, double lat, double lon, int inDays) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, inDays);
        return new JSONObject().put("assetId", id).put("eventName", name)
                .put("eventDate", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(day.getTime()))
                .put("city", city).put("eventCity", city).put("eventState", "MA").put("state", "MA")
                .put("latitude", String.valueOf(lat)).put("longitude", String.valueOf(lon))
                .put("eventDescription", "A 5K race in " + city).put("eventRegStatus", "reg-open")
                .put("eventRegistrationURL", "https://register.example/" + id);
    }

    private static Intent eventsTabIntent(String storedLocation, int radius) {
        // The filters are saved before the tab is built, so the tab starts its first search from
        // them.
        SearchFilters stored = SearchFilterStore.createDefaultFilters();
        stored.setLocation(storedLocation);
        stored.setDistanceRadius(radius);
        SearchFilterStore.saveFilters(stored);
        return eventsTabIntent();
    }

    /** The intent of the main screen's events tab. */
    private static Intent eventsTabIntent() {
        // Finished before the main activity is built, so its tab host can be read straight away.
        RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        return shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabEvents")).getContentAsIntent();
    }

    /** The names the list shows, laid out on a tall screen so every row is bound. */
    private static List<String> names(RecyclerView list) {
        // A 480 x 20000 pixel layout leaves room to bind a row for every loaded event. Rows
        // without an event name, such as history or footer rows, are skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text_view_event_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static List<String> awaitNames(RecyclerView list, int count) {
        // Keeps returning null, so await keeps retrying, until exactly count names are bound. Both
        // fewer and more names keep it waiting.
        return Robolectrics.await(() -> {
            List<String> names = names(list);
            return names.size() == count ? names : null;
        });
    }

    private TabEventsActivity openTab(String storedLocation, int radius) {
        return Robolectric.buildActivity(TabEventsActivity.class, eventsTabIntent(storedLocation, radius)).setup().get();
    }

    @Test
    public void tabListsTheEventsAroundTheStoredLocationPageByPage() throws Exception {
        // Thirty-one events near Boston, the i-th one i days ahead and slightly further north.
        // Denver lies outside the 50-mile radius, so 32 events are expected in total.
        for (int i = 1; i <= 31; i++) putEvent("b" + i, "Boston Run " + i, "Boston", 42.36 + i * 0.001, -71.06, i);
        putEvent("w", "Worcester 5K", "Worcester", 42.2626, -71.8023, 3);   // 39 miles away
        putEvent("d", "Denver 10K", "Denver", 39.7392, -104.9903, 3);
        TabEventsActivity tab = openTab("Boston, MA", 50);

        // The first page holds 30 events.
        List<String> first = awaitNames(tab.resultsList, 30);
        assertEquals("Boston Run 1", first.get(0));
        assertEquals("Boston, MA", server.events().lastSearch().get("near"));
        assertEquals("50", server.events().lastSearch().get("radius"));
        screenshot(tab, "events-tab");

        // reaching the end of the first page of 30 asks the feed for the next one
        tab.resultsList.scrollToPosition(29);
        List<String> all = awaitNames(tab.resultsList, 32);
        assertEquals("30", server.events().lastSearch().get("per_page"));
        assertEquals(List.of("Boston Run 31", "Worcester 5K"), all.subList(30, 32));
    }

    @Test
    public void firstVisitSearchesOnceItHasLookedUpWhereTheRunnerIs() throws Exception {
        putEvent("d", "Denver 5K", "Denver", 39.7392, -104.9903, 3);
        // With fine location granted and GPS enabled, the first visit waits for a fix instead of
        // searching straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TabEventsActivity tab = Robolectric.buildActivity(TabEventsActivity.class, eventsTabIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No search has been sent yet, because no fix has arrived.
        assertNull(server.events().lastSearch());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.74);
        here.setLongitude(-104.99);
        here.setTime(System.currentTimeMillis());
        // A fix near Denver lets the waiting search go ahead.
        shadowOf(locationManager).simulateLocation(here);
        // the host's geocoder names no place for the fix, so the search goes on without one
        assertEquals(List.of("Denver 5K"), awaitNames(tab.resultsList, 1));
    }

    @Test
    public void keywordSearchListsOnlyTheMatchingEventsAndKeepsTheKeyword() throws Exception {
        putEvent("h", "Harbor Trail 10K", "Boston", 42.35, -71.05, 10);
        putEvent("m", "City Marathon", "Boston", 42.36, -71.06, 12);
        putEvent("t", "Mountain Trail Half", "Denver", 39.74, -104.99, 20);
        EventSearchActivity search = Robolectric.buildActivity(EventSearchActivity.class,
                new Intent(RunnerAndroidApplication.getInstance(), EventSearchActivity.class)).setup().get();
        SearchEventView bar = search.findViewById(R.id.search_view);
        bar.getEditText().setText("trail");
        bar.submitSearch();

        // Only names containing the keyword come back, whatever their city or case. The keyword is
        // sent as "query".
        assertEquals(List.of("Harbor Trail 10K", "Mountain Trail Half"), awaitNames(search.resultsList, 2));
        assertEquals("trail", server.events().lastSearch().get("query"));
        // The submitted keyword is also stored in the search history.
        assertArrayEquals(new String[]{"trail"}, SearchHistoryStore.getHistory(search));
        screenshot(search, "events-search");

        // the keyword is offered again as history when the search opens next
        EventSearchActivity again = Robolectric.buildActivity(EventSearchActivity.class,
                new Intent(RunnerAndroidApplication.getInstance(), EventSearchActivity.class)).setup().get();
        // Called only for its layout, so the fresh screen's history rows are bound before they are
        // read.
        names(again.resultsList);
        List<String> history = new ArrayList<>();
        for (int i = 0; i < again.resultsList.getChildCount(); i++) {
            // History entries are the rows that have a tv_history view.
            TextView query = again.resultsList.getChildAt(i).findViewById(R.id.tv_history);
            if (query != null) history.add(query.getText().toString());
        }
        assertEquals(List.of("trail"), history);
    }

    @Test
    public void filtersChosenChangeTheSearchAndItsResultAndStay() throws Exception {
        putEvent("a", "Boston 5K", "Boston", 42.36, -71.06, 5);
        putEvent("b", "Worcester 5K", "Worcester", 42.2626, -71.8023, 3);      // 39 miles
        putEvent("c", "Springfield 10K", "Springfield", 42.1015, -72.5898, 6); // 80 miles
        putEvent("e", "Boston Winter Run", "Boston", 42.36, -71.06, 30);
        // A radius of 100 lets all four events match at first, including the one 80 miles away.
        Intent tabIntent = eventsTabIntent("Boston, MA", 100);
        TabEventsActivity tab = Robolectric.buildActivity(TabEventsActivity.class, tabIntent).setup().get();
        assertEquals(List.of("Boston 5K", "Worcester 5K", "Springfield 10K", "Boston Winter Run"),
                awaitNames(tab.resultsList, 4));

        // the action bar's right button opens the filters
        ((ViewGroup) ((ViewGroup) tab.findViewById(R.id.actionBar)).getChildAt(1)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
        // The request is parcelled, so the filter screen reads SearchFilters as it would after a
        // real start.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, parcelled(request.intent)).setup().get();
        // 50 miles is the third radius option, 14 days the second date option
        ((TickMarkCoverSeekBar) filter.findViewById(R.id.seek_bar_where)).setProgress(2);
        ((TickMarkCoverSeekBar) filter.findViewById(R.id.seek_bar_when)).setProgress(1);
        ((RadioGroup) filter.findViewById(R.id.radio_group_sort_by)).check(R.id.radio_button_date);
        // Progress 2 on the distance bar gives this label.
        assertEquals("Within 50 miles", ((TextView) filter.findViewById(R.id.text_view_where)).getText().toString());
        screenshot(filter, "events-filter");
        filter.findViewById(R.id.text_view_done).performClick();
        // The result is parcelled too before the tab receives it.
        shadowOf(tab).receiveResult(request.intent, shadowOf(filter).getResultCode(), parcelled(shadowOf(filter).getResultIntent()));

        // within 50 miles and 14 days, soonest first
        assertEquals(List.of("Worcester 5K", "Boston 5K"), awaitNames(tab.resultsList, 2));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 14);
        // start_date is the range "today..today+14", both ends in yyyy-MM-dd.
        assertEquals(day.format(new Date()) + ".." + day.format(end.getTime()), server.events().lastSearch().get("start_date"));
        assertEquals("date_asc", server.events().lastSearch().get("sort"));
        assertEquals("50", server.events().lastSearch().get("radius"));

        // the next visit of the tab searches with them again
        TabEventsActivity again = Robolectric.buildActivity(TabEventsActivity.class, tabIntent).setup().get();
        assertEquals(List.of("Worcester 5K", "Boston 5K"), awaitNames(again.resultsList, 2));
    }

    @Test
    public void everywhereSearchesTheWholeCountryWhateverTheRadiusAndAnyDate() throws Exception {
        putEvent("b", "Boston 5K", "Boston", 42.36, -71.06, 200);
        putEvent("d", "Denver 5K", "Denver", 39.7392, -104.9903, 3);
        // The "Everywhere" label overrides the stored radius of 25.
        TabEventsActivity tab = openTab(SearchFilters.everywhereLabel, 25);
        assertEquals(List.of("Boston 5K", "Denver 5K"), awaitNames(tab.resultsList, 2));
        assertEquals("US", server.events().lastSearch().get("near"));
        assertEquals("3000", server.events().lastSearch().get("radius"));
        // The range has no end date, which is why the event 200 days out still appears.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "..",
                server.events().lastSearch().get("start_date"));
    }

    /** Opens the filter screen by the tab's filter button and its location picker by the location row. */
    private static SearchLocationActivity openLocationPicker(TabEventsActivity tab) {
        ((ViewGroup) ((ViewGroup) tab.findViewById(R.id.actionBar)).getChildAt(1)).getChildAt(1).performClick();
        // The filter screen is started for a result. The test builds it from the captured request.
        Intent request = shadowOf(tab).getNextStartedActivityForResult().intent;
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, parcelled(request)).setup().get();
        filter.findViewById(R.id.layout_location).performClick();
        Intent pick = shadowOf(filter).getNextStartedActivityForResult().intent;
        assertEquals(SearchLocationActivity.class.getName(), pick.getComponent().getClassName());
        // visible() attaches the picker to a window, so the isShown and height checks in
        // pickerRows are meaningful.
        return Robolectric.buildActivity(SearchLocationActivity.class, pick).setup().visible().get();
    }

    /** The texts of the picker's rows, header first, and taps the row showing the given text. */
    private static List<String> pickerRows(SearchLocationActivity picker, String tap) {
        // Idles first, so the rows are bound before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.findViewById(R.id.recycler_view_results);
        List<String> rows = new ArrayList<>();
        View tapped = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The header row is a plain TextView. Place rows hold text_view_location.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.text_view_location);
            // Every row must be shown and laid out with a height, not just present in the tree.
            assertTrue(text.isShown() && text.getHeight() > 0);
            rows.add(text.getText().toString());
            if (text.getText().toString().equals(tap)) tapped = row;
        }
        // The tap comes after every row is read. With a null tap nothing matches, because
        // equals(null) is false, so the call only reads.
        if (tapped != null) tapped.performClick();
        return rows;
    }

    @Test
    public void locationPickerOffersEverywhereAndTheLastPlace() throws Exception {
        TabEventsActivity tab = openTab("Boston, MA", 100);
        SearchLocationActivity picker = openLocationPicker(tab);
        SearchEventView bar = picker.findViewById(R.id.search_view);
        assertTrue(bar.getEditText().isShown() && bar.getEditText().getHeight() > 0);
        screenshot(picker, "events-location");

        // Expected rows, in order: the results header, "Everywhere", then the stored last place.
        assertEquals(List.of(picker.getString(R.string.search_location_results), SearchFilters.everywhereLabel, "Boston, MA"),
                pickerRows(picker, SearchFilters.everywhereLabel));
        // Tapping a row finishes the picker, with the chosen text in EXTRA_LOCATION.
        assertTrue(picker.isFinishing());
        assertEquals(SearchFilters.everywhereLabel,
                shadowOf(picker).getResultIntent().getStringExtra(SearchLocationActivity.EXTRA_LOCATION));
    }

    @Test
    public void locationPermissionDeniedInThePickerIsNotAskedForAgainOnResume() throws Exception {
        SearchLocationActivity picker = openLocationPicker(openTab("Boston, MA", 100));
        // The picker asked for location permission when it opened.
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // the picker resumes as the permission dialog closes
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(picker);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(picker);
        // The same request object is still the last one, so resuming after a denial recorded no
        // new request.
        assertSame(asked, shadowOf(picker).getLastRequestedPermission());
    }

    @Test
    public void locationSearchFindsAPlaceByItsName() throws Exception {
        SearchLocationActivity picker = openLocationPicker(openTab("Boston, MA", 100));
        SearchEventView bar = picker.findViewById(R.id.search_view);
        // A name the server cannot resolve shows the no-result toast instead of any rows.
        bar.getEditText().setText("Atlantis");
        bar.submitSearch();
        Robolectrics.await(() -> picker.getString(R.string.no_location_search_result).equals(ShadowToast.getTextOfLatestToast()) ? true : null);

        bar.getEditText().setText("Austin, TX");
        bar.submitSearch();
        // Called with a null tap, so it only reads the rows until the found place appears. The
        // next call taps it.
        Robolectrics.await(() -> pickerRows(picker, null).contains("Austin, TX") ? true : null);
        pickerRows(picker, "Austin, TX");
        assertEquals("Austin, TX", shadowOf(picker).getResultIntent().getStringExtra(SearchLocationActivity.EXTRA_LOCATION));
    }

    /** The intent as another activity gets it: through a parcel, as the platform hands it on. */
    private static Intent parcelled(Intent intent) {
        // Writes the intent, rewinds the parcel to position 0, reads back a separate Intent, and
        // returns the parcel to the pool.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Extras are unparcelled lazily with this loader, which has to see the SearchFilters
        // class.
        copy.setExtrasClassLoader(SearchFilters.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    /** Opens the tab around Boston and taps the first event of the list. */
    private EventDetailActivity openDetail() throws Exception {
        TabEventsActivity tab = openTab("Boston, MA", 100);
        awaitNames(tab.resultsList, 1);
        // Clicking the first row starts the detail screen for that event.
        tab.resultsList.getChildAt(0).performClick();
        Intent detail = shadowOf(tab).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class, detail).setup().get();
        // The register button appears once the detail has loaded, so the caller gets a loaded
        // screen.
        Robolectrics.await(() -> activity.findViewById(R.id.btn_reg));
        return activity;
    }

    @Test
    public void eventDetailShowsTheEventAndItsPhotos() throws Exception {
        // Photo URLs point at the server's base URL.
        String photos = RunnerAndroidApplication.getBaseUrl() + "/static/photos/h-";
        server.events().putEvent(event("h", "Harbor Trail 10K", "Boston", 42.35, -71.05, 10).put("assetImages", new JSONArray()
                .put(new JSONObject().put("imageUrlAdr", photos + "1.jpg"))
                .put(new JSONObject().put("imageUrlAdr", photos + "2.jpg"))).toString());
        EventDetailActivity detail = openDetail();
        assertEquals("Harbor Trail 10K", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("A 5K race in Boston", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        ViewPager pager = Robolectrics.await(() -> detail.findViewById(R.id.pager_photos));
        // Two images give the label "1 of 2" and two dots.
        assertEquals("1 of 2", ((TextView) detail.findViewById(R.id.tv_photo_index)).getText().toString());
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.layout_pager_dots)).getChildCount());
        assertTrue(Robolectrics.await(() -> pager.findViewById(R.id.iv_photo)) instanceof NetworkLoadingImageLayout);
        screenshot(detail, "events-detail");
    }

    @Test
    public void eventDetailWithoutCoordinatesShowsTheEventWithoutAMap() throws Exception {
        // Coordinates are removed entirely, not just set to zero.
        JSONObject json = event("n", "Night Run", "Boston", 0, 0, 10);
        json.remove("latitude");
        json.remove("longitude");
        server.events().putEvent(json.toString());
        // The intent carries an Event with only an id and a name, so the rest of the detail has to
        // come from the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("event", (Serializable) new Event("n", "Night Run"));
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        Robolectrics.await(() -> detail.findViewById(R.id.btn_reg));
        assertEquals("A 5K race in Boston", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        // Without coordinates the map view is never added to the layout.
        assertNull(detail.findViewById(R.id.mapView));
    }

    @Test
    public void registerOpensTheRegistrationPage() throws Exception {
        putEvent("h", "Harbor Trail 10K", "Boston", 42.35, -71.05, 10);
        EventDetailActivity detail = openDetail();
        detail.findViewById(R.id.btn_reg).performClick();
        Intent register = shadowOf(detail).getNextStartedActivity();
        assertEquals(EventRegisterActivity.class.getName(), register.getComponent().getClassName());
        EventRegisterActivity page = Robolectric.buildActivity(EventRegisterActivity.class, register).setup().get();
        // The WebView loads the event's registration URL.
        assertEquals("https://register.example/h", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        screenshot(page, "events-register");
    }

    @Test
    public void favouriteMarkedOnTheDetailShowsInTheFavouritesList() throws Exception {
        putEvent("h", "Harbor Trail 10K", "Boston", 42.35, -71.05, 10);
        // Favourites are stored per account, so the test signs in first.
        Accounts.Account account = server.accounts().create("runner@example.com", "secret");
        Robolectrics.signIn(server, account);
        EventDetailActivity detail = openDetail();
        // the favourite toggle is the action bar's second right button
        View favourite = ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.actionBar)).getChildAt(1)).getChildAt(0);
        favourite.performClick();
        // Waits until the server has recorded this event's id among the account's favourites.
        Robolectrics.await(() -> server.events().favouritesOf(account).contains("h") ? true : null);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FavoriteEventsFragment favourites = new FavoriteEventsFragment();
        // commitNow creates the fragment at once, so its recyclerView exists before the wait.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, favourites).commitNow();
        // The favourites list, loaded from the server, shows the marked event.
        assertEquals(List.of("Harbor Trail 10K"), awaitNames(favourites.recyclerView, 1));
        screenshot(host, "events-favourites");
    }
}
