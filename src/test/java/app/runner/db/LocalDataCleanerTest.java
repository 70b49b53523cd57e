/*
 * Tests LocalDataCleaner's static helpers against the app's shared RunnerDatabaseHelper, whose
 * tables are rebuilt before each test. Comment totals are read back through CommentTotalsLoader on
 * the test thread, unread notifications through the count helper, and sync state through
 * loadWorkoutCloudData over runs saved through the app's training plans. The last test also checks
 * that each delete helper clears only the tables it covers.
 */
package app.runner.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.Workout;
import app.data.WorkoutUserData;

/**
 * The local tables behind the log: comment and high-five totals per run, unread high-five
 * notifications and the sync state of each run.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataCleanerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the helper is kept for the process, so its tables outlive a test
        RunnerDatabaseHelper helper = RunnerDatabaseHelper.getInstance();
        helper.recreateTables(helper.getWritableDatabase());
    }

    /** guid -> {high fives, comments}, as the run details read them. */
    private Map<String, int[]> readTotals() {
        // loadInBackground is called directly, so the query given here runs synchronously on the
        // test thread.
        CommentTotalsLoader loader = new CommentTotalsLoader(context, "select * from high_five_comment_total");
        Map<String, int[]> totals = new HashMap<>();
        // Rows are keyed by guid, so a second row for the same run would overwrite the first in
        // the map.
        try (Cursor cursor = loader.loadInBackground()) {
            while (cursor.moveToNext()) {
                totals.put(cursor.getString(cursor.getColumnIndexOrThrow("guid")), new int[] {
                        cursor.getInt(cursor.getColumnIndexOrThrow("high_five_total")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("comment_total"))});
            }
        }
        return totals;
    }

    @Test
    public void commentTotalsAreStoredPerRunAndReplacedByNewerOnes() {
        // The second total for run-1 replaces the first rather than adding to it: 5 and 4, not 8
        // and 6.
        assertTrue(LocalDataCleaner.addPostHighFiveComment("run-1", 3, 2));
        assertTrue(LocalDataCleaner.addPostHighFiveComment("run-2", 1, 0));
        assertTrue(LocalDataCleaner.addPostHighFiveComment("run-1", 5, 4));
        // An empty guid is refused and stores nothing, so only two runs remain.
        assertFalse(LocalDataCleaner.addPostHighFiveComment("", 9, 9));

        Map<String, int[]> totals = readTotals();
        assertEquals(2, totals.size());
        assertEquals(5, totals.get("run-1")[0]);
        assertEquals(4, totals.get("run-1")[1]);
        assertEquals(1, totals.get("run-2")[0]);
        assertEquals(0, totals.get("run-2")[1]);

        // a query that fails gives no cursor instead of an exception
        assertNull(new CommentTotalsLoader(context, "select * from no_such_table").loadInBackground());
    }

    @Test
    public void highFiveNotificationsCountPerOwnerUntilRemoved() {
        // The same owner can be added twice, and both entries count.
        assertTrue(LocalDataCleaner.addHighFiveCommentNotification("7"));
        assertTrue(LocalDataCleaner.addHighFiveCommentNotification("7"));
        assertTrue(LocalDataCleaner.addHighFiveCommentNotification("8"));
        // A null owner is refused.
        assertFalse(LocalDataCleaner.addHighFiveCommentNotification(null));

        assertEquals(2, LocalDataCleaner.countUnreadHighFiveNotifications("7"));
        assertEquals(1, LocalDataCleaner.countUnreadHighFiveNotifications("8"));

        // Removing clears every notification of that owner and leaves other owners' counts alone.
        assertTrue(LocalDataCleaner.removeHighFiveCommentNotifications("7"));
        assertEquals(0, LocalDataCleaner.countUnreadHighFiveNotifications("7"));
        assertEquals(1, LocalDataCleaner.countUnreadHighFiveNotifications("8"));
        // nothing left to remove
        assertFalse(LocalDataCleaner.removeHighFiveCommentNotifications("7"));
    }

    private void saveRun(Workout week, double km) {
        // Takes the next open session of the week, so two calls on one week fill runs 0 and 1.
        int index = week.getNextOpenSessionIndex(true);
        WorkoutUserData data = week.getSessionData(index);
        data.setStatus(3);
        data.setExercisingTime(20 * 60 * 1000);
        data.stampCompletion();
        data.setEnteredDistance(km);
        // The save must succeed, or the run would be missing from the sync list read later.
        assertTrue(data.save(context));
    }

    /**
     * Matches on plan unique id, week and run number, and fails the test instead of returning
     * null.
     */
    private WorkoutCloudData find(List<WorkoutCloudData> list, int plan, int week, int iteration) {
        for (WorkoutCloudData data : list) {
            if (data.getTrainingPlanIndex() == plan && data.getWorkoutIndex() == week && data.getIteration() == iteration) {
                return data;
            }
        }
        throw new AssertionError("no entry for plan " + plan + " week " + week + " run " + iteration);
    }

    @Test
    public void syncStateIsKeptPerUserRunAndClearedOnDelete() {
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        Workout week2 = app.getDefaultTrainingPlan().getWeek(2);
        saveRun(week2, 3.0);
        saveRun(week2, 3.5);
        saveRun(app.getFreeRunPlan().getWeek(0), 5.0);
        // plan unique ids: c25k 0, freerun 100
        assertTrue(LocalDataCleaner.insertWorkoutCloudData("u1", 0, 2, 1, Status.SYNCHRONIZED));
        assertTrue(LocalDataCleaner.insertWorkoutCloudData("u1", 100, 0, 0, Status.FAILED));
        assertTrue(LocalDataCleaner.addPostHighFiveComment("run-1", 3, 2));

        // Three runs were saved: plan 0 week 2 runs 0 and 1, and plan 100 week 0 run 0; the run
        // with no stored state comes back IDLE.
        List<WorkoutCloudData> list = LocalDataCleaner.loadWorkoutCloudData(context, "u1");
        // every finished run, stored or not, sorted by plan, week and run
        assertEquals(3, list.size());
        assertEquals(Status.IDLE, find(list, 0, 2, 0).getStatus());
        assertEquals(Status.SYNCHRONIZED, find(list, 0, 2, 1).getStatus());
        assertEquals(Status.FAILED, find(list, 100, 0, 0).getStatus());
        // The sort puts plan 0's two runs first, run 0 before run 1, and plan 100 last.
        assertEquals(0, list.get(0).getIteration());
        assertEquals(1, list.get(1).getIteration());
        assertEquals(100, list.get(2).getTrainingPlanIndex());

        // another user's log does not see u1's state
        for (WorkoutCloudData data : LocalDataCleaner.loadWorkoutCloudData(context, "u2")) {
            assertEquals(Status.IDLE, data.getStatus());
        }

        // After deleteWorkouts, every entry still listed for u1 is back to IDLE.
        assertTrue(LocalDataCleaner.deleteWorkouts("u1"));
        for (WorkoutCloudData data : LocalDataCleaner.loadWorkoutCloudData(context, "u1")) {
            assertEquals(Status.IDLE, data.getStatus());
        }

        // deleteAll clears the sync state but keeps the comment totals
        assertTrue(LocalDataCleaner.insertWorkoutCloudData("u1", 0, 2, 0, Status.SYNCHRONIZED));
        assertTrue(LocalDataCleaner.deleteAll());
        // The plan 0 week 2 run 0 state set just before deleteAll is IDLE again, while the one
        // comment total for run-1 is kept.
        assertEquals(Status.IDLE, find(LocalDataCleaner.loadWorkoutCloudData(context, "u1"), 0, 2, 0).getStatus());
        assertEquals(1, readTotals().size());
    }
}
