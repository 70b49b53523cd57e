package com.pelvivio.aps.runner.ui.view.event;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.history.SearchHistoryStore;

import com.activenetwork.android.provider.SearchEventView;
import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.widget.TickMarkCoverSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The events tab as the main screen opens it, its search screen and its filter screen. The event
 * search feed is on a fixed host that is not reachable here, so every search fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTabTest {

    private static Intent eventsTabIntent() {
        RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        return shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabEvents")).getContentAsIntent();
    }

    @Test
    public void tabOpensWithSearchAndFilterAndShowsTheFailedSearch() throws Exception {
        TabEventsActivity tab = Robolectric.buildActivity(TabEventsActivity.class, eventsTabIntent()).setup().get();
        EventNoResultsView noResults = tab.findViewById(R.id.view_no_results_found);
        // the search cannot reach the feed: the failure is shown instead of results
        Robolectrics.await(() -> noResults.getVisibility() == View.VISIBLE ? true : null);
        assertEquals(tab.getString(R.string.service_error_message),
                ((TextView) noResults.findViewById(R.id.tv_cause)).getText().toString());
        screenshot(tab, "events-tab");

        // the action bar's two buttons open the search and the filter screens
        List<String> started = new ArrayList<>();
        for (View button : clickables(tab.findViewById(R.id.actionBar), new ArrayList<>())) {
            button.performClick();
            ShadowActivity.IntentForResult next = shadowOf(tab).getNextStartedActivityForResult();
            started.add(next.intent.getComponent().getClassName() + (next.requestCode >= 0 ? ":" + next.requestCode : ""));
        }
        assertTrue(started.toString(), started.contains(EventSearchActivity.class.getName()));
        assertTrue(started.toString(), started.contains(FilterActivity.class.getName() + ":10"));
    }

    @Test
    public void keywordTypedInSearchIsKeptAndShownAgain() throws Exception {
        EventSearchActivity search = Robolectric.buildActivity(EventSearchActivity.class,
                new Intent(RunnerAndroidApplication.getInstance(), EventSearchActivity.class)).setup().get();
        SearchEventView bar = search.findViewById(R.id.search_view);
        bar.getEditText().setText("trail 10k");
        bar.submitSearch();
        assertArrayEquals(new String[]{"trail 10k"}, SearchHistoryStore.getHistory(search));
        Robolectrics.await(() -> search.noResultsView.getVisibility() == View.VISIBLE ? true : null);
        screenshot(search, "events-search");

        EventSearchActivity again = Robolectric.buildActivity(EventSearchActivity.class,
                new Intent(RunnerAndroidApplication.getInstance(), EventSearchActivity.class)).setup().get();
        RecyclerView list = again.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_history);
            if (text != null) shown.add(text.getText().toString());
        }
        assertEquals(List.of("trail 10k"), shown);
        screenshot(again, "events-search-history");
    }

    @Test
    public void filterChosenComesBackToTheTab() throws Exception {
        TabEventsActivity tab = Robolectric.buildActivity(TabEventsActivity.class, eventsTabIntent()).setup().get();
        tab.openFilter();
        ShadowActivity.IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request.intent).setup().get();
        // 25 miles is the second radius option, 30 days the third date option
        ((TickMarkCoverSeekBar) filter.findViewById(R.id.seek_bar_where)).setProgress(1);
        ((TickMarkCoverSeekBar) filter.findViewById(R.id.seek_bar_when)).setProgress(2);
        ((RadioGroup) filter.findViewById(R.id.radio_group_sort_by)).check(R.id.radio_button_date);
        assertEquals("Within 25 miles", ((TextView) filter.findViewById(R.id.text_view_where)).getText().toString());
        assertEquals("Within 30 days", ((TextView) filter.findViewById(R.id.text_view_when)).getText().toString());
        screenshot(filter, "events-filter");
        filter.findViewById(R.id.text_view_done).performClick();
        assertTrue(filter.isFinishing());

        ShadowActivity shadowFilter = shadowOf(filter);
        shadowOf(tab).receiveResult(request.intent, shadowFilter.getResultCode(), shadowFilter.getResultIntent());
        assertEquals(25, tab.filters.getDistanceRadius());
        assertEquals(30, tab.filters.getDateWithinDays());
        assertEquals(SearchFilters.SortBy.DATE, tab.filters.getSortBy());
    }

    private static List<View> clickables(View view, List<View> found) {
        if (view.getVisibility() == View.VISIBLE && view.hasOnClickListeners()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickables(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

}
