/*
 * Checks the workout log through the app's own classes under Robolectric. saveLog writes five
 * finished runs into two plan weeks and the free-run week, then reloads those weeks from their
 * files. Each test then reads the runs back through WorkoutHistoryPresenter, WorkoutLogAdapter,
 * WeekModel, LogPresenter or WorkoutRunPresenter. setUp stores the metric unit before every test,
 * so distances read in km unless a test switches the preference. Every expected figure below
 * derives from the runs saveLog writes, so changing one run there changes the sections, totals,
 * calories and marks asserted in all tests.
 */
package com.pelvivio.aps.runner.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.WeekSection;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.WorkoutSummary;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter.BestWorkoutRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.content.WorkoutRequestBuilder;
import app.data.TrainingPlanRegistry;
import app.data.Workout;
import app.data.WorkoutUserData;
import app.workoutlog.WorkoutLogAdapter;
import app.workoutlog.WeekModel;

/**
 * The workout log: runs saved as the run screen saves them, grouped by week into the log list,
 * the log totals, the best-run marks and the deletion of runs.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryPresenterTest {

    /**
     * Milliseconds in a minute; the helpers take times and segment lengths in minutes and scale
     * them, so 20 minutes becomes 1,200,000 ms.
     */
    private static final int MINUTE = 60 * 1000;

    private Context context;
    private RunnerAndroidApplication app;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app = RunnerAndroidApplication.getInstance();
        // commit() writes synchronously, so the presenters built later in the test already read
        // "metric" and report "12.0" in km.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("settings_distance_unit", "metric").commit();
    }

    /**
     * Saves a finished run into the next open session of the week, as the background service and
     * the distance entry do: status 3, times, completion stamp, segments, entered km, calories.
     */
    private void saveRun(Workout week, double km, int minutes, int[][] segments) {
        // The first session not yet finished is taken, so repeated calls on one week fill sessions
        // 0, 1, … in order: A lands in session 0 and B in session 1.
        int index = week.getNextOpenSessionIndex(true);
        WorkoutUserData data = week.getSessionData(index);
        // Status 3 marks the session finished; the sync tests expect the same value on restored
        // runs.
        data.setStatus(3);
        // Exercising and elapsed time are both the full duration, so pauses play no part in any
        // total or pace below.
        data.setExercisingTime(minutes * MINUTE);
        data.setElapsedTime(minutes * MINUTE);
        data.stampCompletion();
        for (int[] segment : segments) {
            // Each segment is {code, minutes}; its length is scaled to ms and every segment gets
            // the same third argument.
            data.addSegment(segment[0], segment[1] * MINUTE, -10000.0);
        }
        // The entered distance is what totals and pace use: B's 4 km in 20 min gives 300 s/km.
        data.setEnteredDistance(km);
        // Calories are worked out only after the segments are in, since they come from the segment
        // lengths; E, with no segments, gets 0.
        data.updateCalories();
        // A failed write shows up here rather than as a wrong count in a later assertion.
        assertTrue(data.save(context));
    }

    /**
     * Plan workout 0 (week 1 day 1): A 3 km in 20 min, then B 4 km in 20 min (fastest, 300 s/km);
     * plan workout 4 (week 2 day 2): C 2 km in 15 min; free runs: D 5 km in 30 min (longest), E 1 km in 10 min. The weeks are then
     * read back from their files. Weight 70 kg: jog segments (code 2) burn 8 per kg and hour, other
     * segments 6.
     */
    private void saveLog() {
        // The weight must be set before any run is saved; at 70 kg, B gives 70*(15/60)*8 +
        // 70*(5/60)*6 = 140 + 35 = 175.
        RunnerAndroidApplication.getEnvironmentManager().getWeightStore().setWeight(70);
        // Weeks 0 and 4 of the default plan are plan workouts 0 and 4 of the log list; the
        // free-run plan keeps every free run in its single week.
        Workout week0 = app.getDefaultTrainingPlan().getWeek(0);
        Workout week4 = app.getDefaultTrainingPlan().getWeek(4);
        Workout free = app.getFreeRunPlan().getWeek(0);
        saveRun(week0, 3.0, 20, new int[][] {{2, 20}});
        saveRun(week0, 4.0, 20, new int[][] {{2, 15}, {1, 5}});
        saveRun(week4, 2.0, 15, new int[][] {{1, 15}});
        saveRun(free, 5.0, 30, new int[][] {{2, 30}});
        saveRun(free, 1.0, 10, new int[][] {});
        // Initialising each week again reads it from its file, so the tests see what was saved
        // rather than the objects just written.
        week0.initialize(context);
        week4.initialize(context);
        free.initialize(context);
    }

    @Test
    public void runsAreGroupedByPlanWeekWithTheFreeRunsLast() {
        saveLog();
        WorkoutHistoryPresenter presenter = new WorkoutHistoryPresenter();
        presenter.loadWorkouts(context);
        List<WeekSection> sections = presenter.getSections();

        // 27 plan workouts, three to a display week, days 1..3; then the free runs
        assertEquals(28, sections.size());
        for (int i = 0; i < 27; i++) {
            // Week and day come from the plan index: index 4 gives 4/3+1 = 2 and 4%3+1 = 2, week 2
            // day 2, where C was saved.
            assertEquals("week of " + i, i / 3 + 1, sections.get(i).getWeekNumber());
            assertEquals("day of " + i, i % 3 + 1, sections.get(i).getDayOfCycle());
            assertFalse(sections.get(i).isFreeRun());
        }
        WeekSection week0 = sections.get(0);
        assertEquals(2, week0.getWorkoutCount());
        assertEquals(2, week0.getItems().size());
        // getSource().getIndex() is the session a run was saved into, so rows keep save order: A
        // (0) before B (1).
        assertEquals(0, week0.getItems().get(0).getSource().getIndex());
        assertEquals(1, week0.getItems().get(1).getSource().getIndex());
        assertEquals("20’00’’", week0.getItems().get(1).getDuration());
        assertEquals(1, week0.getItems().get(1).getWeekNumber());
        // B has the best pace: its row and its week are marked, A is not
        assertTrue(week0.getItems().get(1).isMatched());
        assertFalse(week0.getItems().get(0).isMatched());
        // A section is marked when one of its rows is; B's 300 s/km beats A's 20 min / 3 km = 400
        // s/km.
        assertTrue(week0.isMatched());
        assertEquals(1, sections.get(4).getItems().size());
        assertEquals(2, sections.get(4).getItems().get(0).getWeekNumber());
        assertEquals("15’00’’", sections.get(4).getItems().get(0).getDuration());
        // Workout 1 has no runs and still gets its section, with no rows under it.
        assertEquals(0, sections.get(1).getItems().size());

        WeekSection free = sections.get(27);
        assertTrue(free.isFreeRun());
        assertEquals(2, free.getWorkoutCount());
        assertTrue(free.getItems().get(0).isFreeRun());
        // D was saved first into the free week, so it is row 0 and E is row 1.
        assertEquals("30’00’’", free.getItems().get(0).getDuration());
        // D is the longest run
        assertTrue(free.getItems().get(0).isMatched());
        assertFalse(free.getItems().get(1).isMatched());

        // The list: a row per workout and one per run, 28 + 5 rows
        WorkoutLogAdapter adapter = new WorkoutLogAdapter(context, null, null);
        adapter.setItems(sections);
        // 33 is the 28 section rows plus one row each for A, B, C, D and E.
        assertEquals(33, adapter.getItemCount());
        // rows: 0 workout0, 1 A, 2 B, 3 workout1, 4 workout2, 5 workout3, 6 workout4, 7 C,
        // 8..29 workouts 5-26, 30 free runs, 31 D, 32 E
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(2));
        assertEquals(1, adapter.getItemViewType(3));
        assertEquals(2, adapter.getItemViewType(7));
        assertEquals(1, adapter.getItemViewType(30));
        assertEquals(2, adapter.getItemViewType(32));
        // one header per display week: plan workouts 0..2 under 1, 3..5 under 2, ... 24..26 under 9
        assertEquals(1L, adapter.getHeaderId(0));
        assertEquals(1L, adapter.getHeaderId(2));
        assertEquals(1L, adapter.getHeaderId(4));
        assertEquals(2L, adapter.getHeaderId(5));
        assertEquals(2L, adapter.getHeaderId(7));
        // Row 11 is workout 8, because rows 8..29 hold workouts 5..26; 8/3+1 gives header 3. Row
        // 29 is workout 26, which gives header 9.
        assertEquals(3L, adapter.getHeaderId(11));
        assertEquals(9L, adapter.getHeaderId(29));
        // Free-run rows share Long.MAX_VALUE, so their header comes after every plan week.
        assertEquals(Long.MAX_VALUE, adapter.getHeaderId(30));
        assertEquals(Long.MAX_VALUE, adapter.getHeaderId(32));

        // a collapsed week keeps only its own row
        WeekModel model = new WeekModel(sections);
        // expanded holds one flag per section; collapsing section 0 hides runs A and B, and 33 - 2
        // = 31.
        model.expanded[0] = false;
        assertEquals(31, model.getTotalCount());
        assertEquals(sections.get(1), model.getItem(1));
        // With A and B hidden, positions 0..4 are sections 0..4 and position 5 is section 4's
        // first child, run C: type 2, group 4, child 0.
        assertEquals(2, model.resolvePosition(5).type);
        assertEquals(4, model.resolvePosition(5).groupIndex);
        assertEquals(0, model.resolvePosition(5).childIndex);
    }

    @Test
    public void totalsTakeTheLatestRunOfEachPlanWeekAndEveryFreeRun() {
        saveLog();
        WorkoutHistoryPresenter presenter = new WorkoutHistoryPresenter();

        // B 4 + C 2 + D 5 + E 1 = 12 km; 20 + 15 + 30 + 10 = 75 min
        // calories: B 70*(15/60)*8 + 70*(5/60)*6 = 175, C 70*(15/60)*6 = 105, D 70*(30/60)*8 = 280,
        // E 0 (no segments)
        WorkoutSummary summary = presenter.buildSummary(context);
        assertEquals("12.0", summary.getDistance());
        assertEquals(context.getString(R.string.util_km), summary.getUnit());
        // 75 minutes formats as hours, minutes and seconds: 01:15:00.
        assertEquals("01:15:00", summary.getTime());
        assertEquals("560", summary.getCalories());
        // workouts 0 and 4 are done out of 27
        assertEquals(2, summary.getWorkoutCount());
        assertEquals(27, summary.getWeekCount());

        // the overview of the log tab shows the same figures
        LogPresenter.Summary overview = new LogPresenter().getSummary(context);
        assertEquals("12.0", overview.getTotalDistance());
        assertEquals("01:15:00", overview.getTotalTime());
        assertEquals(2, overview.getCompletedWorkouts());

        // in miles: 12 / 1.609344 = 7.46
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("settings_distance_unit", "imperial").commit();
        summary = presenter.buildSummary(context);
        assertEquals("7.5", summary.getDistance());
        assertEquals(context.getString(R.string.util_mi), summary.getUnit());
    }

    @Test
    public void anEmptyLogShowsZeroesAndNoCaloriesWithoutAWeight() {
        // No runs are saved here, so every total starts at zero; only the weight decides what the
        // calorie field shows.
        RunnerAndroidApplication.getEnvironmentManager().getWeightStore().resetWeight();
        WorkoutHistoryPresenter presenter = new WorkoutHistoryPresenter();
        WorkoutSummary summary = presenter.buildSummary(context);
        // An empty log shows the distance with two decimals, "0.00", unlike the one decimal of
        // "12.0".
        assertEquals("0.00", summary.getDistance());
        assertEquals("00:00:00", summary.getTime());
        assertEquals(0, summary.getWorkoutCount());
        // Without a stored weight the calorie field shows the placeholder string rather than a
        // number.
        assertEquals(context.getString(R.string.workout_default_value), summary.getCalories());

        RunnerAndroidApplication.getEnvironmentManager().getWeightStore().setWeight(70);
        // Once a weight is set, an empty log shows "0" calories.
        assertEquals("0", presenter.buildSummary(context).getCalories());

        // the list still has every plan workout and the (empty) free-run section last
        presenter.loadWorkouts(context);
        assertEquals(28, presenter.getSections().size());
        assertTrue(presenter.getSections().get(27).isFreeRun());
        assertEquals(0, presenter.getSections().get(27).getWorkoutCount());
    }

    @Test
    public void runDetailsMarkTheLongestAndTheFastestRun() {
        saveLog();
        // the log list works the marks out before the details open
        WorkoutRequestBuilder.getHighlights().computeHighlights();

        // By the assertions, the boolean picks the free-run plan and the last argument the
        // session, so (0, true, …, 0) opens D: 5 km in 30 minutes.
        WorkoutRunPresenter longest = new WorkoutRunPresenter(0, true, context, 0);
        assertEquals(BestWorkoutRun.BEST_DISTANCE, longest.getBestWorkoutRun());
        assertEquals("5.00", longest.getInfo().getDistance());
        assertEquals("30’00’’", longest.getInfo().getTime());

        // false with session 1 opens plan week 0's second run, B, the fastest at 4 km.
        WorkoutRunPresenter fastest = new WorkoutRunPresenter(0, false, context, 1);
        assertEquals(BestWorkoutRun.BEST_PACE, fastest.getBestWorkoutRun());
        assertEquals("4.00", fastest.getInfo().getDistance());

        // A and E hold neither record, so neither gets a mark.
        assertEquals(BestWorkoutRun.NOT, new WorkoutRunPresenter(0, false, context, 0).getBestWorkoutRun());
        assertEquals(BestWorkoutRun.NOT, new WorkoutRunPresenter(0, true, context, 1).getBestWorkoutRun());
        // -1 opens the latest finished run of the week
        assertEquals(1, new WorkoutRunPresenter(0, false, context, -1).getWorkout().getIndex());
    }

    @Test
    public void deletingARunRemovesItFromTheLogAndFromTheFiles() {
        saveLog();
        WorkoutHistoryPresenter presenter = new WorkoutHistoryPresenter();

        // run A (week 0, run 0) goes; B stays
        assertTrue(presenter.isWorkoutAvailableAt(context, 0, 0, false));
        assertFalse(presenter.isWorkoutAvailableAt(context, 0, 7, false));
        // all free runs go
        assertTrue(presenter.isWorkoutAvailable(context, 0, true));

        presenter.loadWorkouts(context);
        List<WeekSection> sections = presenter.getSections();
        // Only B remains in section 0, still carrying its session index 1.
        assertEquals(1, sections.get(0).getItems().size());
        assertEquals(1, sections.get(0).getItems().get(0).getSource().getIndex());
        assertEquals(1, sections.get(4).getItems().size());
        // The free-run section is kept even when it has no runs left.
        assertEquals(28, sections.size());
        assertEquals(0, sections.get(27).getWorkoutCount());

        // read back from the files
        Workout week0 = TrainingPlanRegistry.getInstance().getPlan(context, 0).getWeek(0);
        assertEquals(1, week0.getCompletedSessionCount());
        // After the deletion, B sits in the week's first slot yet keeps its own index 1 and its
        // 4.0 km.
        assertEquals(1, week0.getSession(0).getIndex());
        assertEquals(4.0, week0.getSessionData(0).getEnteredDistance(), 1e-9);
        Workout free = TrainingPlanRegistry.getInstance().getPlan(context, 1).getWeek(0);
        assertEquals(0, free.getCompletedSessionCount());

        // Only B's 4 km and C's 2 km remain: 6.0.
        assertEquals("6.0", presenter.buildSummary(context).getDistance());
    }
}
