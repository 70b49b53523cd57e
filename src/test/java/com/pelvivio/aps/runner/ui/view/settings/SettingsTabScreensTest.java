/*
 * Tests each screen of the settings tab by opening it the way the app does: the tab activity from
 * the main screen's recorded tab intent, and each page or activity from a tap or long press on a
 * settings row found by its preference key. saveRun() writes a finished week-1 run, so the log,
 * the export and the import have data to show. Most tests set the default shared preferences with
 * commit() before opening a screen, because the screens read those values when they are built. The
 * environment switch restores the first environment in a finally block. Each test also saves
 * screenshots of the screens it opens.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.config.EnvironmentManager;
import com.pelvivio.aps.runner.ui.view.RateStarActivity;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.SplashActivity;
import com.pelvivio.aps.runner.ui.view.log.TabWorkoutLogActivity;
import com.pelvivio.aps.runner.ui.view.player.PlaylistManagerActivity;
import com.pelvivio.aps.runner.ui.widget.wheel.WheelView;
import com.pelvivio.mobile.analyser.AnalyticsManager;
import com.pelvivio.mobile.reminder.UpgradeReminder;
import com.pelvivio.passport.ActivePassport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.AppContextProvider;
import app.data.BackupManager;
import app.data.Workout;
import app.data.WorkoutUserData;
import dataexport.ExportHelper;
import session.SessionManager;
import standin.StandInServer;

/**
 * The settings tab's screens, opened as the program opens them: the tab from the main screen,
 * the pages and activities from the settings rows. Each screen is drawn to
 * target/screens/settings-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class SettingsTabScreensTest {

    /**
     * One minute in milliseconds; 30 * MINUTE is 1,800,000 ms.
     */
    private static final int MINUTE = 60 * 1000;

    private static RunnerAndroidApplication app() {
        return RunnerAndroidApplication.getInstance();
    }

    private static RunnerAndroidMainActivity openMainScreen() {
        // The onboarding test builds the main screen without this call and finds the weight screen
        // among the activities it starts. Calling it here lets the tabs open without that
        // first-launch screen.
        app().getMeasureManager().finishFirstLaunch();
        return Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
    }

    /** A tab's screen as the main screen starts it from its recorded tab intent. */
    private static <T extends Activity> T openTab(Class<T> type, String tag) {
        // Every call builds a new main screen and a new tab activity. A test that opens the log
        // twice therefore gets a second instance that reads the stored settings afresh.
        Intent tab = shadowOf(shadowOf(openMainScreen().getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        return Robolectric.buildActivity(type, tab).setup().get();
    }

    private static SystemSettingsFragment settingsOf(TabSettingsActivity activity) {
        return (SystemSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Reads keys from the list adapter, so only rows the fragment actually put in the list appear,
     * in list order. A key's index is the position a tap must use.
     */
    private static List<String> shownKeys(SystemSettingsFragment settings) {
        List<String> keys = new ArrayList<>();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keys.add(((Preference) list.getAdapter().getItem(i)).getKey());
        }
        return keys;
    }

    /**
     * Fails with the key's name when the row is missing, instead of passing -1 on to a click.
     */
    private static int row(SystemSettingsFragment settings, String key) {
        int position = shownKeys(settings).indexOf(key);
        assertTrue(key + " is not shown", position >= 0);
        return position;
    }

    /** Taps a row of the settings list. */
    private static void tap(SystemSettingsFragment settings, String key) {
        ListView list = settings.getListView();
        int position = row(settings, key);
        // Builds the row's view from the adapter and passes the position as both position and id,
        // the way a real tap on that row would report it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs the work the click posted, such as a fragment change or a dialog, before the caller
        // looks for the result.
        idle();
    }

    /** Long-presses a row of the settings list. */
    private static void longPress(SystemSettingsFragment settings, String key) {
        ListView list = settings.getListView();
        int position = row(settings, key);
        // Calls the long-click listener directly and does not idle. Callers that need posted work
        // to run do it themselves, for example through confirm().
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, position);
    }

    /** Saves a finished plan run of week 1 as the run screen does. */
    private static void saveRun(double km, String comments) {
        // Week index 0 is week 1. The session is saved finished with equal exercising and elapsed
        // time, the distance in km and the comment.
        Workout week = app().getDefaultTrainingPlan().getWeek(0);
        WorkoutUserData run = week.getSessionData(week.getNextOpenSessionIndex(true));
        run.setStatus(3);
        run.setExercisingTime(30 * MINUTE);
        run.setElapsedTime(30 * MINUTE);
        run.stampCompletion();
        run.setEnteredDistance(km);
        run.setComments(comments);
        // The test fails here if the save reports failure, so later assertions about the log never
        // run on missing data.
        assertTrue(run.save(app()));
    }

    private static void idle() {
        // Runs only main-looper tasks that are already due; it does not move the clock forward.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the dialog's OK button. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theSettingsTabOpensWithItsPreferences() throws Exception {
        TabSettingsActivity tab = openTab(TabSettingsActivity.class, "tabSettings");
        screenshot(tab, "tab");
        List<String> keys = shownKeys(settingsOf(tab));
        // containsAll ignores order and extra rows. Passing the list as the message shows every
        // shown key when a row is missing.
        assertTrue(keys.toString(), keys.containsAll(Arrays.asList("settings_sign_in_button", "settings_sync_data",
                "workout_options", "settings_weight", "settings_distance_unit", "pace_description", "settings_clear",
                "settings_reset", "settings_feedback", "settings_other_apps", "settings_about", "settings_legal")));
        // developer rows only in developer mode, the inner configuration never
        assertFalse(keys.contains("header_dev"));
        assertFalse(keys.contains("settings_switch_environment"));
        assertFalse(keys.contains("header_inner_config"));
    }

    @Test
    public void choosingMilesInTheSettingsTabMakesTheLogShowMiles() throws Exception {
        // commit() writes synchronously, so the log built next already reads kilometres.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("settings_distance_unit", "metric").commit();
        saveRun(16.1, "long run");
        TabWorkoutLogActivity log = openTab(TabWorkoutLogActivity.class, "tabLog");
        assertEquals("16.1", text(log, R.id.tv_total_distance));
        assertEquals(app().getString(R.string.util_km), text(log, R.id.tv_total_distance_unit));

        TabSettingsActivity tab = openTab(TabSettingsActivity.class, "tabSettings");
        SystemSettingsFragment settings = settingsOf(tab);
        tap(settings, "settings_distance_unit");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        screenshot(tab, "units");
        // The second entry of the unit choices is the one whose summary reads "Miles".
        shadowOf(choices).clickOnItem(1);
        idle();
        assertEquals("Miles", ((ListPreference) settings.findPreference("settings_distance_unit")).getSummary());

        // 16.1 km are 10.0 miles
        log = openTab(TabWorkoutLogActivity.class, "tabLog");
        screenshot(log, "log-in-miles");
        // The 16.1 km work out to about 10.004 miles, which the log shows to one decimal as
        // "10.0".
        assertEquals("10.0", text(log, R.id.tv_total_distance));
        assertEquals(app().getString(R.string.util_mi), text(log, R.id.tv_total_distance_unit));
    }

    @Test
    public void theWeightEnteredFromTheSettingsIsStored() throws Exception {
        // Imperial units make the weight screen show pounds.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("settings_distance_unit", "imperial").commit();
        TabSettingsActivity tab = openTab(TabSettingsActivity.class, "tabSettings");
        tap(settingsOf(tab), "settings_weight");
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(EditWeightActivity.class.getName(), started.getComponent().getClassName());

        EditWeightActivity edit = Robolectric.buildActivity(EditWeightActivity.class, started).setup().get();
        // Opened from settings, the screen hides the right-hand action that onboarding uses for
        // "Skip".
        assertEquals(View.GONE, edit.findViewById(R.id.text_view_right).getVisibility());
        assertEquals("lbs", text(edit, R.id.textUnit));
        // One digit per wheel, so the three wheels read 165.
        int[] digits = {1, 6, 5};
        int[] wheels = {R.id.wheel_view_1, R.id.wheel_view_2, R.id.wheel_view_3};
        for (int i = 0; i < 3; i++) {
            ((WheelView) edit.findViewById(wheels[i])).setCurrentItem(digits[i]);
        }
        screenshot(edit, "weight");
        edit.findViewById(R.id.button_save).performClick();

        // 165 lbs are 74.84 kg, kept over a restart
        double stored = Double.longBitsToDouble(app().getSharedPreferences("runner.info", Context.MODE_PRIVATE)
                .getLong("runner.weight", 0));
        // The weight is stored in kilograms as the raw long bits of a double. 165 lb × 0.45359237
        // kg/lb = 74.8427 kg, checked to within 1e-4.
        assertEquals(74.8427, stored, 1e-4);
        assertEquals(74.8427, RunnerAndroidApplication.getEnvironmentManager().getWeightStore().getWeight(), 1e-4);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void theFirstLaunchWeightOnboardingCanBeSkipped() throws Exception {
        double before = RunnerAndroidApplication.getEnvironmentManager().getWeightStore().getWeight();
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Steps through the main screen's started activities until it reaches the weight screen,
        // because other starts may come first.
        while (!EditWeightActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(main).getNextStartedActivity();
        }
        EditWeightActivity onboarding = Robolectric.buildActivity(EditWeightActivity.class, started).setup().get();
        screenshot(onboarding, "weight-onboarding");
        assertEquals(View.GONE, onboarding.findViewById(R.id.image_view_back).getVisibility());
        assertEquals("Skip", text(onboarding, R.id.text_view_right));

        onboarding.findViewById(R.id.text_view_right).performClick();
        assertTrue(onboarding.isFinishing());
        // A delta of 0 requires that skipping leaves the stored weight exactly as it was.
        assertEquals(before, RunnerAndroidApplication.getEnvironmentManager().getWeightStore().getWeight(), 0);
    }

    @Test
    public void theLogExportedWithTheFeedbackMailComesBackWithTheDeveloperImport() throws Exception {
        // Mounted external storage lets the export write its archive.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "mail.example.Compose";
        // A registered handler for a plain-text send gives the feedback mail an app to go to, so
        // the chooser is started with it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("plain/text"), mailApp);
        saveRun(3.2, "felt strong");
        // The last workout time before export is kept, so the test can check the import restores
        // the same value.
        long completed = app().getDefaultTrainingPlan().getLastWorkoutTime();

        // long-pressing Feedback attaches the exported log to the feedback mail
        TabSettingsActivity tab = openTab(TabSettingsActivity.class, "tabSettings");
        longPress(settingsOf(tab), "settings_feedback");
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // The started activity is the chooser; the mail intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(tab).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // handed to the mail app as a content URI of the app's file provider, which it may read
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The content URI ends with the archive's file name, so the file is looked up in the
        // backup directory under that name.
        File archive = new File(BackupManager.getBackupDirectory(app()), stream.getLastPathSegment());
        assertTrue(archive.isFile());

        // the log changes after the export
        Workout week = app().getDefaultTrainingPlan().getWeek(0);
        // Removing the session and reinitializing the week clears the run (status 0), so whatever
        // the import restores can only come from the archive.
        week.removeSession(app(), 0);
        week.initialize(app());
        assertEquals(0, week.getSession(0).getStats().getStatus());

        // long-pressing Other apps, About and Legal turns on the developer mode and restarts
        SystemSettingsFragment settings = settingsOf(tab);
        longPress(settings, "settings_other_apps");
        longPress(settings, "settings_about");
        longPress(settings, "settings_legal");
        // The third long press turns developer mode on and finishes the tab, so it has to be
        // opened again to show the developer rows.
        assertTrue(tab.isFinishing());

        tab = openTab(TabSettingsActivity.class, "tabSettings");
        settings = settingsOf(tab);
        // Scrolls to the environment row so the screenshot shows the developer section.
        settings.getListView().setSelection(row(settings, "settings_switch_environment"));
        screenshot(tab, "developer");
        tap(settings, "settings_dev_import_zip");
        AlertDialog backups = ShadowAlertDialog.getLatestAlertDialog();
        // The import list shows backups by file name, and the first entry is the archive just
        // exported.
        assertEquals(archive.getName(), backups.getListView().getAdapter().getItem(0).toString());
        shadowOf(backups).clickOnItem(0);
        idle();

        // Every field saveRun() wrote comes back: status, 30-minute elapsed time, 3.2 km and the
        // comment.
        WorkoutUserData restored = app().getDefaultTrainingPlan().getWeek(0).getSession(0).getStats();
        assertEquals(3, restored.getStatus());
        assertEquals(30 * MINUTE, restored.getElapsedTime());
        assertEquals(3.2, restored.getEnteredDistance(), 0);
        assertEquals("felt strong", restored.getComments());
        assertEquals(completed, app().getDefaultTrainingPlan().getLastWorkoutTime());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("settings_dev_mode", false));
    }

    @Test
    public void aBackupThatIsGoneIsReportedAsNotImported() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Developer mode is set directly, so the import row is shown without the long presses.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("settings_dev_mode", true).commit();
        File archive = new File(ExportHelper.exportWorkoutData(app()));
        TabSettingsActivity tab = openTab(TabSettingsActivity.class, "tabSettings");
        tap(settingsOf(tab), "settings_dev_import_zip");
        // The archive is deleted after the list is built but before an entry is chosen, so the
        // chosen backup no longer exists.
        assertTrue(archive.delete());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingTheDataEmptiesTheLog() throws Exception {
        saveRun(3.2, "first");
        TabSettingsActivity tab = openTab(TabSettingsActivity.class, "tabSettings");
        tap(settingsOf(tab), "settings_clear");
        confirm(ShadowAlertDialog.getLatestAlertDialog());

        Workout week = app().getDefaultTrainingPlan().getWeek(0);
        assertEquals(0, week.getCompletedSessionCount());
        // Clearing also resets the plan's last workout time to 0, not only the sessions.
        assertEquals(0, app().getDefaultTrainingPlan().getLastWorkoutTime());
    }

    @Test
    public void theWorkoutOptionsSetTheCueVolumeAndOpenThePlaylistsAndTrainers() throws Exception {
        // The stored playlist id is later expected as the extra handed to the playlist screen.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong(SettingsKeys.playlistKey, 7L).commit();
        TabSettingsActivity tab = openTab(TabSettingsActivity.class, "tabSettings");
        tap(settingsOf(tab), "workout_options");
        WorkoutOptionsSettingsFragment options =
                (WorkoutOptionsSettingsFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        View page = options.getView();
        // No volume is stored before this point, and the page shows 100%.
        assertEquals("100%", ((TextView) page.findViewById(R.id.text_view_desc_volume)).getText().toString());
        screenshot(tab, "workout-options");

        page.findViewById(R.id.layout_voice_volume).performClick();
        VoiceVolumeDialog volume = (VoiceVolumeDialog) ShadowDialog.getLatestDialog();
        SeekBar slider = volume.findViewById(R.id.seekBarVoiceVolume);
        slider.setProgress(40);
        // Calls the bar's listener as a user drag would, with fromUser true, after moving the bar
        // to 40.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 40, true);
        volume.dismiss();
        idle();
        // The -1 default would show that nothing was stored. The dialog keeps 40, and the page
        // text follows once the dismissal has run.
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(app()).getInt(SettingsKeys.volumeKey, -1));
        assertEquals("40%", ((TextView) page.findViewById(R.id.text_view_desc_volume)).getText().toString());

        page.findViewById(R.id.layout_playlist).performClick();
        Intent playlists = shadowOf(tab).getNextStartedActivity();
        assertEquals(PlaylistManagerActivity.class.getName(), playlists.getComponent().getClassName());
        // The -1 default separates a missing extra from the stored id 7.
        assertEquals(7L, playlists.getLongExtra("EXTRA_PLAYLIST_ID", -1));

        page.findViewById(R.id.layout_trainer).performClick();
        Intent trainers = shadowOf(tab).getNextStartedActivity();
        assertEquals(SettingsSelectTrainerActivity.class.getName(), trainers.getComponent().getClassName());
    }

    @Test
    public void aboutTermsAndOtherAppsOpenTheirPages() throws Exception {
        TabSettingsActivity tab = openTab(TabSettingsActivity.class, "tabSettings");
        tap(settingsOf(tab), "settings_about");
        AboutFragment about = (AboutFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        WebView html = about.getView().findViewById(R.id.htmlView);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("C25K Trainer"));

        // Popping the back stack puts the settings list back in the content frame, since
        // settingsOf() casts whatever fragment is there.
        tab.getSupportFragmentManager().popBackStackImmediate();
        tap(settingsOf(tab), "settings_legal");
        TermsAndConditionsFragment terms =
                (TermsAndConditionsFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        WebView page = terms.getView().findViewById(R.id.htmlView);
        assertEquals(RunnerAndroidApplication.getBaseUrl() + "/static/terms.html", shadowOf(page).getLastLoadedUrl());

        tab.getSupportFragmentManager().popBackStackImmediate();
        // The server is only needed for the other-apps list, which the page loads from it.
        StandInServer server = Robolectrics.startServer();
        try {
            server.app().putLinkedApp("7", "Run Log", "Another app of ours", "");
            tap(settingsOf(tab), "settings_other_apps");
            ActiveAppsFragment apps = (ActiveAppsFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
            ListView list = apps.getView().findViewById(R.id.listViewActiveApps);
            // the list is the server's
            Robolectrics.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 ? list : null);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Run Log", ((TextView) row.findViewById(R.id.textViewAppName)).getText().toString());
            screenshot(tab, "other-apps");
        } finally {
            server.stop();
        }
    }

    @Test
    public void switchingTheEnvironmentRestartsThroughTheLauncher() throws Exception {
        // Developer mode makes the environment row appear.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("settings_dev_mode", true).commit();
        TabSettingsActivity tab = openTab(TabSettingsActivity.class, "tabSettings");
        tap(settingsOf(tab), "settings_switch_environment");
        Intent started = shadowOf(tab).getNextStartedActivity();
        SwitchEnvironmentActivity switcher = Robolectric.buildActivity(SwitchEnvironmentActivity.class, started).setup().get();
        screenshot(switcher, "environments");
        assertEquals("PROD", text(switcher, R.id.textViewCurrentEnv));
        Button action = switcher.findViewById(R.id.buttonAction);
        // The action reads "Cancel" while the current environment is selected and "OK" once
        // another one is picked.
        assertEquals("Cancel", action.getText().toString());

        EnvironmentManager environments = RunnerAndroidApplication.getEnvironmentManager();
        try {
            ListView list = switcher.findViewById(R.id.listViewEnvironments);
            // Picks the second environment in the list; no row view is needed for the click.
            list.performItemClick(null, 1, 1);
            assertEquals("OK", action.getText().toString());
            action.performClick();

            Intent restart = shadowOf(switcher).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            // The restart goes through the splash screen with a cleared task, and the base URL
            // already points at the chosen environment.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertEquals("http://localhost:18089", RunnerAndroidApplication.getBaseUrl());
            assertEquals("LOCAL", PreferenceManager.getDefaultSharedPreferences(app())
                    .getString("PREF_CURRENT_ENVIRONMENT_NAME", null));
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
            assertEquals(RunnerAndroidMainActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            // the process lives on: the launcher hands the new environment to every client
            assertEquals(Arrays.asList("http://localhost:18089", "http://localhost:18089", "http://localhost:18089",
                    "http://localhost:18089", "http://localhost:18089"), Arrays.asList(AppContextProvider.getMobileBaseUrl(),
                    SessionManager.getInstance().getMobileBaseUrl(), ActivePassport.getEnvironment().getUrl(),
                    UpgradeReminder.getInstance().getConfig().getEndPoint(), AnalyticsManager.getInstance().getConfig().getEndpoint()));
        } finally {
            // Puts the first listed environment back even when an assertion above fails.
            environments.setCurrent(environments.getEnvironments()[0], app());
        }
    }

    @Test
    public void ratingNowOpensTheStorePageAndRemembersIt() throws Exception {
        Intent intent = new Intent(app(), RateStarActivity.class).putExtra("EXTRA_WORKOUT_START_FROM_SERVICE", false);
        RateStarActivity rate = Robolectric.buildActivity(RateStarActivity.class, intent).setup().get();
        screenshot(rate, "rate");
        // hasRated is false before the tap and true after it, so tapping "rate now" records the
        // rating as it opens the store.
        assertFalse(RateStarActivity.hasRated(rate));
        rate.findViewById(R.id.textViewRateNow).performClick();
        assertTrue(RateStarActivity.hasRated(rate));
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent views the market details page for this app's own package.
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
    }

    @Test
    public void turningTheSettingsTabKeepsOneSettingsPage() throws Exception {
        Intent tab = shadowOf(shadowOf(openMainScreen().getTabHost()).getSpecByTag("tabSettings")).getContentAsIntent();
        ActivityController<TabSettingsActivity> controller = Robolectric.buildActivity(TabSettingsActivity.class, tab).setup();
        // recreate() tears the activity down and rebuilds it the way a configuration change does,
        // such as turning the device.
        controller.recreate();
        idle();
        // Exactly one fragment after recreation: the rebuilt activity must not add a second
        // settings page over the restored one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

}
