package com.pelvivio.aps.runner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.mobile.reminder.UpgradeReminder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The app services started with the application: the upgrade reminder asks the server when the
 * main screen opens and shows the server's message on the next resume; the page analytics fetch
 * their configuration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppServicesTest {

    private StandInServer server;

    private static RunnerAndroidApplication app() {
        return (RunnerAndroidApplication) RuntimeEnvironment.getApplication();
    }

    @Before
    public void startServer() throws Exception {
        server = Robolectrics.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theUpgradeReminderShowsTheServersMessage() throws Exception {
        // for versions up to 4.4.0 (codes 4004000), the app being 4.3.2; another app's message is not ours
        server.app().putUpgradeMessage(RunnerAndroidApplication.getServerAppName(), "4004000", "New version", "Update for the new plans", false);
        server.app().putUpgradeMessage("OtherApp", "4004000", "Other", "Not for this app", false);

        ActivityController<RunnerAndroidMainActivity> main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup();
        // the answer may come before the first resume is through; else the next resume shows it
        AlertDialog dialog = Robolectrics.await(() -> {
            if (app().isMessageUpdated()) {
                main.pause().resume();
            }
            return ShadowAlertDialog.getLatestAlertDialog();
        });
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        assertEquals("Update for the new plans", shadowOf(dialog).getMessage().toString());
        Robolectrics.screenshot(dialog.getWindow().getDecorView(), "app-upgrade-dialog");
    }

    @Test
    public void theUpgradeReminderGoesByTheInstalledVersion() {
        // after an update to 4.5.0 the reminder asks for the messages of 4.5.0 (code 4005000)
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "4.5.0";
        UpgradeHelper.initUpgradeReminder(); // as the application's start does
        assertEquals("4005000", UpgradeReminder.getInstance().getConfig().getAppVersion());
    }

    @Test
    public void pageAnalyticsFetchTheirConfiguration() {
        server.app().putAnalyticsConfig(RunnerAndroidApplication.getServerAppName(), 1,
                "{\"enabled\":false,\"pages\":[{\"pageName\":\"TabWorkoutActivity\"}]}");

        UserActionTrackerHelper.initAnalytics(); // as the application's start does

        String stored = Robolectrics.await(() -> {
            String data = app().getSharedPreferences("config.analyse", Context.MODE_PRIVATE).getString("data", "");
            return data.isEmpty() ? null : data;
        });
        assertTrue(stored, stored.contains("\"enabled\":false"));
        assertTrue(stored, stored.contains("TabWorkoutActivity"));
    }
}
