/*
 * Tests which page LogTabFactory returns for each tab position, and the figures on the pace page's
 * chart. Runs are saved into the default training plan's workouts through WorkoutUserData. The
 * pace page is then attached to a FragmentActivity, and its chart's private weekValues array is
 * read by reflection. Later changes reach the page through ReloadRequestedEvent or through a
 * deletion made by WorkoutHistoryPresenter.
 */
package log.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.ReloadRequestedEvent;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter;
import com.pelvivio.aps.runner.ui.widget.log.RunnerChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.data.Workout;
import app.data.WorkoutUserData;

/**
 * The statistics pages of the log tab: which page stands at which tab, and the pace chart's
 * figures, which follow the log when runs are added or deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTabFactoryTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Metric units make the paces come out per km. commit writes the setting synchronously, so
        // it is in place before any page reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("settings_distance_unit", "metric").commit();
    }

    private void saveRun(Workout week, double km, int minutes) {
        // Uses the workout's next open session, so every call adds a new run instead of
        // overwriting the previous one.
        int index = week.getNextOpenSessionIndex(true);
        WorkoutUserData data = week.getSessionData(index);
        data.setStatus(3);
        // Minutes are converted to milliseconds: 20 minutes gives 1,200,000.
        data.setExercisingTime(minutes * 60 * 1000);
        data.stampCompletion();
        data.setEnteredDistance(km);
        // The save must succeed; otherwise the chart checks below would be testing an empty log.
        assertTrue(data.save(activity));
    }

    private float[][] chartValues(LogTabFactory page) throws Exception {
        RunnerChart chart = page.getView().findViewById(R.id.active_runner_chart);
        // weekValues is private and the test has no other way to read it, so reflection reads it.
        // Rows are weeks and columns are days.
        Field field = RunnerChart.class.getDeclaredField("weekValues");
        field.setAccessible(true);
        return (float[][]) field.get(chart);
    }

    @Test
    public void tabsAreOverviewDistanceAndPace() {
        assertTrue(LogTabFactory.create(0) instanceof OverviewFragment);
        assertTrue(LogTabFactory.create(1) instanceof DistanceChartFragment);
        assertTrue(LogTabFactory.create(2) instanceof PaceChartFragment);
        // Any position past 2 gives null.
        assertNull(LogTabFactory.create(3));
    }

    @Test
    public void paceChartShowsTheLatestRunOfEachWeekAndFollowsTheLog() throws Exception {
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        // getWeek takes a workout index from 0 to 26, not a week number.
        Workout week0 = app.getDefaultTrainingPlan().getWeek(0);
        Workout week4 = app.getDefaultTrainingPlan().getWeek(4);
        saveRun(week0, 3.0, 20);   // 400 s/km
        saveRun(week0, 4.0, 20);   // 300 s/km, the latest of workout 0 (week 1 day 1)
        saveRun(week4, 2.0, 15);   // 450 s/km, workout 4 (week 2 day 2)

        LogTabFactory page = LogTabFactory.create(2);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        // 27 workouts, a row of three days per week, in minutes per km
        float[][] values = chartValues(page);
        assertEquals(9, values.length);
        // 300 s/km is 5.0 min/km. The later run of workout 0 replaces the earlier 400 s/km one.
        assertEquals(5.0f, values[0][0], 1e-4f);
        // Workout 4 sits at row 1, column 1, because 4 = 1 × 3 + 1. 450 s/km divided by 60 gives
        // 7.5 min/km.
        assertEquals(7.5f, values[1][1], 1e-4f);
        // Workouts with no saved run show 0.
        assertEquals(0f, values[0][1], 0f);
        assertEquals(0f, values[8][2], 0f);

        // a reload request (sent when a run is changed on the details page) redraws the page
        saveRun(app.getDefaultTrainingPlan().getWeek(26), 1.0, 9);   // 540 s/km, week 9 day 3
        ReloadRequestedEvent.post();
        // Workout 26 sits at row 8, column 2, because 26 = 8 × 3 + 2. 540 s/km divided by 60 gives
        // 9.0 min/km.
        assertEquals(9.0f, chartValues(page)[8][2], 1e-4f);

        // deleting workout 0's latest run brings back the one before it
        assertTrue(new WorkoutHistoryPresenter().isWorkoutAvailableAt(activity, 0, 1, false));
        // After the deletion the 400 s/km run is the latest again, about 6.667 min/km.
        assertEquals(400f / 60f, chartValues(page)[0][0], 1e-4f);
    }
}
