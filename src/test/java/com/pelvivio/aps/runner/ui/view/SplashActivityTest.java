package com.pelvivio.aps.runner.ui.view;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.ui.view.community.TabBuddiesActivity;
import com.pelvivio.aps.runner.ui.view.event.TabEventsActivity;
import com.pelvivio.aps.runner.ui.view.log.TabWorkoutLogActivity;
import com.pelvivio.aps.runner.ui.view.settings.EditWeightActivity;
import com.pelvivio.aps.runner.ui.view.settings.TabSettingsActivity;
import com.pelvivio.aps.runner.ui.view.workout.KeyFeaturesActivity;
import com.pelvivio.aps.runner.ui.view.workout.TabWorkoutActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.StandInServer;

/**
 * The start of the program as a person sees it: the launcher opens the main screen. Each screen it
 * shows is drawn to target/screens/ (the README's start command runs this class), and the walk from
 * the start by touch checks each control within two touches of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    /**
     * Started once before the first test and stopped after the last, so every test in the class
     * talks to this same instance.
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

    @Test
    public void launcherOpensTheMainScreenWithTheWorkoutTabCurrent() throws Exception {
        // The first launch is marked finished before any screen is built, so the main screen does
        // not start the weight onboarding; the last assertion of this test depends on that.
        RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        screenshot(splash, "1-splash");
        // Robolectric records the activity the splash starts instead of running it, and the main
        // screen is then built from that intent so that its extras carry over.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RunnerAndroidMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class, next).setup().get();
        screenshot(main, "2-main");
        TabHost tabs = main.getTabHost();
        // This array and tags are parallel: the tag at index i must open the screen class at index
        // i.
        Class<?>[] expected = {TabWorkoutLogActivity.class, TabBuddiesActivity.class, TabWorkoutActivity.class,
                TabEventsActivity.class, TabSettingsActivity.class};
        String[] tags = {"tabLog", "tabCommunity", "tabWorkout", "tabEvents", "tabSettings"};
        for (int i = 0; i < tags.length; i++) {
            // The inner shadowOf reads the spec recorded for the tag, and the outer one exposes
            // the intent that spec would start.
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getSpecByTag(tags[i]));
            assertEquals(expected[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("tabWorkout", tabs.getCurrentTabTag());
        // Robolectric's TabHost records the tabs without starting them: the current tab's screen
        // is started from its recorded intent
        Intent workoutTab = shadowOf(shadowOf(tabs).getSpecByTag("tabWorkout")).getContentAsIntent();
        screenshot(Robolectric.buildActivity(TabWorkoutActivity.class, workoutTab).setup().get(), "3-workout-tab");
        // the first launch is over, so no onboarding follows
        Intent started = shadowOf(main).getNextStartedActivity();
        // The check also passes when nothing was started at all; it fails only when a started
        // intent names the onboarding screen.
        assertFalse(started != null && EditWeightActivity.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void firstLaunchOpensTheWeightOnboardingAndTheKeyFeaturesOnTop() throws Exception {
        // finishFirstLaunch is not called here, so this test relies on starting with the
        // first-launch flag still set.
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        Intent onboarding = null;
        Intent keyFeatures = null;
        // Every intent the main screen queued is drained; the loop keeps the last intent of each
        // of the two screens, whatever order they were started in.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            String screen = started.getComponent().getClassName();
            if (EditWeightActivity.class.getName().equals(screen)) {
                onboarding = started;
            } else if (KeyFeaturesActivity.class.getName().equals(screen)) {
                keyFeatures = started;
            }
        }
        assertNotNull(onboarding);
        assertTrue(onboarding.getBooleanExtra("EXTRA_ON_BOARDING", false));
        // Building the main screen once is enough to clear the first-launch flag.
        assertFalse(RunnerAndroidApplication.getInstance().getMeasureManager().isFirstLaunch());

        // the key features screen shows its "Got it", which closes it
        KeyFeaturesActivity features = Robolectric.buildActivity(KeyFeaturesActivity.class, keyFeatures).setup().get();
        screenshot(features, "key-features");
        TextView gotIt = features.findViewById(R.id.textViewGotIt);
        // isShown only checks visibility up the parent chain, so the width check is what proves
        // layout gave the button some room.
        assertTrue(gotIt.isShown() && gotIt.getWidth() > 0);
        assertEquals("Got it", gotIt.getText().toString());
        gotIt.performClick();
        assertTrue(features.isFinishing());
    }

    @Implements(TabActivity.class)
    public static class FrameworkTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    /**
     * Stands in for LocalActivityManager so that the real tab host gets a real window for each tab
     * it starts.
     */
    @Implements(LocalActivityManager.class)
    public static class TabScreens {
        private final Map<String, Activity> started = new HashMap<>();
        private Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            // The first start of a tab id builds the activity and drives it to resumed; later
            // starts with the same id return the stored activity and ignore the new intent. The
            // returned window is what the tab host shows as the tab's content.
            current = started.computeIfAbsent(id, tab -> Robolectric.buildActivity(screen(intent), intent)
                    .create().start().postCreate(null).resume().get());
            return current.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Stays null until the first startActivity call.
            return current;
        }
    }

    /**
     * Collects problems from every check call of the walk, so a failure lists all of them at once
     * instead of stopping at the first.
     */
    private final List<String> faults = new ArrayList<>();
    /**
     * Holds the class names of screens already checked, so a screen that several controls open is
     * built and drawn only once across all tabs.
     */
    private final Set<String> opened = new HashSet<>();

    /**
     * The ways in from the start, by touch, on a phone of 360 by 740 dp: a touch on each tab of the
     * main screen shows its screen, and a touch on each control of a tab opens what it opens. On each
     * screen every shown control has a size, lies on the screen (or in its scrolling list) and is what
     * a touch at its middle reaches. Each screen is drawn to target/screens/walk-*.png. Robolectric's
     * TabHost only records the tabs: the shadows above leave the framework's tab host at work and
     * start each tab's screen into it, as its LocalActivityManager does on a device.
     */
    @Test
    @Config(qualifiers = "w360dp-h740dp", shadows = {FrameworkTabActivity.class, FrameworkTabHost.class,
            FrameworkTabSpec.class, TabScreens.class})
    public void eachControlWithinTwoTouchesOfTheStartIsShownAndReached() throws Exception {
        // With the first launch marked finished, no onboarding is started and the walk's intent
        // queue only holds what taps open.
        RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
        // an event near the stored place, so that the events tab lists a row that opens its detail
        server.events().putEvent(new JSONObject().put("assetId", "walk").put("eventName", "Harbor 5K")
                .put("eventDate", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L)))
                .put("city", "Boston").put("eventCity", "Boston").put("state", "MA").put("eventState", "MA")
                .put("latitude", "42.36").put("longitude", "-71.06").put("eventRegStatus", "reg-open")
                .put("eventRegistrationURL", "https://register.example/walk").toString());
        // The filters are saved before the splash is built, so the events tab reads this location
        // when it first loads.
        SearchFilters filters = SearchFilterStore.createDefaultFilters();
        filters.setLocation("Boston, MA");
        SearchFilterStore.saveFilters(filters);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The cast holds only because the framework shadows let the real TabActivity run.
        TabActivity main = (TabActivity) Robolectric.buildActivity(screen(next), next).setup().get();
        // Taps go to the decor view, so they pass through the same dispatch path as a real touch
        // and reach whatever view lies on top.
        View window = main.getWindow().getDecorView();
        check(window, "main");
        TabWidget tabs = main.getTabHost().getTabWidget();
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tap(window, tabs.getChildTabViewAt(tab));
            settle();
            assertEquals(tab, main.getTabHost().getCurrentTab());
            // The name of the current tab's screen class prefixes the screenshot and fault names
            // of everything opened from this tab.
            String name = main.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName();
            // The count is read once, but the list is read again on each pass because a tap can
            // change the screen; once i runs past the current list, the loop stops.
            int count = controls(window).size();
            for (int i = 0; i < count; i++) {
                List<View> controls = controls(window);
                if (i >= controls.size()) {
                    break;
                }
                // ShadowDialog keeps every dialog shown so far, so only the entries from this
                // index on were opened by this tap.
                int dialogs = ShadowDialog.getShownDialogs().size();
                tap(window, controls.get(i));
                // Started intents are drained from the application's shadow. Intents without a
                // component, and screens already in opened, are only taken off the queue.
                for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (started.getComponent() != null && opened.add(started.getComponent().getClassName())) {
                        // After setup the screen is resumed; settle lets its server answers arrive
                        // before it is checked, and finish keeps it from staying open behind the
                        // tab.
                        Activity screen = Robolectric.buildActivity(screen(started), started).setup().get();
                        settle();
                        check(screen.getWindow().getDecorView(), name + "-" + screen.getClass().getSimpleName());
                        screen.finish();
                    }
                }
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                for (int d = dialogs; d < shown.size(); d++) {
                    // A dialog that has already closed itself is skipped.
                    if (shown.get(d).isShowing()) {
                        check(shown.get(d).getWindow().getDecorView(), name + "-dialog" + d);
                        shown.get(d).dismiss();
                    }
                }
            }
            // The tab is checked again after all its taps, so states that the taps left behind are
            // covered too.
            check(window, name);
        }
        // Comparing against the string form makes a failure print every fault that was collected.
        assertEquals("[]", faults.toString());
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> screen(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the main looper has due within the next milliseconds (a bounded number of tasks, as some repeat). */
    private static void run(long millis) {
        // getNextScheduledTaskTime returns zero when nothing is queued, which ends the loop, as
        // does a task due after the window. Example: uptime 1000 and millis 50 give until 1050;
        // tasks at 1000 and 1020 run, a task at 1100 stops the loop, and the clock is then moved
        // to 1050.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + millis;
        for (int task = 0; task < 3000; task++) {
            Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > until) {
                break;
            }
            looper.runOneTask();
        }
        // runOneTask may already have moved the clock; this check keeps the final advance forward
        // only.
        if (SystemClock.uptimeMillis() < until) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
        }
    }

    /** Gives the app's background work (the stand-in server's answers) time to reach the screen. */
    private static void settle() throws InterruptedException {
        // Forty rounds make 2000 ms of looper time and at least 1000 ms of real time, which gives
        // background threads a chance to post their results to the main looper.
        for (int i = 0; i < 40; i++) {
            run(50);
            Thread.sleep(25);
        }
    }

    /** A finger down and up at the middle of the view, on the window that holds it. */
    private static void tap(View window, View view) {
        // The centre is taken in window coordinates, because the event is dispatched to the
        // window's root.
        float x = place(view).exactCenterX();
        float y = place(view).exactCenterY();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Tasks queued by the press run between down and up, and the 50 ms gap stays well short of
        // a long press.
        run(50);
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running one second after the up lets the click that View posts on release run, along
        // with the animations it starts.
        run(1000);
    }

    private static boolean isControl(View view) {
        // && binds tighter than ||: a CompoundButton counts only when clickable, while views with
        // click listeners and EditTexts always count. Rows of an AdapterView count when the list
        // has an item click listener.
        return view.hasOnClickListeners() || view instanceof EditText || view instanceof CompoundButton && view.isClickable()
                || view.getParent() instanceof AdapterView && ((AdapterView<?>) view.getParent()).getOnItemClickListener() != null;
    }

    /** The shown controls of a tab's screen (the tab bar aside), in the order they stand. */
    private static List<View> controls(View view) {
        List<View> found = new ArrayList<>();
        // A subtree that is not shown is skipped whole, and skipping TabWidget keeps the walk from
        // switching tabs. The result is depth-first, with each parent before its children.
        if (view.isShown() && !(view instanceof TabWidget)) {
            if (isControl(view)) {
                found.add(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    found.addAll(controls(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return found;
    }

    private static Rect place(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, so a view of zero width or height gives an empty Rect.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The window's rectangle, cut to the nearest scrolling parent's. */
    private static Rect frame(View view, View window) {
        Rect frame = new Rect(0, 0, window.getWidth(), window.getHeight());
        // Only the nearest scrolling ancestor counts. If it does not overlap the window,
        // Rect.intersect leaves the frame as the full window.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent instanceof ScrollView || parent instanceof AdapterView
                    || parent instanceof RecyclerView || parent instanceof ViewPager) {
                frame.intersect(place((View) parent));
                return frame;
            }
        }
        return frame;
    }

    /** The view that a touch at the point reaches: the topmost shown control under it. */
    private static View reached(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE || !place(view).contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            List<View> children = new ArrayList<>();
            // Children are listed last-drawn first, and the stable sort by descending Z puts
            // raised views ahead while equal Z keeps that order. The result matches what draws on
            // top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                children.add(group.getChildAt(i));
            }
            children.sort((a, b) -> Float.compare(b.getZ(), a.getZ()));
            for (View child : children) {
                // A child under the point that is not clickable gives null, so the search goes on
                // to the siblings beneath it.
                View reached = reached(child, x, y);
                if (reached != null) {
                    return reached;
                }
            }
        }
        // The deepest clickable view under the point wins over its parents.
        return view.isClickable() || isControl(view) ? view : null;
    }

    /** Notes each shown control that is 0 px, off the screen or not reached by a touch at its middle; draws the screen. */
    private void check(View window, String name) throws Exception {
        screenshot(window, "walk-" + name);
        for (View control : controls(window)) {
            Rect place = place(control);
            Rect frame = frame(control, window);
            String what = name + ": " + control.getClass().getSimpleName() + " "
                    + (control.getId() > 0 ? control.getResources().getResourceEntryName(control.getId()) : "") + " " + place;
            // An empty place is reported first; the tests below are only reached for controls that
            // have a size.
            if (place.isEmpty()) {
                faults.add(what + " is 0 px");
            } else if (frame.contains(place)) {
                View reached = reached(window, place.centerX(), place.centerY());
                // The walk goes up from the reached view. The control passes if it is that view or
                // one of its parents, for example a row whose child took the touch.
                while (reached != null && reached != control) {
                    reached = reached.getParent() instanceof View ? (View) reached.getParent() : null;
                }
                if (reached == null) {
                    faults.add(what + " is covered");
                }
            } else if (frame.width() == window.getWidth() && frame.height() == window.getHeight()) {
                faults.add(what + " is off the screen");
            }
        }
    }
}
