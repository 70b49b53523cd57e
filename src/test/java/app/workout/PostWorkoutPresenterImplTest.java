package app.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.community.CommunityFragment;
import com.pelvivio.aps.runner.ui.view.community.TabBuddiesActivity;
import com.pelvivio.aps.runner.ui.view.education.EducationManager;
import com.pelvivio.runner.dataset.badge.Badge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.data.Workout;
import app.data.WorkoutUserData;
import app.ui.dialog.RateUsDialog;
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
        final List<String> shown = new ArrayList<>();

        @Override public void showCongratulations() { shown.add("congratulations"); }
        @Override public void close() { shown.add("close"); }
        @Override public void showBadge(Badge b) { shown.add(b.getId()); }
        @Override public void showNoPlan() { shown.add("no plan"); }
    }

    private static RunnerAndroidApplication app() {
        return RunnerAndroidApplication.getInstance();
    }

    private static void complete(Workout workout, double km) {
        WorkoutUserData data = workout.getSessionData(workout.getNextOpenSessionIndex(true));
        data.setStatus(3);
        data.setExercisingTime(30 * 60 * 1000);
        data.stampCompletion();
        data.setEnteredDistance(km);
        data.save(app());
    }

    private static List<String> advance(PostWorkoutPresenterImpl presenter, Steps steps, int times) {
        for (int i = 0; i < times; i++) {
            presenter.advance();
        }
        return steps.shown;
    }

    @Test
    public void afterTheSummaryEachEarnedBadgeThenTheCongratulationsThenTheMainScreenShowsItsFlaggedTipsInOrder()
            throws Exception {
        StandInServer server = Robolectrics.startServer();
        Robolectrics.signIn(server, Robolectrics.account(server, "Mia", "Miles"));
        RateUsDialog.setRated(app(), false);
        // week 3 (index 2) day 1, 5 km: the 3-mile badge
        complete(app().getDefaultTrainingPlan().getWeek(2), 5.0);
        Steps steps = new Steps();
        PostWorkoutPresenterImpl presenter = new PostWorkoutPresenterImpl(app(), 2, true);
        presenter.attachView(steps);

        assertEquals(Collections.singletonList("badge-distance-3-miles"), advance(presenter, steps, 1));
        assertEquals(Arrays.asList("badge-distance-3-miles", "congratulations"), advance(presenter, steps, 1));
        assertEquals(Arrays.asList("badge-distance-3-miles", "congratulations", "close"), advance(presenter, steps, 1));

        // an event detail flags the community tip too; the main screen's queue, walked by its community
        // tab, shows it before the rate tip
        EducationManager.markCompleted(RunnerAndroidMainActivity.class.getName(), "RemindCommunityDialog");
        // the feed loads from the server, so only the call below shows the tips
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        Intent communityTab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabCommunity")).getContentAsIntent();
        TabBuddiesActivity tab = Robolectric.buildActivity(TabBuddiesActivity.class, communityTab).setup().get();
        CommunityFragment host = (CommunityFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        ViewGroup tips = tab.findViewById(R.id.dialog_education);
        host.showEducation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(tips.findViewById(R.id.got_it));        // the community tip
        assertNull(tips.findViewById(R.id.rate_now));
        tips.findViewById(R.id.got_it).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(tips.findViewById(R.id.rate_now));      // then the rate tip
        tips.findViewById(R.id.no_thanks).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, tips.getChildCount());
        assertEquals(false, EducationManager.isPopupShowing(host.getKey()));
        server.stop();
    }

    @Test
    public void aPlanWorkoutWithoutACompletedSessionStopsAtNoPlanThenGoesOnToClose() {
        Steps steps = new Steps();
        // week 8 (index 7) has no completed session, and nobody is signed in: no badges
        PostWorkoutPresenterImpl presenter = new PostWorkoutPresenterImpl(app(), 7, false);
        presenter.attachView(steps);

        assertEquals(Collections.singletonList("no plan"), advance(presenter, steps, 1));
        assertEquals(Arrays.asList("no plan", "close"), advance(presenter, steps, 1));
    }
}
