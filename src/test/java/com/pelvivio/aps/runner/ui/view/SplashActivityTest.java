/*
 * Drives the app's launch path under Robolectric with native graphics, so each screen can be drawn
 * to a picture. The first test runs the splash and then the main screen it starts from its
 * recorded intent. It checks the five tab specs and the current tab, and starts the workout tab by
 * hand because tabs are only recorded. The second test leaves the first-launch flag as it is and
 * drains every screen the main activity starts, looking for the weight onboarding and the key
 * features screen. Both tests share one StandInServer that is started before the first test and
 * stopped after the last.
 */
package com.pelvivio.aps.runner.ui.view;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.ui.view.community.TabBuddiesActivity;
import com.pelvivio.aps.runner.ui.view.event.TabEventsActivity;
import com.pelvivio.aps.runner.ui.view.log.TabWorkoutLogActivity;
import com.pelvivio.aps.runner.ui.view.settings.EditWeightActivity;
import com.pelvivio.aps.runner.ui.view.settings.TabSettingsActivity;
import com.pelvivio.aps.runner.ui.view.workout.KeyFeaturesActivity;
import com.pelvivio.aps.runner.ui.view.workout.TabWorkoutActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start of the program as a person sees it: the launcher opens the main screen. Each screen it
 * shows is drawn to target/screens/ (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once, before any test, so the server is up when the splash and main screens first
        // reach it.
        server = Robolectrics.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launcherOpensTheMainScreenWithTheWorkoutTabCurrent() throws Exception {
        // Marks the first launch as done before the splash runs, so the main screen takes the
        // plain path and not the onboarding that the second test checks.
        RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
        // setup() carries the activity through create, start, resume and visible, so the splash
        // has drawn and has already handed off by the time get() returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        screenshot(splash, "1-splash");
        // Robolectric only records started intents; this takes the splash's hand-off intent from
        // that queue without launching anything.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RunnerAndroidMainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it hands off, so it is not left on the back stack under
        // the main screen.
        assertTrue(splash.isFinishing());

        // The main screen is built from the splash's own intent, so any extras the splash set
        // reach it as they would on a device.
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class, next).setup().get();
        screenshot(main, "2-main");
        TabHost tabs = main.getTabHost();
        // Must stay parallel to tags: expected[i] is the activity that the tab tagged tags[i] must
        // open.
        Class<?>[] expected = {TabWorkoutLogActivity.class, TabBuddiesActivity.class, TabWorkoutActivity.class,
                TabEventsActivity.class, TabSettingsActivity.class};
        String[] tags = {"tabLog", "tabCommunity", "tabWorkout", "tabEvents", "tabSettings"};
        for (int i = 0; i < tags.length; i++) {
            // Each recorded spec is looked up by tag, and its content intent names the activity
            // the tab would start.
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getSpecByTag(tags[i]));
            assertEquals(expected[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }
        // The workout tab, in the middle of the five, must be the one selected when the main
        // screen opens.
        assertEquals("tabWorkout", tabs.getCurrentTabTag());
        // Robolectric's TabHost records the tabs without starting them: the current tab's screen
        // is started from its recorded intent
        Intent workoutTab = shadowOf(shadowOf(tabs).getSpecByTag("tabWorkout")).getContentAsIntent();
        // Building the tab activity from the spec's intent is the only way to get its screen drawn
        // under Robolectric.
        screenshot(Robolectric.buildActivity(TabWorkoutActivity.class, workoutTab).setup().get(), "3-workout-tab");
        // the first launch is over, so no onboarding follows
        Intent started = shadowOf(main).getNextStartedActivity();
        // Passes when nothing more was started or when another screen was started; it fails only
        // if the weight onboarding comes next.
        assertFalse(started != null && EditWeightActivity.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void firstLaunchOpensTheWeightOnboardingAndTheKeyFeaturesOnTop() throws Exception {
        // finishFirstLaunch is not called here, so the first-launch state the main screen sees is
        // the fresh one it starts with.
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        Intent onboarding = null;
        Intent keyFeatures = null;
        // Drains every activity the main screen started and keeps the intent for each of the two
        // screens of interest; any other started screen is skipped.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            String screen = started.getComponent().getClassName();
            if (EditWeightActivity.class.getName().equals(screen)) {
                onboarding = started;
            } else if (KeyFeaturesActivity.class.getName().equals(screen)) {
                keyFeatures = started;
            }
        }
        assertNotNull(onboarding);
        // Defaulting to false makes a missing extra fail the check, so the intent must carry the
        // onboarding flag set to true.
        assertTrue(onboarding.getBooleanExtra("EXTRA_ON_BOARDING", false));
        // Only the main screen was opened, so opening it is what clears the first-launch flag; a
        // second open would not show the onboarding again.
        assertFalse(RunnerAndroidApplication.getInstance().getMeasureManager().isFirstLaunch());

        // the key features screen shows its "Got it", which closes it
        KeyFeaturesActivity features = Robolectric.buildActivity(KeyFeaturesActivity.class, keyFeatures).setup().get();
        screenshot(features, "key-features");
        TextView gotIt = features.findViewById(R.id.textViewGotIt);
        // isShown together with a positive width proves the button was laid out and visible, not
        // just present in the view tree.
        assertTrue(gotIt.isShown() && gotIt.getWidth() > 0);
        assertEquals("Got it", gotIt.getText().toString());
        // The click on the button is what closes the screen; nothing else in the test finishes it.
        gotIt.performClick();
        assertTrue(features.isFinishing());
    }

}
