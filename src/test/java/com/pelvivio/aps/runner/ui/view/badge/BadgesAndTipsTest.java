/*
 * Exercises badges and workout tips against the app's real BadgeManager and a StandInServer shared
 * by every test in the class, so each test signs in with its own email or a fixed id of its own.
 * Runs are logged straight into the plan data as finished sessions. Popup chains are then driven
 * by taking their recorded intents, building each next screen from them, and feeding results back
 * by hand. Server state is read either through BadgeService and Initializer or through direct HTTP
 * calls that carry the session cookie. Waits on asynchronous syncs and posts go through
 * Robolectrics.await, which polls until its supplier returns something other than null.
 */
package com.pelvivio.aps.runner.ui.view.badge;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.presenter.community.BadgePopupPresenter;
import com.pelvivio.aps.runner.ui.view.community.CommunityPopupBaseActivity;
import com.pelvivio.aps.runner.ui.view.education.EducationManager;
import com.pelvivio.aps.runner.ui.view.share.CommunityPostActivity;
import com.pelvivio.aps.runner.ui.view.share.ShareOptionActivity;
import com.pelvivio.aps.runner.ui.view.workout.WorkoutCompleteActivity;
import com.pelvivio.aps.runner.ui.view.workout.WorkoutPopupBaseActivity;
import com.pelvivio.aps.runner.ui.view.workout.WorkoutSummaryActivity;
import com.pelvivio.aps.runner.ui.widget.badge.BadgeGroupView;
import com.pelvivio.runner.dataset.badge.AnnualBadge;
import com.pelvivio.runner.dataset.badge.Badge;
import com.pelvivio.runner.dataset.badge.BadgeManager;
import com.pelvivio.runner.dataset.badge.BadgePackage;
import com.pelvivio.runner.dataset.badge.WeeklyBadge;
import com.pelvivio.runner.dataset.badge.WorkoutBadgeElements;
import com.pelvivio.runner.pojo.ServerBadge;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.data.Workout;
import app.data.WorkoutUserData;
import app.events.BadgeEarnView;
import app.events.BadgePresenter;
import app.remote.BadgeService;
import badges.Initializer;
import session.SessionManager;
import standin.Accounts;
import standin.StandInServer;

/**
 * Badges and tips as a runner meets them, on the stand-in server: runs that take the log past a
 * distance earn that badge, the popup chain after the run shows it (its share goes to Facebook),
 * a sync after the run saves it to the server, the badge list (opened as the settings tab and the
 * user summary open it) counts it and its sync brings the server's badges in, its share is posted to the feed with
 * the share option chosen, and the first workout's summary walks its tip queue. Each screen a
 * test opens is drawn to target/screens/badges-*.png or tips-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgesAndTipsTest {

    /**
     * The Robolectric application is cast to the app's own class to reach its training plans.
     */
    private static RunnerAndroidApplication app() {
        return (RunnerAndroidApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Shared by all tests, so accounts persist between tests; every test signs in with a different
     * email or fixed id to keep their badges and posts apart.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Robolectrics.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Signs in with an account of the stand-in server; gives the account's id. */
    private static long signInOnServer(String email) throws Exception {
        // Every account gets the same password; only its email differs from one test to the next.
        Accounts.Account account = server.accounts().create(email, "secret");
        // Signs the app in with a token the server issued for this account, so the app's later
        // calls reach the server as this user.
        Robolectrics.signIn(account.id, "Ann", "Runner", server.accounts().newToken(account));
        return account.id;
    }

    /** Logs a finished free run as the run service does, with the distance entered in km. */
    private static void logFreeRun(double km) {
        // Week 0 of the free-run plan holds the free runs; the next open session there is the one
        // filled in.
        Workout freeRuns = app().getFreeRunPlan().getWeek(0);
        WorkoutUserData data = freeRuns.getSessionData(freeRuns.getNextOpenSessionIndex(true));
        // Sets the session status and 40 minutes of exercise time (40 × 60 × 1000 = 2,400,000 ms).
        data.setStatus(3);
        data.setExercisingTime(40 * 60 * 1000);
        // The completion is stamped before the distance is set, and the distance is given in km.
        data.stampCompletion();
        data.setEnteredDistance(km);
        // save must report success, or the run would not count toward any badge.
        assertTrue(data.save(app()));
    }

    /** Posts JSON to the stand-in server as the signed-in user; gives the answer. */
    private static String callServer(String path, String json) throws Exception {
        // Opens a connection to the server's PORT on the local machine.
        HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.PORT + path).openConnection();
        // Enabling output turns the call into a POST with the JSON as its body.
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/json");
        // Sends the app's current session cookie, so the server handles the call as the signed-in
        // user.
        call.setRequestProperty("Cookie", SessionManager.getInstance().getSession().getCookie());
        call.getOutputStream().write(json.getBytes("UTF-8"));
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, call.getResponseCode());
        return new String(call.getInputStream().readAllBytes(), "UTF-8");
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Takes the activity's next recorded start and checks its class; the failure message names the
     * class that was expected.
     */
    private static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The run summary's "log workout": the popup chain for the free run just logged. */
    private static WorkoutPopupBaseActivity openPopupsAfterFreeRun(Activity summary) {
        // start only records the intent on the summary; the chain screen is then built from that
        // intent.
        WorkoutPopupBaseActivity.start(summary, 0, true);
        return launch(WorkoutPopupBaseActivity.class, nextStarted(summary, WorkoutPopupBaseActivity.class));
    }

    @Test
    public void runsThatTogetherPassThreeMilesEarnTheBadgeShownAfterTheRunInTheBadgeListAndOnTheServer() throws Exception {
        signInOnServer("ann@example.org");
        // A bare Activity is used only for the intents started from it.
        Activity summary = Robolectric.buildActivity(Activity.class).setup().get();
        // 3 km is 1.86 miles: no badge yet, the chain goes straight to the workout popup
        logFreeRun(3.0);
        WorkoutPopupBaseActivity first = openPopupsAfterFreeRun(summary);
        // The chain's first start for a result is the workout popup, with no badge screen before
        // it.
        assertEquals(WorkoutCompleteActivity.class.getName(),
                shadowOf(first).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // another 3 km: 6 km in all is 3.73 miles, past 3 miles and short of 5.5
        logFreeRun(3.0);
        WorkoutPopupBaseActivity popups = openPopupsAfterFreeRun(summary);
        // A chain with a new badge starts its congratulation screen for a result before the
        // workout popup.
        ShadowActivity.IntentForResult badgeRequest = shadowOf(popups).getNextStartedActivityForResult();
        assertEquals(BadgeCongratulationActivity.class.getName(), badgeRequest.intent.getComponent().getClassName());
        // The earned badge travels to the congratulation screen as a parcelable extra.
        Badge earned = badgeRequest.intent.getParcelableExtra("EXTRA_BADGE");
        assertEquals("badge-distance-3-miles", earned.getId());

        BadgeCongratulationActivity congratulation = launch(BadgeCongratulationActivity.class, badgeRequest.intent);
        screenshot(congratulation, "badges-congratulation");
        assertEquals("3 Miles", text(congratulation, R.id.text_view_badge_name));
        assertEquals("You\u2019ve now run 3 miles in total.", text(congratulation, R.id.text_view_badge_description));
        // its share to Facebook hands a picture of the badge to the Facebook app
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing a package with the Facebook app's name makes that share target count as
        // present on the device.
        shadowOf(congratulation.getPackageManager()).installPackage(facebook);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Fixes the next insert id at 1, so the picture's content URI ends in "1", and registers
        // that URI so the bytes written to it are captured here.
        shadowOf(congratulation.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(congratulation.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), picture);
        congratulation.findViewById(R.id.text_view_share).performClick();
        ((LinearLayout) congratulation.findViewById(R.id.share_items)).getChildAt(0).performClick();
        Intent send = shadowOf(congratulation).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        // The send intent points EXTRA_STREAM at the inserted image's URI.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The badge picture was actually written to that URI.
        assertTrue(picture.size() > 0);
        congratulation.findViewById(R.id.image_view_close).performClick();
        assertTrue(congratulation.isFinishing());
        // back in the chain: no other badge, so the workout popup follows
        shadowOf(popups).receiveResult(badgeRequest.intent, Activity.RESULT_CANCELED, null);
        assertEquals(WorkoutCompleteActivity.class.getName(),
                shadowOf(popups).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the badge the run earned is synced: the server holds it before any badge list is opened
        List<ServerBadge> saved = Robolectrics.await(() -> {
            List<ServerBadge> onServer = new BadgeService().getAllBadges().blockingFirst();
            return onServer.isEmpty() ? null : onServer;
        });
        assertEquals(1, saved.size());
        assertEquals("badge-distance-3-miles", saved.get(0).getId());
        assertNotNull(saved.get(0).getEarnedDate());

        // the settings tab opens the badge list of the signed-in user
        UserBadgesActivity.start(summary, null);
        UserBadgesActivity list = launch(UserBadgesActivity.class, nextStarted(summary, UserBadgesActivity.class));
        // The earned count fills in asynchronously, so the test waits for "1" before drawing the
        // list.
        Robolectrics.await(() -> "1".equals(text(list, R.id.text_view_badge_count_earned)) ? true : null);
        screenshot(list, "badges-list");
        // The total of 25 counts every badge, earned or not.
        assertEquals("/25", text(list, R.id.text_view_badge_count_total));
        LinearLayout groups = list.findViewById(R.id.layout_badge_groups);
        // The list shows five groups, and the distance group comes first.
        assertEquals(5, groups.getChildCount());
        BadgeGroupView distance = (BadgeGroupView) groups.getChildAt(0);
        assertEquals("Distance", ((TextView) distance.getChildAt(0)).getText().toString());
        LinearLayout firstRow = (LinearLayout) distance.getChildAt(1);
        // An earned badge is drawn at full alpha and an unearned one at 0.3, which is how these
        // checks tell them apart.
        assertEquals(1f, firstRow.getChildAt(0).getAlpha(), 0f);     // 3 miles: earned
        assertEquals(0.3f, firstRow.getChildAt(1).getAlpha(), 0f);   // 5.5 miles: not yet
        // Waits for the list's badge sync to end before checking the stored badges.
        Robolectrics.await(() -> BadgeManager.getInstance().isSyncing() ? null : true);

        // the same run looked at again earns nothing new: no second popup for the stored badge
        assertTrue(BadgeManager.getInstance().getPackageBadges().isEmpty());
    }

    @Test
    public void aBadgeSavedFromAnotherPhoneComesIntoTheBadgeListWithItsDate() throws Exception {
        signInOnServer("bea@example.org");
        // the other phone's sync saved the 5.5-mile badge; this phone has no runs
        callServer("/rest/fitness/saveUserBadges", "{\"badges\":[{\"id\":\"badge-distance-5.5-miles\","
                + "\"type\":\"badge-distance\",\"group\":\"Distance\",\"earnedDate\":\"2019-03-15T10:00:00.000Z\"}]}");

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        UserBadgesActivity.start(settings, null);
        UserBadgesActivity list = launch(UserBadgesActivity.class, nextStarted(settings, UserBadgesActivity.class));
        Robolectrics.await(() -> "1".equals(text(list, R.id.text_view_badge_count_earned)) ? true : null);
        LinearLayout firstRow = (LinearLayout) ((BadgeGroupView) ((LinearLayout) list.findViewById(
                R.id.layout_badge_groups)).getChildAt(0)).getChildAt(1);
        assertEquals(0.3f, firstRow.getChildAt(0).getAlpha(), 0f);   // 3 miles: not earned
        assertEquals(1f, firstRow.getChildAt(1).getAlpha(), 0f);     // 5.5 miles: from the server
        // A UTC calendar makes the year and day match the UTC timestamp that was sent.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Reads the date from the package built from the stored badges, which the list's sync
        // filled from the server.
        date.setTime(earnDate(BadgeManager.getInstance().buildPackage(), "badge-distance-5.5-miles"));
        assertEquals(2019, date.get(Calendar.YEAR));
        assertEquals(15, date.get(Calendar.DAY_OF_MONTH));

        // a badge not earned tells how it is earned
        firstRow.getChildAt(0).performClick();
        ShowBadgeActivity unearned = launch(ShowBadgeActivity.class, nextStarted(list, ShowBadgeActivity.class));
        assertEquals("Earned by those who ran 3 miles in total.", text(unearned, R.id.tv_badge_message));
        assertEquals("Not earned yet", text(unearned, R.id.tv_badge_earn_date));
    }

    @Test
    public void anEarnedBadgeOpensFromTheListAndItsShareIsPostedToTheFeedWithTheChosenAudience() throws Exception {
        long me = signInOnServer("cy@example.org");
        // 5 km ÷ 1.609 ≈ 3.11 miles, past 3 and short of 5.5.
        logFreeRun(5.0);
        // what the run's popup chain takes (and stores): the 3-mile badge
        assertEquals(1, BadgeManager.getInstance().getPackageBadges().size());
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        UserBadgesActivity.start(settings, null);
        UserBadgesActivity list = launch(UserBadgesActivity.class, nextStarted(settings, UserBadgesActivity.class));
        Robolectrics.await(() -> "1".equals(text(list, R.id.text_view_badge_count_earned)) ? true : null);

        // tapping the 3-mile badge opens it
        BadgeGroupView distance = (BadgeGroupView) ((LinearLayout) list.findViewById(R.id.layout_badge_groups)).getChildAt(0);
        ((LinearLayout) distance.getChildAt(1)).getChildAt(0).performClick();
        ShowBadgeActivity badge = launch(ShowBadgeActivity.class, nextStarted(list, ShowBadgeActivity.class));
        screenshot(badge, "badges-show");
        assertEquals("3 Miles", text(badge, R.id.tv_badge_name));
        // The badge was stored moments ago, so its earned date is today, formatted month/day/year
        // in the US locale.
        assertEquals("Earned on " + new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()),
                text(badge, R.id.tv_badge_earn_date));
        // the signed-in user's own earned badge can be shared, to the community
        assertEquals(View.VISIBLE, badge.findViewById(R.id.text_view_share).getVisibility());
        badge.findViewById(R.id.text_view_share).performClick();
        // The second share item is the community one.
        TextView community = (TextView) ((LinearLayout) badge.findViewById(R.id.share_items)).getChildAt(1);
        assertEquals("Community", community.getText().toString());
        community.performClick();

        CommunityPostActivity post = launch(CommunityPostActivity.class, nextStarted(badge, CommunityPostActivity.class));
        assertEquals("I earned a new badge!", text(post, R.id.edit_text_message));
        // The post screen holds a picture of the badge taken from the badge screen.
        assertNotNull(post.getBitmap());
        // A new post starts with the Public audience.
        assertEquals("Public", text(post, R.id.text_view_share_option));
        // the badge screen is back as it was once the picture is taken
        assertEquals("You\u2019ve now run 3 miles in total.", text(badge, R.id.tv_badge_message));

        // "share with" opens the share options; the one picked comes back to the post
        post.findViewById(R.id.layout_share_with).performClick();
        // Share with starts the options screen for a result.
        ShadowActivity.IntentForResult optionsRequest = shadowOf(post).getNextStartedActivityForResult();
        ShareOptionActivity options = launch(ShareOptionActivity.class, optionsRequest.intent);
        LinearLayout rows = options.findViewById(R.id.linear_layout_options);
        // Three options are listed, and the third one (index 2) is picked.
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(2).performClick();
        screenshot(options, "badges-share-options");
        options.findViewById(R.id.text_view_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        // The chosen index comes back as EXTRA_OPTION_INDEX; the -1 default would show a missing
        // extra.
        assertEquals(2, shadowOf(options).getResultIntent().getIntExtra("EXTRA_OPTION_INDEX", -1));
        // Hands the options result back to the post, since Robolectric does not deliver results on
        // its own.
        shadowOf(post).receiveResult(optionsRequest.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        // Index 2 shows in the post as Friends.
        assertEquals("Friends", text(post, R.id.text_view_share_option));
        screenshot(post, "badges-community-post");

        // posting sends the picture and message to the feed, then the screen closes
        post.findViewById(R.id.text_view_right).performClick();
        Robolectrics.await(() -> post.isFinishing() ? true : null);
        // Reads the author's posts from the server by the signed-in user's id and takes the first
        // one from the nested feed results.
        JSONObject posted = new JSONObject(callServer("/fitness/getPostsByAuthor", "{\"userId\":" + me + "}"))
                .getJSONObject("results").getJSONObject("feedResults").getJSONArray("feedResults").getJSONObject(0);
        assertEquals("I earned a new badge!", posted.getString("message"));
        assertEquals("BADGE", posted.getString("postType"));
        assertTrue(posted.has("imageAndLink"));
    }

    @Test
    public void anotherUsersBadgesComeFromTheServerWithTheirSummaryAndReadWithTheirName() throws Exception {
        // The first account earns and syncs the badge; a second account is then signed in, so the
        // first one becomes another user.
        long bea = signInOnServer("walker@example.org");
        logFreeRun(5.0);
        // Hands out and stores the 3-mile badge; startSync then pushes it to the server, and the
        // wait ensures it has arrived.
        BadgeManager.getInstance().getPackageBadges();
        new Initializer().startSync();
        Robolectrics.await(() -> BadgeManager.getInstance().isSyncing() ? null : true);
        signInOnServer("runner@example.org");

        // the user summary of another user loads their badges from the server and opens the list with them
        BadgePackage beas = new Initializer().getUserBadges(bea).blockingFirst();
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        // The package is passed in with the id and display name, so the list has the count at once
        // and needs no wait.
        UserBadgesActivity.start(profile, bea, "Bea Walker", beas);
        UserBadgesActivity list = launch(UserBadgesActivity.class, nextStarted(profile, UserBadgesActivity.class));
        assertEquals("1", text(list, R.id.text_view_badge_count_earned));
        // The no-badges view is hidden once at least one badge is earned.
        assertEquals(View.GONE, list.findViewById(R.id.view_no_badges).getVisibility());
        screenshot(list, "badges-list-other-user");

        BadgeGroupView distance = (BadgeGroupView) ((LinearLayout) list.findViewById(R.id.layout_badge_groups)).getChildAt(0);
        ((LinearLayout) distance.getChildAt(1)).getChildAt(0).performClick();
        ShowBadgeActivity badge = launch(ShowBadgeActivity.class, nextStarted(list, ShowBadgeActivity.class));
        // The message names the user by the display name passed to the list.
        assertEquals("Bea Walker has run 3 miles in total.", text(badge, R.id.tv_badge_message));
        // Another user's badge cannot be shared, so the share button is gone.
        assertEquals(View.GONE, badge.findViewById(R.id.text_view_share).getVisibility());
    }

    @Test
    public void aStoredBadgeIsNotEarnedAgainButANewQualifyingWeekRenewsTheWeeklyBadge() throws Exception {
        // Signs in with a fixed id and token; this test never calls the server.
        Robolectrics.signIn(5005L, "Ann", "Runner", "pp-5005");
        // The tally records workouts by date and is fed to the badge source below.
        WeeklyBadge.WeeklyWorkoutTally tally = new WeeklyBadge.WeeklyWorkoutTally();
        // Wednesday to Friday of one week, three runs
        for (int day = 13; day <= 15; day++) {
            tally.recordWorkout(new GregorianCalendar(2019, Calendar.MARCH, day, 12, 0).getTime());
        }
        // Replaces where the manager reads workouts: a fixed distance of 3.2, enough for the
        // 3-mile badge and short of 5.5, with the week tally and an empty year collector.
        BadgeManager manager = BadgeManager.getInstance().setWorkoutSource(
                () -> new WorkoutBadgeElements(3.2, 0, tally, new AnnualBadge.YearCollector()));
        // The first call hands out both badges, in this order, and stores them.
        assertEquals(Arrays.asList("badge-distance-3-miles", "badge-frequency-weekly-3-workouts"),
                ids(manager.getPackageBadges()));
        Date earned = earnDate(manager.buildPackage(), "badge-distance-3-miles");
        // A pause of 5 ms ensures a date written again would not equal the stored one.
        Thread.sleep(5);    // a date written again would differ

        // Nothing has changed, so a second call hands out nothing.
        assertTrue(manager.getPackageBadges().isEmpty());
        assertEquals(earned, earnDate(manager.buildPackage(), "badge-distance-3-miles"));

        // a second week with three runs: only the weekly badge is new, now counted twice
        for (int day = 20; day <= 22; day++) {
            tally.recordWorkout(new GregorianCalendar(2019, Calendar.MARCH, day, 12, 0).getTime());
        }
        List<Badge> renewed = manager.getPackageBadges();
        assertEquals(Collections.singletonList("badge-frequency-weekly-3-workouts"), ids(renewed));
        // The renewed weekly badge now carries a count of 2.
        assertEquals(2, renewed.get(0).getCount());
        // The distance badge keeps its first earned date.
        assertEquals(earned, earnDate(manager.buildPackage(), "badge-distance-3-miles"));
        // The stored copy of the weekly badge holds the count of 2 as well.
        for (Badge stored : manager.buildPackage().getBadgesInGroups()) {
            if ("badge-frequency-weekly-3-workouts".equals(stored.getId())) {
                assertEquals(2, stored.getCount());
            }
        }
    }

    @Test
    public void anEventSharedAsTheEventDetailCountsItOnTheServerEarnsTheShareBadge() throws Exception {
        signInOnServer("dee@example.org");
        // Collects every badge list the presenter hands to the view.
        List<List<Badge>> shown = new ArrayList<>();
        BadgeEarnView eventBadges = BadgePresenter.create();
        // The view is a single method, so a method reference adding to the list is enough.
        eventBadges.attachView(shown::add);
        // The share is reported to the server, and the badge reaches the view asynchronously, so
        // the test waits for the first list.
        eventBadges.onShareEvent("event-1");
        Robolectrics.await(() -> shown.isEmpty() ? null : true);
        // The first share earns exactly the one share badge.
        assertEquals(Collections.singletonList("badge-event-share-1-time"), ids(shown.get(0)));
    }

    @Test
    public void fiftyCheersOpenTheCheerBadgeThroughTheCommunityPopupOnce() throws Exception {
        // A fixed id and token; only local badge state is used.
        Robolectrics.signIn(5006L, "Ann", "Runner", "pp-5006");
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // the feed hands the cheer total on once a cheer is posted
        new BadgePopupPresenter(feed).showBadges(50);
        CommunityPopupBaseActivity popups = launch(CommunityPopupBaseActivity.class,
                nextStarted(feed, CommunityPopupBaseActivity.class));
        // The popup starts the congratulation screen for a result.
        ShadowActivity.IntentForResult badgeRequest = shadowOf(popups).getNextStartedActivityForResult();
        BadgeCongratulationActivity congratulation = launch(BadgeCongratulationActivity.class, badgeRequest.intent);
        assertEquals("50 Cheers", text(congratulation, R.id.text_view_badge_name));
        // With no other badge in the chain, the cancelled result makes the popup finish.
        shadowOf(popups).receiveResult(badgeRequest.intent, Activity.RESULT_CANCELED, null);
        assertTrue(popups.isFinishing());

        // the badge is stored: the same total does not open it again
        shadowOf(feed).clearNextStartedActivities();
        // 51 still covers only the stored 50-cheer badge, so nothing starts.
        new BadgePopupPresenter(feed).showBadges(51);
        assertNull(shadowOf(feed).getNextStartedActivity());
    }

    @Test
    public void theCommunityPopupTurnedWhileItsFirstBadgeIsOpenDoesNotOpenTheNextOneOverIt() throws Exception {
        Robolectrics.signIn(5007L, "Ann", "Runner", "pp-5007");
        // The cheer badge for 50 and the view badge for 5 give two badges to show in a row.
        ArrayList<Badge> badges = new ArrayList<>(BadgeManager.getInstance().getCheerBadges(50));
        badges.addAll(BadgeManager.getInstance().getViewBadges(5));
        assertEquals(2, badges.size());
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // start records the popup's intent with both badges on the feed.
        CommunityPopupBaseActivity.start(feed, badges);
        ActivityController<CommunityPopupBaseActivity> popups = Robolectric.buildActivity(CommunityPopupBaseActivity.class,
                nextStarted(feed, CommunityPopupBaseActivity.class)).setup();
        // turned while the first badge's congratulation is open: the second waits for its result
        popups.recreate();
        List<String> opened = new ArrayList<>();
        // Collects every screen the current popup instance started for a result.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(popups.get()).getNextStartedActivityForResult()) != null; ) {
            opened.add(started.intent.getComponent().getClassName());
        }
        // Exactly one congratulation screen is opened, so the second badge is not stacked over the
        // first.
        assertEquals(1, Collections.frequency(opened, BadgeCongratulationActivity.class.getName()));
    }

    @Test
    public void theSummaryOfTheFirstWorkoutShowsTheKeyFeaturesTipOnceWhichBackDismissesBeforeLeaving() throws Exception {
        // the first workout of the plan, finished as the run service finishes it
        Workout firstWeek = app().getDefaultTrainingPlan().getWeek(0);
        WorkoutUserData data = firstWeek.getSessionData(firstWeek.getNextOpenSessionIndex(true));
        // 30 minutes of exercise (30 × 60 × 1000 = 1,800,000 ms) and 3.0 km, saved as the free
        // runs are.
        data.setStatus(3);
        data.setExercisingTime(30 * 60 * 1000);
        data.stampCompletion();
        data.setEnteredDistance(3.0);
        assertTrue(data.save(app()));

        Activity run = Robolectric.buildActivity(Activity.class).setup().get();
        WorkoutSummaryActivity.start(run, 0, false);
        WorkoutSummaryActivity summary = launch(WorkoutSummaryActivity.class, nextStarted(run, WorkoutSummaryActivity.class));
        // The tip is posted with a delay, so the looper is advanced one second before looking for
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup tips = summary.findViewById(R.id.dialog_education);
        assertEquals(View.VISIBLE, tips.getVisibility());
        // One tip view with a got_it button is in the tip container.
        assertEquals(1, tips.getChildCount());
        assertNotNull(tips.findViewById(R.id.got_it));
        // EducationManager tracks whether a tip is showing per screen key.
        assertTrue(EducationManager.isPopupShowing(summary.getKey()));
        screenshot(summary, "tips-key-features");

        // back closes the tip first and the queue steps on (nothing follows it on this screen)
        summary.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(summary.isFinishing());
        assertEquals(View.GONE, tips.getVisibility());
        // Closing the tip clears the container and hides it.
        assertEquals(0, tips.getChildCount());
        assertFalse(EducationManager.isPopupShowing(summary.getKey()));
        // the next back leaves the screen
        summary.onBackPressed();
        assertTrue(summary.isFinishing());

        // a repeat of the first workout: its summary shows no tip
        WorkoutUserData repeat = firstWeek.getSessionData(firstWeek.getNextOpenSessionIndex(true));
        repeat.setStatus(3);
        repeat.stampCompletion();
        assertTrue(repeat.save(app()));
        WorkoutSummaryActivity.start(run, 0, false);
        WorkoutSummaryActivity again = launch(WorkoutSummaryActivity.class, nextStarted(run, WorkoutSummaryActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This time the tip container stays empty, so the tip is shown only once.
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.dialog_education)).getChildCount());
        assertFalse(EducationManager.isPopupShowing(again.getKey()));
    }

    /**
     * Searches the stored groups for the id; an absent badge fails the test with an AssertionError
     * that names the id.
     */
    private static Date earnDate(BadgePackage badgePackage, String id) {
        for (Badge badge : badgePackage.getBadgesInGroups()) {
            if (id.equals(badge.getId())) {
                return badge.getEarnDate();
            }
        }
        throw new AssertionError(id + " not stored");
    }

    /**
     * Keeps the badges' order, so comparisons with fixed lists also check the order.
     */
    private static List<String> ids(List<Badge> badges) {
        List<String> ids = new ArrayList<>();
        for (Badge badge : badges) {
            ids.add(badge.getId());
        }
        return ids;
    }

}
