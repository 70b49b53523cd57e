/*
 * Robolectric tests that load the c25k plan through TrainingPlanRegistry and check it against
 * hand-computed numbers. setUp fetches the application context before each test. Progress is
 * written either through WorkoutUserData.save or as raw JSON files in writeSession, and a second
 * loadPlan call then reads it back. The tests rely on starting without session files, since counts
 * such as completed sessions come from those files.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.utils.ListCycleFinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The plan of res/xml/training_plan_c25k.xml as the run and the workout tab use it: step timing,
 * the repeated-interval summary of a week, and the user's progress kept in session files.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingPlanTest {

    /**
     * Milliseconds in a day, used for completion times a given number of days ago.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Context context;

    @Before
    public void setUp() {
        // Its private files directory holds the session files the tests write.
        context = RuntimeEnvironment.getApplication();
    }

    private TrainingPlan loadPlan() {
        // Called again after saving, to check that progress is read back from the files.
        return TrainingPlanRegistry.getInstance().getPlanById(context, "c25k");
    }

    @Test
    public void stepsFollowEachOtherAndAreFoundByElapsedSeconds() {
        TrainingPlan plan = loadPlan();

        // 9 weeks of 3 days, in order; GoalCompleteActivity reads week and day from the name
        assertEquals(27, plan.getWeekCount());
        // the run service takes getStepAtTime(t).getLevel() as the index it hands back to getStep
        for (int w = 0; w < plan.getWeekCount(); w++) {
            Workout week = plan.getWeek(w);
            assertEquals(w, week.getWeekNumber());
            // Week w is day w % 3 + 1 of week w / 3 + 1; for example, w = 9 gives "Week 4 Day 1".
            assertEquals("Week " + (w / 3 + 1) + " Day " + (w % 3 + 1), week.getName());
            // Each step must start where the previous one ended, beginning at 0, and the last end
            // must equal the week's total duration.
            int end = 0;
            for (int i = 0; i < week.getStepCount(); i++) {
                SampleRange step = week.getStep(i);
                assertEquals("week " + w + " step " + i, i, step.getLevel());
                assertEquals("week " + w + " step " + i, end, step.getStart());
                end = step.getEnd();
            }
            assertEquals("week " + w, end, week.getTotalDuration());
        }
        // week 4 day 1 (workout 9): 300 + 180 + 90 + 300 + 150 + 180 + 90 + 300 + 300;
        // week 6 day 1 (15): 300 + 300 + 180 + 480 + 180 + 300 + 300; week 9 day 3 (26): 300 + 1800 + 300
        assertEquals(1890, plan.getWeek(9).getTotalDuration());
        assertEquals(2040, plan.getWeek(15).getTotalDuration());
        assertEquals(2400, plan.getWeek(26).getTotalDuration());

        // week 1 day 1: warm-up [0,300), jog k at 300 + (k-1)*150 for 60 s, walk k 60 s later for 90 s,
        // cool-down [1500,1800)
        Workout week1 = plan.getWeek(0);
        // 299 is the last second of the warm-up and 300 already belongs to the first jog, so step
        // ends are exclusive.
        SampleRange warmup = week1.getStepAtTime(299);
        assertEquals("Warm-up walk", warmup.getLabel());
        assertEquals(0, warmup.getGroup());
        SampleRange firstJog = week1.getStepAtTime(300);
        assertEquals("Jog", firstJog.getLabel());
        assertEquals(1, firstJog.getLevel());
        assertEquals(2, firstJog.getGroup());
        assertEquals(60, firstJog.getLength());
        // 449 falls in walk 1, which runs from 360 to 450. Jog k is level 2k - 1 and walk k is
        // level 2k.
        assertEquals(2, week1.getStepAtTime(449).getLevel());
        SampleRange lastWalk = week1.getStepAtTime(1499);
        assertEquals(16, lastWalk.getLevel());
        // Walk 8 starts at 300 + 7 * 150 + 60 = 1410.
        assertEquals(1410, lastWalk.getStart());
        SampleRange cooldown = week1.getStepAtTime(1500);
        assertEquals("Cool-down walk", cooldown.getLabel());
        assertEquals(17, cooldown.getLevel());
        assertEquals(4, cooldown.getGroup());
        // 1800 is the end of the cool-down and -1 is before the warm-up; both give null, as does
        // step 18 when the steps are 0 to 17.
        assertNull(week1.getStepAtTime(1800));
        assertNull(week1.getStepAtTime(-1));
        assertNull(week1.getStep(18));

        assertEquals(12, plan.getSchedule(context).getCount());
    }

    @Test
    public void weekSummaryFindsTheRepeatedIntervals() {
        TrainingPlan plan = loadPlan();

        // week 1 day 1: eight times (jog 60 s, walk 90 s) between warm-up and cool-down
        ListCycleFinder.CycleResult<SampleRange> week1 = plan.getWeek(0).getStepChartData();
        // The period is the repeat count and the prefix holds one repeated unit. The warm-up and
        // cool-down outside the cycle are found in the index map under 0 and 1.
        assertEquals(8, week1.getPeriod());
        List<SampleRange> unit = week1.getPrefix();
        assertEquals(2, unit.size());
        assertEquals("Jog", unit.get(0).getLabel());
        assertEquals(60, unit.get(0).getLength());
        assertEquals("Walk", unit.get(1).getLabel());
        assertEquals(90, unit.get(1).getLength());
        assertEquals("Warm-up walk", week1.getIndexMap().get(0).getLabel());
        assertEquals("Cool-down walk", week1.getIndexMap().get(1).getLabel());

        // week 3 day 1 (workout 6): twice (jog 90, walk 90, jog 180, walk 180)
        ListCycleFinder.CycleResult<SampleRange> week3 = plan.getWeek(6).getStepChartData();
        assertEquals(2, week3.getPeriod());
        assertEquals(4, week3.getPrefix().size());
        assertEquals(180, week3.getPrefix().get(3).getLength());

        // week 5 day 1 (workout 12): jog 300, walk 180, jog 300, walk 180, jog 300 does not repeat
        // whole, so all five are listed once
        ListCycleFinder.CycleResult<SampleRange> week5 = plan.getWeek(12).getStepChartData();
        // A period of 0 means no repeat was found, and the prefix then holds every interval.
        assertEquals(0, week5.getPeriod());
        assertEquals(5, week5.getPrefix().size());
        assertEquals(180, week5.getPrefix().get(1).getLength());
    }

    @Test
    public void sessionProgressIsSavedAndCountedAfterReload() {
        TrainingPlan plan = loadPlan();
        Workout week1 = plan.getWeek(0);
        assertEquals(0, week1.getNextOpenSessionIndex(false));

        WorkoutUserData first = week1.getSessionData(0);
        // Status 3 is completed, the same value WorkoutLoader filters on.
        first.setStatus(3);
        // The two group-2 segments add up into one entry, checked after the reload as 120000 ms.
        first.addSegment(2, 60000, -10000.0);
        first.addSegment(2, 60000, -10000.0);
        first.addSegment(1, 90000, 250.0);
        // save reports success with true; the later saves are not checked.
        assertEquals(true, first.save(context));
        // every session is complete, so a new one is opened after index 0
        assertEquals(1, week1.getNextOpenSessionIndex(true));
        // Once session 1 is completed too, the next open index moves on to 2.
        week1.getSessionData(1).setStatus(3);
        week1.getSessionData(1).save(context);
        assertEquals(2, week1.getNextOpenSessionIndex(true));
        week1.getSessionData(2).setStatus(2); // aborted
        week1.getSessionData(2).save(context);
        Workout week2 = plan.getWeek(1);
        week2.getSessionData(0).setStatus(3);
        week2.getSessionData(0).save(context);

        TrainingPlan reloaded = loadPlan();
        Workout again = reloaded.getWeek(0);
        // Three sessions come back because sessions 0, 1 and 2 of week 1 were saved.
        assertEquals(3, again.getSessions().size());
        assertEquals(2, again.getSession(2).getIndex());
        assertEquals(2, again.getSessionData(2).getStatus());
        assertEquals(2, again.getCompletedSessionCount());
        // Session 2 was aborted, so the last completed session is index 1.
        assertEquals(1, again.getLastCompletedSessionNumber());
        // the aborted session is the one to run next
        assertEquals(2, again.getNextOpenSessionIndex(false));
        // Workouts 0 and 1 each hold a completed session, so two count as completed, while workout
        // 2 has none.
        assertEquals(2, reloaded.getCompletedWeekCount());
        assertEquals(0, reloaded.getWeek(2).getCompletedSessionCount());

        SegmentData jog = again.getSessionData(0).getSegments().get(2);
        assertEquals(120000.0, jog.getTime(), 0);
        assertEquals(-1000.0, jog.getDistance(), 0);
        assertEquals(250.0, again.getSessionData(0).getSegments().get(1).getDistance(), 0);
    }

    @Test
    public void removingASessionForgetsTheCachedNextOpenSession() {
        Workout week1 = loadPlan().getWeek(0);
        week1.getSessionData(0).setStatus(3);
        week1.getSessionData(0).save(context);
        assertEquals(1, week1.getNextOpenSessionIndex(true));
        // Removal must drop the index cached by the earlier call, so the next look-up returns to
        // 0.
        week1.removeSession(context, 0);
        assertEquals(0, week1.getNextOpenSessionIndex(false));
    }

    @Test
    public void routePointsSavedWhenTheBufferFillsAreLoaded() {
        // The track of week 1's first session; no session data is saved beforehand.
        RouteData track = loadPlan().getWeek(0).getSession(0).getTrack();
        // the buffer holds 128 points, so the 129th saves them to the route file
        for (int i = 0; i < 129; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52 + i * 0.0001);
            fix.setLongitude(13);
            fix.setSpeed(3);
            // Only the first 128 fixes reach the file; the 129th stays in the buffer, which is why
            // 128 points are loaded and not 129.
            track.addLocation(context, fix, 2, 35, 0);
        }
        assertEquals(128, track.loadPoints(context, 35, 0).size());
    }

    @Test
    public void weeksSinceLastWorkoutCountsOnlyCompletedSessions() throws Exception {
        long now = System.currentTimeMillis();
        // Files 002 and 003 are completed 20 and 13 days ago and 004 is aborted a day ago, so the
        // latest completed time is 13 days back.
        writeSession("workout_002_c25k.json", 3, now - 20 * DAY);
        writeSession("workout_003_c25k.json", 3, now - 13 * DAY);
        writeSession("workout_004_c25k.json", 2, now - DAY); // aborted

        TrainingPlan plan = loadPlan();
        assertEquals(now - 13 * DAY, plan.getLastWorkoutTime());
        // 13 days are one whole week
        assertEquals(1, plan.getWeeksSinceLastWorkout());
        // Two of the files hold completed sessions, giving a completed count of 2.
        assertEquals(2, plan.getCompletedWeekCount());
    }

    @Test
    public void paceAndDistanceComeFromTheEnteredDistance() {
        WorkoutSession session = loadPlan().getWeek(0).getSession(0);
        session.getStats().setEnteredDistance(5.0); // km
        // 30 minutes in milliseconds, 1800 s, on which the pace below is based.
        session.getStats().setExercisingTime(30 * 60 * 1000);

        // Unit 1 returns the kilometres as entered. Unit 2 divides 5000 m by 1609.344 m per mile,
        // giving about 3.10686 miles.
        assertEquals(5.0, session.getDistanceInUnit(context, 1, false, 0, 0), 1e-9);
        assertEquals(5000 / 1609.344, session.getDistanceInUnit(context, 2, false, 0, 0), 1e-9);
        // 1800 s over 5 km: 360 s per km, 1800 * 1.609344 / 5 = 579.36384 s per mile
        assertEquals(360.0, session.getPaceInUnit(context, 1, false), 1e-9);
        assertEquals(579.36384, session.getPaceInUnit(context, 2, false), 1e-9);
    }

    @Test
    public void caloriesWeighIntervalTimeMoreThanWalkingTime() {
        // Sets the weight before the calories are computed, so the result is based on 70 kg.
        RunnerAndroidApplication.getEnvironmentManager().getWeightStore().setWeight(70.0);
        WorkoutUserData data = loadPlan().getWeek(0).getSessionData(0);
        data.addSegment(0, 300000, -10000.0); // warm-up walk, 5 min
        data.addSegment(2, 60000, -10000.0);  // jog
        data.addSegment(1, 90000, -10000.0);  // walk
        data.addSegment(2, 60000, -10000.0);  // jog
        // The warm-up and walk add 300 + 90 = 390 s of walking time, and the two jogs 120 s of
        // interval time.
        data.updateCalories();

        // 70 kg * (6 * 390 s + 8 * 120 s) / 3600 s = 70 * 0.916666 = 64.17
        assertEquals(64, data.getCalories());
    }

    private void writeSession(String name, int status, long completion) throws Exception {
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        // Writes only the status and completion time, the two fields the plan uses to count
        // completed sessions and find the last workout time.
        out.write(("{\"Status\":" + status + ",\"DateOfCompletion\":" + completion + "}").getBytes());
        out.close();
    }
}
