package app.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.model.location.CurrentLocationHelper;
import com.pelvivio.aps.runner.model.sync.CloudRestoreManager;
import com.pelvivio.aps.runner.model.sync.WorkoutUploader;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.community.CommunityFragment;
import com.pelvivio.aps.runner.ui.view.community.TabBuddiesActivity;
import com.pelvivio.aps.runner.ui.view.education.EducationManager;
import com.pelvivio.aps.runner.ui.view.event.EventDetailActivity;
import com.pelvivio.aps.runner.ui.view.workout.WorkoutPopupBaseActivity;
import com.pelvivio.as3client.domain.Event;
import com.pelvivio.runner.dataset.badge.Badge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.data.Workout;
import app.data.WorkoutUserData;
import app.runner.db.RunnerDatabaseHelper;
import app.ui.dialog.RateUsDialog;
import standin.Accounts;
import standin.StandInServer;

/**
 * The steps after a workout as PostWorkoutPresenterImpl decides them, one per advance(): the
 * check of the plan workout, the badges the log earned, the congratulations, then the tips it
 * flags for the main screen, whose queue shows them in its order.
 */
@RunWith(RobolectricTestRunner.class)
public class PostWorkoutPresenterImplTest {

    /** Records the steps the presenter shows. */
    private static final class Steps implements PostWorkoutView {
        /**
         * Holds one entry per view call, in call order. The tests compare it as a whole, and the
         * presenter loop in the event test stops on its "close" entry.
         */
        final List<String> shown = new ArrayList<>();

        @Override public void showCongratulations() { shown.add("congratulations"); }
        @Override public void close() { shown.add("close"); }
        /**
         * Records the badge's id rather than a fixed word, so a test can tell which badge was
         * shown as well as that one was.
         */
        @Override public void showBadge(Badge b) { shown.add(b.getId()); }
        @Override public void showNoPlan() { shown.add("no plan"); }
    }

    private static RunnerAndroidApplication app() {
        return RunnerAndroidApplication.getInstance();
    }

    /**
     * Marks the next open session of the given week as finished, with 30 minutes of exercise, a
     * completion stamp and the entered distance in kilometres. It then saves the session so
     * screens and services that read storage later see it.
     */
    private static void complete(Workout workout, double km) {
        WorkoutUserData data = workout.getSessionData(workout.getNextOpenSessionIndex(true));
        data.setStatus(3);
        data.setExercisingTime(30 * 60 * 1000);
        data.stampCompletion();
        data.setEnteredDistance(km);
        data.save(app());
    }

    /**
     * Returns the same live list on every call, so results build up across calls. In the last test
     * the first call returns ["no plan"] and the second returns ["no plan", "close"].
     */
    private static List<String> advance(PostWorkoutPresenterImpl presenter, Steps steps, int times) {
        for (int i = 0; i < times; i++) {
            presenter.advance();
        }
        return steps.shown;
    }

    /** Opens the main screen's community tab, which shows no tip, and pulls its feed to refresh. */
    private static CommunityFragment pullFeed() throws Exception {
        // Builds a fresh main screen and starts the community tab from the intent its tab host
        // recorded, the same intent the host would launch.
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        Intent communityTab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabCommunity")).getContentAsIntent();
        TabBuddiesActivity tab = Robolectric.buildActivity(TabBuddiesActivity.class, communityTab).setup().get();
        CommunityFragment host = (CommunityFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        // Lets delayed main-thread work up to a second ahead run, so any tip queued on opening
        // would already be in the container when the next assertion checks it is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Shows that opening the tab alone adds no tip, so the tips the callers find come from the
        // refresh.
        assertEquals(0, ((ViewGroup) tab.findViewById(R.id.dialog_education)).getChildCount());
        // the feed's pull to refresh calls its listener
        SwipeRefreshLayout feed = host.getView().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads it and
        // calls onRefresh directly instead of simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feed)).onRefresh();
        // Gives the refresh and the tips it queues a second of main-thread time before callers
        // look at the container.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return host;
    }

    @Test
    public void afterTheSummaryEachEarnedBadgeThenTheCongratulationsThenTheRunIsSyncedAndTheMainScreenShowsItsFlaggedTipsInOrder()
            throws Exception {
        StandInServer server = Robolectrics.startServer();
        Accounts.Account mia = Robolectrics.account(server, "Mia", "Miles");
        Robolectrics.signIn(server, mia);
        // Clears the rated flag, so the rate tip asserted further down is still due.
        RateUsDialog.setRated(app(), false);
        // week 3 (index 2) day 1, 5 km: the 3-mile badge
        complete(app().getDefaultTrainingPlan().getWeek(2), 5.0);
        // the popups its summary opens (WorkoutPopupBaseActivity.start), each closed in turn
        WorkoutPopupBaseActivity popups = Robolectric.buildActivity(WorkoutPopupBaseActivity.class,
                new Intent(app(), WorkoutPopupBaseActivity.class).putExtra("EXTRA_WORKOUT_INDEX", 2)).setup().get();
        // Collects each popup's short class name, with the badge id in brackets when the intent
        // carries one.
        List<String> shown = new ArrayList<>();
        // Answers each screen started for a result with RESULT_OK, which lets the chain start the
        // next one. The loop ends when the base activity finishes or starts nothing more.
        for (ShadowActivity.IntentForResult next; !popups.isFinishing()
                && (next = shadowOf(popups).getNextStartedActivityForResult()) != null; ) {
            // An intent without a component is still answered so the chain can go on, but it is
            // not recorded.
            if (next.intent.getComponent() != null) { // not a permission request
                Badge badge = next.intent.getParcelableExtra("EXTRA_BADGE");
                // The regex drops everything up to the last dot, so
                // ".ui.view.GoalCompleteActivity" becomes "GoalCompleteActivity".
                shown.add(next.intent.getComponent().getShortClassName().replaceAll(".*\\.", "")
                        + (badge != null ? "[" + badge.getId() + "]" : ""));
            }
            shadowOf(popups).receiveResult(next.intent, Activity.RESULT_OK, null);
        }
        assertEquals(Arrays.asList("GoalCompleteActivity", "BadgeCongratulationActivity[badge-distance-3-miles]",
                "WorkoutCompleteActivity"), shown);

        // the chain started the sync, which sends the run up (the sync's singletons as in a new process)
        for (Class<?> type : new Class<?>[]{RunnerDatabaseHelper.class, CloudRestoreManager.class, WorkoutUploader.class}) {
            // Static fields take null as the target object. Setting each "instance" to null makes
            // the sync service build these singletons anew when it is created.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Robolectric records startService calls without running them. The service is created once
        // here, and each recorded start aimed at it is passed to onStartCommand by hand.
        WorkoutSyncService sync = Robolectric.buildService(WorkoutSyncService.class).create().get();
        // The lambda drains every recorded start, handles only those for WorkoutSyncService, and
        // yields null until the server holds a run for the account.
        Map<String, String> run = Robolectrics.await(() -> {
            for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
                if (started.getComponent() != null
                        && WorkoutSyncService.class.getName().equals(started.getComponent().getClassName())) {
                    sync.onStartCommand(started, 0, 1);
                }
            }
            return server.workouts().runsOf(mia).isEmpty() ? null : server.workouts().runsOf(mia).get(0);
        });
        // The 5.0 km entered in complete() arrives as "5000.0", so the uploaded distance is in
        // metres.
        assertEquals("5000.0", run.get("distance"));

        // an event detail flags the community tip too; the main screen's queue, walked by its community
        // tab, shows it before the rate tip when the feed is pulled to refresh
        EducationManager.markCompleted(RunnerAndroidMainActivity.class.getName(), "RemindCommunityDialog");
        CommunityFragment host = pullFeed();
        ViewGroup tips = host.getActivity().findViewById(R.id.dialog_education);
        // Only one tip is shown at a time: the community tip's "got it" button is present and the
        // rate tip's button is not.
        assertNotNull(tips.findViewById(R.id.got_it));        // the community tip
        assertNull(tips.findViewById(R.id.rate_now));
        tips.findViewById(R.id.got_it).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(tips.findViewById(R.id.rate_now));      // then the rate tip
        // Dismissing the last queued tip empties the container, and the fragment's key then
        // reports no popup showing.
        tips.findViewById(R.id.no_thanks).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, tips.getChildCount());
        assertEquals(false, EducationManager.isPopupShowing(host.getKey()));

        // flagged again, back on the community tip closes it and the queue steps on to the rate tip alone
        EducationManager.markCompleted(RunnerAndroidMainActivity.class.getName(), "RemindCommunityDialog");
        // Both tips are flagged this time, so after the community tip the queue has exactly the
        // rate tip left.
        EducationManager.markCompleted(RunnerAndroidMainActivity.class.getName(), "RateUsDialog");
        host = pullFeed();
        tips = host.getActivity().findViewById(R.id.dialog_education);
        assertNotNull(tips.findViewById(R.id.got_it));
        // True means the tip consumed the back press. The screen stays and the queue moves on, so
        // a popup is still showing afterwards.
        assertTrue(host.handleBackPressed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(tips.findViewById(R.id.rate_now));
        assertTrue(EducationManager.isPopupShowing(host.getKey()));
        server.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterTheNinthWorkoutThePulledFeedShowsTheEventTipWithAnEventNearTheRunnersPlaceWhoseSignUpOpensIt()
            throws Exception {
        StandInServer server = Robolectrics.startServer();
        // an open event in the tip's window (six to eighteen weeks ahead) near the place the app found
        Calendar day = Calendar.getInstance();
        // Sixty days is about 8.6 weeks ahead, inside the six-to-eighteen-week window.
        day.add(Calendar.DAY_OF_MONTH, 60);
        // The event carries an open registration status and coordinates for the same city as the
        // cached place name, so the tip can pick it.
        server.events().putEvent(new JSONObject().put("assetId", "a").put("eventName", "Bluebonnet 5K")
                .put("eventDate", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(day.getTime()))
                .put("city", "Austin").put("state", "TX").put("latitude", "30.27").put("longitude", "-97.74")
                .put("eventRegStatus", "reg-open").put("eventRegistrationURL", "https://register.example/a").toString());
        // The tip's address line is compared with this cached place name further down.
        CurrentLocationHelper.cacheLocationName("Austin, TX");
        Steps steps = new Steps();
        PostWorkoutPresenterImpl presenter = new PostWorkoutPresenterImpl(app(), 9, true);
        presenter.attachView(steps);
        // Advances until the presenter closes, whatever steps come first; only the tip it leaves
        // for the main screen is checked.
        while (!steps.shown.contains("close")) {
            presenter.advance();
        }

        CommunityFragment host = pullFeed();
        ViewGroup tips = host.getActivity().findViewById(R.id.dialog_education);
        // The event list arrives from the server asynchronously, so the test waits for a TextView
        // showing the event's name inside the tip container.
        TextView name = Robolectrics.await(() -> Robolectrics.shownWith(tips, TextView.class, "Bluebonnet 5K"));
        assertEquals(R.id.event_name, name.getId());
        assertEquals("Austin, TX", ((TextView) tips.findViewById(R.id.event_address)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectrics.screenshot(host.getActivity(), "tip-sign-up-event");
        // Finds the sign-up control by its localized label. The test then expects the click to
        // start EventDetailActivity carrying the chosen Event.
        Robolectrics.shownWith(tips, View.class, host.getString(R.string.event_register_now)).performClick();
        Intent details = shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Bluebonnet 5K", ((Event) details.getSerializableExtra("event")).getEventName());
        server.stop();
    }

    @Test
    public void aPlanWorkoutWithoutACompletedSessionStopsAtNoPlanThenGoesOnToClose() {
        Steps steps = new Steps();
        // week 8 (index 7) has no completed session, and nobody is signed in: no badges
        PostWorkoutPresenterImpl presenter = new PostWorkoutPresenterImpl(app(), 7, false);
        presenter.attachView(steps);

        // Each call advances one step. With no completed session the first step is the no-plan
        // message, and since no badge applies the next step is close.
        assertEquals(Collections.singletonList("no plan"), advance(presenter, steps, 1));
        assertEquals(Arrays.asList("no plan", "close"), advance(presenter, steps, 1));
    }
}
