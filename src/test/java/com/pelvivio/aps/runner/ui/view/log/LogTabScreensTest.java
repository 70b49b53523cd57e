/*
 * Seeds two finished runs into week 0 of the default plan before each test, then drives the log
 * tab, the run details, the comments and high-fives list, the notes editor and the share options
 * through Robolectric. Each check reads both the rendered views and the stored sessions. Every
 * screen is opened through open, which records its controller so tearDown can take it down.
 * tearDown also stops the server that signIn starts. Server-backed tests call signIn or
 * signInAndUpload before opening any screen, so the runs already carry guids. Background work is
 * waited on with await, whose lambdas here answer null for "not yet" and a value once ready.
 */
package com.pelvivio.aps.runner.ui.view.log;

import static com.pelvivio.aps.runner.Robolectrics.await;
import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.activenetwork.android.provider.swipelayout.SwipeLayout;
import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData;
import com.pelvivio.aps.runner.model.sync.WorkoutUploader;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.community.CommentHighFiveListActivity;
import com.pelvivio.aps.runner.ui.view.log.details.LogDetailsActivity;
import com.pelvivio.aps.runner.ui.view.log.details.LogDetailsPagerAdapter;
import com.pelvivio.aps.runner.ui.widget.WidgetShare;
import com.pelvivio.aps.runner.ui.widget.log.RunnerChart;
import com.pelvivio.aps.runner.utils.ScreenUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.data.TrainingPlan;
import app.data.TrainingPlanRegistry;
import app.data.Workout;
import app.data.WorkoutUserData;
import app.runner.db.LocalDataCleaner;
import log.stats.DistanceChartFragment;
import standin.Accounts;
import standin.StandInServer;

/**
 * The log tab as the main screen opens it: the saved runs under their week, deleting a run from
 * the list, and the details screen the list opens for a run; signed in on the stand-in server,
 * deleting there too and the comments and high fives on a run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class LogTabScreensTest {

    /**
     * One minute in milliseconds (60 * 1000 = 60000); saveRun multiplies segment minutes by it, so
     * 20 minutes becomes 1,200,000 ms.
     */
    private static final int MINUTE = 60 * 1000;

    private Context context;
    /**
     * Controllers in the order open created them, kept so tearDown can take each through pause,
     * stop and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        context = app;
        // Metric units make the list and details show distances as "3.00 km" and "4.00" with unit
        // "km", which the assertions compare literally.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("settings_distance_unit", "metric").commit();
        // The 70 kg weight feeds the calorie figure of 175 that aRunOpensItsDetailsWithItsFigures
        // expects.
        RunnerAndroidApplication.getEnvironmentManager().getWeightStore().setWeight(70);
        app.getMeasureManager().finishFirstLaunch();
        // week 0 of the plan: A 3 km in 20 min, then B 4 km in 20 min (15 min jogging, 5 walking)
        Workout week0 = app.getDefaultTrainingPlan().getWeek(0);
        // Each saveRun takes the next open session, so run A becomes session 0 and run B session
        // 1; guidOfRun(1), findSessionById(1) and the index checks after deletions rely on this
        // order.
        saveRun(week0, 3.0, new int[][] {{2, 20}});
        saveRun(week0, 4.0, new int[][] {{2, 15}, {1, 5}});
        // Runs only after both sessions have been saved.
        week0.initialize(context);
    }

    @After
    public void tearDown() {
        // the screens' fragments leave the event bus, which outlives the test
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Only signIn sets server, so tests that never sign in leave it null and skip this.
        if (server != null) {
            server.stop();
        }
    }

    private StandInServer server;

    /** Starts the stand-in server and signs in with a new account of it as the app's sign-in does. */
    private Accounts.Account signIn() throws Exception {
        server = Robolectrics.startServer();
        Accounts.Account me = server.accounts().create("runner@example.org", "secret");
        Robolectrics.signIn(server, me);
        return me;
    }

    /**
     * Signs in and uploads the two runs as the cloud sync does (which gives each run its guid).
     */
    private Accounts.Account signInAndUpload() throws Exception {
        Accounts.Account me = signIn();
        TrainingPlan plan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
        for (int run = 0; run < 2; run++) {
            LocalDataCleaner.insertWorkoutCloudData(String.valueOf(me.id), plan.getUniqueId(), 0, run, WorkoutCloudData.Status.IDLE);
        }
        // the uploader keeps the application it was made under; each test has its own
        Field uploader = WorkoutUploader.class.getDeclaredField("instance");
        uploader.setAccessible(true);
        // Clearing the static field through reflection means the next getInstance cannot hand back
        // an uploader cached by an earlier test.
        uploader.set(null, null);
        // The upload runs on its own thread, and the await below keeps polling while that thread
        // is alive (the lambda answers null), so the server check only runs after startUpload has
        // returned.
        Thread upload = new Thread(() -> WorkoutUploader.getInstance().startUpload());
        upload.start();
        await(() -> upload.isAlive() ? null : true);
        assertEquals(2, server.workouts().runsOf(me).size());
        return me;
    }

    private String guidOfRun(int index) {
        // The guid is only filled once signInAndUpload has run; session ids 0 and 1 are runs A and
        // B.
        return RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeek(0).findSessionById(index).getStats().getGuid();
    }

    /** Saves a finished run as the run screen and the distance entry do. */
    private void saveRun(Workout week, double km, int[][] segments) {
        int index = week.getNextOpenSessionIndex(true);
        WorkoutUserData data = week.getSessionData(index);
        data.setStatus(3);
        int minutes = 0;
        for (int[] segment : segments) {
            // segment[0] is passed through unchanged and segment[1] is the length in minutes: for
            // B, {2, 15} adds 900,000 ms and {1, 5} adds 300,000 ms.
            data.addSegment(segment[0], segment[1] * MINUTE, -10000.0);
            minutes += segment[1];
        }
        // The minutes are summed over the segments: A has 20, B has 15 + 5 = 20, so both times are
        // 1,200,000 ms, which shows as 20’00’’.
        data.setExercisingTime(minutes * MINUTE);
        data.setElapsedTime(minutes * MINUTE);
        data.stampCompletion();
        data.setEnteredDistance(km);
        // Calories are computed last, once the segments, times and distance are in place.
        data.updateCalories();
        // A failed save stops the test here rather than leaving a run missing later.
        assertTrue(data.save(context));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs whatever the screens posted, so views are laid out before any assertion.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The log tab, started from the intent the main screen recorded for it. */
    private TabWorkoutLogActivity openLogTab() {
        RunnerAndroidMainActivity main = open(RunnerAndroidMainActivity.class, null);
        // The tab host only keeps an intent for the log tab, so that intent is read from the spec
        // tagged tabLog and started as an activity of its own.
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabLog")).getContentAsIntent();
        return open(TabWorkoutLogActivity.class, tab);
    }

    private static RecyclerView listOf(Activity activity) {
        return activity.findViewById(R.id.recycler_view_workout_logs);
    }

    /** The rows shown, as "day|runs" for a week and "distance|time" for a run. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the children the RecyclerView has laid out are counted, so rows scrolled out of
        // view never appear in the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView day = row.findViewById(R.id.tv_day);
            // A row holding tv_day is a week header, for example "DAY 1|2 runs"; any other row is
            // read as a run, for example "3.00 km|20’00’’".
            if (day != null) {
                rows.add(day.getText() + "|" + ((TextView) row.findViewById(R.id.tv_runs)).getText());
            } else {
                rows.add(text(row, R.id.tv_run_total_distance) + "|" + text(row, R.id.tv_run_total_time));
            }
        }
        return rows;
    }

    private static View runRow(RecyclerView list, String distance) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Week rows have no distance view, so the null check skips them; a run row matches on
            // its exact formatted distance, such as "4.00 km".
            if (row.findViewById(R.id.tv_run_total_distance) != null && distance.equals(text(row, R.id.tv_run_total_distance))) {
                return row;
            }
        }
        // The failure lists the rows as rows() renders them, so a wrong format shows in the
        // message.
        throw new AssertionError("no run row " + distance + " in " + rows(list));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theSavedRunsStandUnderTheirWeek() throws Exception {
        TabWorkoutLogActivity tab = openLogTab();
        screenshot(tab, "log-tab");
        RecyclerView list = listOf(tab);
        List<String> rows = rows(list);
        // The week header comes first, then A and B in the order they were saved; a week with no
        // runs still gets a header and reads "0 run".
        assertEquals("DAY 1|2 runs", rows.get(0));
        assertEquals("3.00 km|20’00’’", rows.get(1));
        assertEquals("4.00 km|20’00’’", rows.get(2));
        assertEquals("DAY 2|0 run", rows.get(3));
        // B is the best run of the log and wears the mark; A does not
        assertEquals(View.VISIBLE, runRow(list, "4.00 km").findViewById(R.id.iv_best).getVisibility());
        assertEquals(View.INVISIBLE, runRow(list, "3.00 km").findViewById(R.id.iv_best).getVisibility());
        // B, the week's last run, closes the week's card with a gap below; A lies flat
        assertEquals(ScreenUtils.dpToPx(10), ((RecyclerView.LayoutParams) runRow(list, "4.00 km").getLayoutParams()).bottomMargin);
        assertEquals(0, ((RecyclerView.LayoutParams) runRow(list, "3.00 km").getLayoutParams()).bottomMargin);
        // the statistics header totals the latest run of each plan week: B, 4 km in 20 minutes
        assertEquals("4.0", text(tab.findViewById(R.id.fragment_statistic), R.id.tv_total_distance));
        // 1,200,000 ms written as hours:minutes:seconds is 00:20:00, while the distance is shown
        // here with one decimal rather than the list's two.
        assertEquals("00:20:00", text(tab.findViewById(R.id.fragment_statistic), R.id.tv_total_time));

        // the distance page draws the plan's 5 km key
        ViewPager stats = tab.findViewById(R.id.fragment_statistic).findViewById(R.id.view_pager);
        // Page 1 of the statistics pager is shown without animation, and the looper is idled so
        // its fragment gets created and drawn.
        stats.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(tab, "log-tab-distance");
        Fragment logs = tab.getSupportFragmentManager().findFragmentById(R.id.fragment_logs);
        Fragment statistics = logs.getChildFragmentManager().findFragmentById(R.id.fragment_statistic);
        RunnerChart chart = null;
        // If no page is a DistanceChartFragment, chart stays null and the first field read below
        // fails.
        for (Fragment page : statistics.getChildFragmentManager().getFragments()) {
            if (page instanceof DistanceChartFragment) {
                chart = page.getView().findViewById(R.id.active_runner_chart);
            }
        }
        // The chart's goal and values are private, so they are read through field() and compared
        // within 1e-4.
        assertEquals(5.0f, (Float) field(chart, "goalValue"), 1e-4f);
        // day 1's bar is B's 4 km, entered by hand, drawn in a colour that stands out from the background
        assertEquals(4.0f, ((float[][]) field(chart, "weekValues"))[0][0], 1e-4f);
        int bars = ((Paint) field(chart, "barPaint")).getColor();
        View background = tab.findViewById(R.id.view_main_background);
        // The background view is drawn into a bitmap, and its centre pixel must differ from the
        // bar colour.
        Bitmap drawn = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(drawn));
        assertNotEquals(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2), bars);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void deletingARunFromTheListRemovesItLocally() throws Exception {
        TabWorkoutLogActivity tab = openLogTab();
        RecyclerView list = listOf(tab);
        View row = runRow(list, "3.00 km");
        SwipeLayout swipe = row.findViewById(R.id.swipe_layout);
        // Opening the swipe layout without animation reveals the remove action; the looper is
        // idled so it settles before the screenshot and the click.
        swipe.open(false);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(tab, "log-tab-swiped");
        row.findViewById(R.id.text_view_remove).performClick();

        // getLatestDialog returns the most recently shown dialog, which must be the removal
        // confirmation.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the file of run A is gone; B stays
        Workout week0 = TrainingPlanRegistry.getInstance().getPlan(context, 0).getWeek(0);
        assertEquals(1, week0.getCompletedSessionCount());
        // The one remaining session still has index 1, so deleting A does not renumber B.
        assertEquals(1, week0.getSession(0).getIndex());
        List<String> rows = rows(list);
        // One run reads "1 run", against "2 runs" before the deletion.
        assertEquals("DAY 1|1 run", rows.get(0));
        assertEquals("4.00 km|20’00’’", rows.get(1));
        assertEquals("DAY 2|0 run", rows.get(2));
    }

    @Test
    public void deletingARunSignedInRemovesItOnTheServerToo() throws Exception {
        Accounts.Account me = signInAndUpload();
        // B's guid is captured before anything is deleted, so the server's remaining run can be
        // checked to be B.
        String guidB = guidOfRun(1);
        TabWorkoutLogActivity tab = openLogTab();
        View row = runRow(listOf(tab), "3.00 km");
        ((SwipeLayout) row.findViewById(R.id.swipe_layout)).open(false);
        shadowOf(Looper.getMainLooper()).idle();
        row.findViewById(R.id.text_view_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // signed in and online, the list asks whether the run goes from the cloud too: yes
        AlertDialog cloud = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.log_delete_cloud_title), shadowOf(cloud).getTitle().toString());
        cloud.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // run A is gone from the files at once and from the server once it answers; B stays on both
        Workout week0 = TrainingPlanRegistry.getInstance().getPlan(context, 0).getWeek(0);
        assertEquals(1, week0.getCompletedSessionCount());
        // The server deletion is awaited rather than asserted at once, since the local files
        // change first.
        await(() -> server.workouts().runsOf(me).size() == 1 ? true : null);
        assertEquals(guidB, server.workouts().runsOf(me).get(0).get("guid"));
        assertEquals("DAY 1|1 run", rows(listOf(tab)).get(0));
    }

    @Test
    public void theDetailsShowTheCommentsAndHighFivesOnARun() throws Exception {
        signInAndUpload();
        String guidB = guidOfRun(1);
        Accounts.Account sam = server.accounts().create("sam@example.org", "secret");
        sam.profile.put("firstName", "Sam");
        sam.profile.put("lastName", "Jones");
        // The second account comments on and high-fives run B on the server before the details
        // screen opens, so the counts start at 1.
        server.workouts().comment(guidB, sam, "Nice pace!");
        server.workouts().highFive(guidB, sam);

        // the details fetch the run's totals into the local table and show them on B's page
        LogDetailsActivity details = openDetails("4.00 km");
        // The totals arrive asynchronously, so the comment count is polled until it reads "1"
        // before the like count is checked directly.
        await(() -> "1".equals(text(currentPage(details), R.id.tv_comment_number)) ? true : null);
        assertEquals("1", text(currentPage(details), R.id.tv_like_number));
        screenshot(details, "log-run-details-totals");

        // the comment count opens the comments, where the runner answers
        currentPage(details).findViewById(R.id.action_comment).performClick();
        // The click only records the started intent, so the comments screen is opened by hand from
        // that same intent.
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(CommentHighFiveListActivity.class.getName(), intent.getComponent().getClassName());
        CommentHighFiveListActivity comments = open(CommentHighFiveListActivity.class, intent);
        ListView list = comments.findViewById(R.id.listViewComment);
        await(() -> list.getChildCount() == 1 ? true : null);
        assertEquals("Nice pace!", text(list.getChildAt(0), R.id.textViewMassage));
        screenshot(comments, "log-run-comments");
        EditText answer = comments.findViewById(R.id.editTextComment);
        answer.setText("Thanks Sam");
        // Pressing Enter in the field sends the answer, and the list is then expected to grow to
        // two rows.
        answer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> list.getChildCount() == 2 ? true : null);
        // The server keeps comments in order as "name: text", with the signed-in account shown as
        // "runner".
        assertEquals(List.of("Sam Jones: Nice pace!", "runner: Thanks Sam"), server.workouts().commentsOn(guidB));
        assertEquals(3003, shadowOf(comments).getResultCode());

        // the high-five count opens the list of who gave one
        currentPage(details).findViewById(R.id.action_like).performClick();
        // The same activity class opens again, this time from the intent the like count started.
        CommentHighFiveListActivity highFives = open(CommentHighFiveListActivity.class, shadowOf(details).getNextStartedActivity());
        ListView fives = highFives.findViewById(R.id.listViewComment);
        await(() -> fives.getChildCount() == 1 ? true : null);
        screenshot(highFives, "log-run-high-fives");
        // contains rather than equals, since only the name is pinned and not the rest of the row
        // text.
        assertTrue(text(fives.getChildAt(0), R.id.textViewFriendName).contains("Sam Jones"));
    }

    @Test
    public void highFivesTheServerCannotGiveEndInAnErrorNotEndlessLoading() throws Exception {
        signIn();
        // as a details page opens it, for a run the server does not have (any more)
        Intent intent = new Intent(context, CommentHighFiveListActivity.class).putExtra("EXTRA_CATEGORY", 2)
                .putExtra("EXTRA_GUID", "deleted-run").putExtra("EXTRA_FROM", "journal").putExtra("EXTRA_EMPTY_LIST", false);
        open(CommentHighFiveListActivity.class, intent);
        // ProgressDialog is itself an AlertDialog, so the latest dialog is polled until it is
        // neither null nor a progress dialog, and await returns it.
        Dialog error = await(() -> ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestDialog());
        assertTrue(error.isShowing());
        // Every dialog ever shown is checked, not just the latest, so no progress dialog may still
        // be showing behind the error.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** The details screen, opened as the log list opens it for the run of the given distance. */
    private LogDetailsActivity openDetails(String distance) {
        TabWorkoutLogActivity tab = openLogTab();
        // A click on the row's root view starts the details screen; the intent is read back and
        // opened through open so it gets torn down later.
        runRow(listOf(tab), distance).findViewById(R.id.view_root).performClick();
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertEquals(LogDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return open(LogDetailsActivity.class, intent);
    }

    private static View currentPage(LogDetailsActivity details) {
        ViewPager pager = details.findViewById(R.id.view_pager);
        // fragmentAt on the custom adapter gives the fragment for the current item, and its view
        // is the page the assertions read.
        return ((LogDetailsPagerAdapter) pager.getAdapter()).fragmentAt(pager.getCurrentItem()).getView();
    }

    @Test
    public void aRunOpensItsDetailsWithItsFigures() throws Exception {
        LogDetailsActivity details = openDetails("4.00 km");
        screenshot(details, "log-run-details");

        ViewPager pager = details.findViewById(R.id.view_pager);
        // Two runs give two pages, A then B, and opening from B's row lands on item 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View page = currentPage(details);
        // B: 4 km in 20 minutes, 300 s a km; 70 kg: 15 min jogging at 8, 5 walking at 6 per kg and hour
        assertEquals("4.00", text(page, R.id.tv_total_distance));
        assertEquals("km", text(page, R.id.tv_total_distance_unit));
        assertEquals("20’00’’", text(page, R.id.tv_total_time));
        // 20 minutes over 4 km is 5 minutes per km, shown as 5’00’’.
        assertEquals("5’00’’", text(page, R.id.tv_avg_pace));
        // 70 kg × 8 × 15/60 h = 140, plus 70 kg × 6 × 5/60 h = 35, makes 175.
        assertEquals("175", text(page, R.id.tv_calories));
        // the longest and the fastest run of the log
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_best_result).getVisibility());
        // B beats A on both counts: 4 km against 3 km, and 5’00’’ per km against A's 20/3 ≈
        // 6’40’’.
        assertEquals(context.getString(R.string.log_best_pace_and_distance), text(page, R.id.tv_best_result));
        // Only non-emptiness is checked, so the date's format is not pinned.
        assertFalse(text(details.getWindow().getDecorView(), R.id.tv_workout_log_date).isEmpty());
    }

    @Test
    public void theDetailsMenuDeletesTheRunShown() throws Exception {
        LogDetailsActivity details = openDetails("4.00 km");
        details.findViewById(R.id.action_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(details, "log-run-details-more");
        details.findViewById(R.id.view_action_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // the delete answer stands on the dialog's negative button
        assertEquals(context.getString(R.string.log_details_dialog_delete_yes), confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button is clicked because it carries the delete answer.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // run B (session 1) is gone from the files; the screen stays open on run A
        Workout week0 = TrainingPlanRegistry.getInstance().getPlan(context, 0).getWeek(0);
        assertEquals(1, week0.getCompletedSessionCount());
        // The session left is index 0, run A, so the pager drops to one page showing A's 3.00.
        assertEquals(0, week0.getSession(0).getIndex());
        assertFalse(details.isFinishing());
        ViewPager pager = details.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("3.00", text(currentPage(details), R.id.tv_total_distance));
    }

    @Test
    public void theDetailsShareTheRunAsAnImage() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // A package is registered under the name that the share intent is later expected to
        // target.
        shadowOf(context.getPackageManager()).installPackage(facebook);
        LogDetailsActivity details = openDetails("4.00 km");
        details.findViewById(R.id.action_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        details.findViewById(R.id.view_action_share).performClick();
        WidgetShare share = details.findViewById(R.id.viewShare);
        assertEquals(View.VISIBLE, share.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(details, "log-run-details-share");

        // the first choice captures the bar over the run's page and hands the picture to the app
        // (MediaStore.insertImage under Robolectric needs the JVM flag --add-opens java.base/java.io=ALL-UNNAMED)
        share.getChildAt(0).performClick();
        Intent sent = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("image/*", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(View.GONE, share.getVisibility());
    }

    @Test
    public void theNotesEditorSavesTheRunsNotes() throws Exception {
        LogDetailsActivity details = openDetails("4.00 km");
        currentPage(details).findViewById(R.id.tv_notes).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(UpdateLogCommentActivity.class.getName(), intent.getComponent().getClassName());
        UpdateLogCommentActivity editor = open(UpdateLogCommentActivity.class, intent);
        screenshot(editor, "log-edit-notes");
        ((TextView) editor.findViewById(R.id.et_notes)).setText("  Windy day  ");
        editor.findViewById(R.id.action_log).performClick();
        // Saving finishes the editor right away with RESULT_OK.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The surrounding spaces of "  Windy day  " are trimmed before the notes come back.
        assertEquals("Windy day", result.getStringExtra("workout.run.notes"));

        // the notes are in run B's file, and the details page shows them once the editor returns
        Workout week0 = TrainingPlanRegistry.getInstance().getPlan(context, 0).getWeek(0);
        // The notes are already in B's file before the details screen receives the result.
        assertEquals("Windy day", week0.findSessionById(1).getStats().getComments());
        // The result is fed back to the details screen by hand, since no activity result is
        // delivered on its own here.
        shadowOf(details).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals("Windy day", text(currentPage(details), R.id.tv_notes));
    }

    @Test
    public void theShareOptionsReturnTheChosenOption() throws Exception {
        // as the notes editor starts it for a run shared with the public (option 0)
        Intent intent = new Intent(context, com.pelvivio.aps.runner.ui.view.share.ShareOptionActivity.class);
        // Option 0 is passed as the current choice, so its row starts ticked.
        intent.putExtra("EXTRA_OPTION_INDEX", 0);
        Activity options = open(com.pelvivio.aps.runner.ui.view.share.ShareOptionActivity.class, intent);
        screenshot(options, "log-share-options");
        android.view.ViewGroup rows = options.findViewById(R.id.linear_layout_options);
        assertEquals(3, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.image_view_tick).getVisibility());
        // Picking row 2 moves the tick, clearing it from row 0.
        rows.getChildAt(2).performClick();
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.image_view_tick).getVisibility());
        options.findViewById(R.id.text_view_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        // The default of -1 would show that the extra was missing; the chosen index 2 is expected.
        assertEquals(2, shadowOf(options).getResultIntent().getIntExtra("EXTRA_OPTION_INDEX", -1));
    }

}
