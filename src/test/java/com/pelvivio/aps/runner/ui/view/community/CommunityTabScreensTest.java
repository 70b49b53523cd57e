/*
 * Checks the community tab as a signed-out user sees it, opened from the intent the main screen's
 * TabHost records for it so that it gets the same extras it gets in the app. setUp finishes first
 * launch and requires that no user is signed in. openGuestList moves the pager to page 1, idles
 * the main looper and picks the GuestPostListFragment out of CommunityFragment's child fragments.
 * Activities the tab starts are read from its shadow's started-activity queue, which findStarted
 * and drainStarted consume in order. The reminder test clears its preference first so that the
 * first-visit path runs.
 */
package com.pelvivio.aps.runner.ui.view.community;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.community.postlist.GuestPostListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The community tab as the main screen opens it, signed out: the guest post list with its sign-in
 * prompt, the passport screen the prompts open, and the one-time community reminder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class CommunityTabScreensTest {

    @Before
    public void setUp() {
        // This runs before any activity is built, so the main screen and the tab open with first
        // launch already finished.
        RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
        // The tests below expect the sign-in prompts, so a session left signed in would break
        // them; this check makes that fail here first.
        assertFalse(RunnerAndroidApplication.isUserLoggedIn());
    }

    /** The tab's intent as the main screen records it. */
    private Intent communityTabIntent() {
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        // Two shadows are chained here: the TabHost's shadow finds the spec tagged "tabCommunity",
        // and that TabSpec's shadow gives back the intent it was set up with.
        return shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabCommunity")).getContentAsIntent();
    }

    private TabBuddiesActivity openTab() {
        // setup() runs create, start, resume and visible, so the tab's views exist when this
        // returns.
        return Robolectric.buildActivity(TabBuddiesActivity.class, communityTabIntent()).setup().get();
    }

    /** Opens the tab on its guest feed page and lets the (failing) feed request come back. */
    private GuestPostListFragment openGuestList(TabBuddiesActivity tab) throws Exception {
        ViewPager pager = tab.findViewById(R.id.view_pager);
        // Page 1 is the guest feed; page 0 is the page ProfileAndContactsTest.openMyPage uses.
        pager.setCurrentItem(1);
        // Idling runs the fragment work that the page change posted, so the child fragments exist
        // before the search below.
        shadowOf(Looper.getMainLooper()).idle();
        CommunityFragment community = (CommunityFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        GuestPostListFragment guest = null;
        // If several fragments match, the last one wins; if none match, guest stays null and the
        // assertion fails.
        for (Fragment f : community.getChildFragmentManager().getFragments()) {
            if (f instanceof GuestPostListFragment) {
                guest = (GuestPostListFragment) f;
            }
        }
        assertNotNull(guest);
        // the feed host is out of reach here: wait until the load is over (spinner off)
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return guest;
    }

    @Test
    public void tabOpensSignedOutWithGuestListAndSignInPrompt() throws Exception {
        TabBuddiesActivity tab = openTab();
        GuestPostListFragment guest = openGuestList(tab);
        screenshot(tab, "community-tab-signed-out");

        View header = tab.findViewById(R.id.view_community_user_header);
        assertEquals(View.VISIBLE, header.findViewById(R.id.text_view_sign_in).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.layout_user_summary).getVisibility());
        View page = guest.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_not_sign_in).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.text_view_no_posts).getVisibility());
        // isShown also checks every ancestor, so this shows the prompt is really on screen and not
        // just marked visible inside a hidden container.
        assertTrue(((View) page.findViewById(R.id.layout_not_sign_in).getParent()).isShown());
        assertFalse(tab.isFinishing());
    }

    @Test
    public void signInPromptsOpenThePassportScreen() throws Exception {
        TabBuddiesActivity tab = openTab();
        GuestPostListFragment guest = openGuestList(tab);
        // Opening the tab can start other activities, such as the reminder; emptying the queue
        // first makes the next read return the activity the click starts.
        drainStarted(tab);

        // the header's sign-in button: plain passport screen
        tab.findViewById(R.id.text_view_sign_in).performClick();
        Intent signIn = shadowOf(tab).getNextStartedActivity();
        assertEquals(CustomisePassportActivity.class.getName(), signIn.getComponent().getClassName());
        // No EXTRA_CREATE_ACCOUNT extra means the plain sign-in screen opens.
        assertFalse(signIn.hasExtra("EXTRA_CREATE_ACCOUNT"));

        // the guest list's message: "Sign in" opens sign-in, "create an account" the join form
        TextView message = guest.getView().findViewById(R.id.text_view_message);
        Spanned text = (Spanned) message.getText();
        assertEquals("Sign in or create an account to see the posts of the runners you follow.", text.toString());
        // There must be exactly two spans, one for each link text; each span is clicked and the
        // queue read right after, so every started intent pairs with the span just clicked.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        for (ClickableSpan span : spans) {
            String linked = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            span.onClick(message);
            Intent started = shadowOf(tab).getNextStartedActivity();
            assertEquals(CustomisePassportActivity.class.getName(), started.getComponent().getClassName());
            if (linked.equals("Sign in")) {
                assertFalse(started.hasExtra("EXTRA_CREATE_ACCOUNT"));
            } else {
                assertEquals("create an account", linked);
                assertTrue(started.getBooleanExtra("EXTRA_CREATE_ACCOUNT", false));
            }
        }
    }

    @Test
    public void reminderShowsOnlyOnTheFirstVisit() throws Exception {
        // commit() writes synchronously, so the preference is already removed before the tab is
        // opened.
        PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance()).edit()
                .remove("PREFERENCE_REMIND_COMMUNITY").commit();
        TabBuddiesActivity first = openTab();
        // The reminder need not be the first activity the tab starts, so findStarted skips any
        // others.
        Intent remind = findStarted(first, RemindCommunityActivity.class);
        assertNotNull(remind);
        assertTrue(RemindCommunityActivity.isRemindEnabled(first));

        RemindCommunityActivity reminder = Robolectric.buildActivity(RemindCommunityActivity.class, remind).setup().get();
        screenshot(reminder, "community-reminder");
        // Tapping "got it" has to finish the reminder screen.
        reminder.findViewById(R.id.textViewGotIt).performClick();
        assertTrue(reminder.isFinishing());

        TabBuddiesActivity second = openTab();
        // Null here means the second tab's queue ran dry without the reminder.
        assertNull(findStarted(second, RemindCommunityActivity.class));
    }

    /**
     * Each read removes one intent, so every intent before the match is thrown away; a later read
     * sees only what was started after it, and null comes back once the queue is empty.
     */
    private static Intent findStarted(Activity activity, Class<?> target) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (target.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static void drainStarted(Activity activity) {
        // The body is empty on purpose: each call removes one entry, so looping until null empties
        // the queue.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

}
