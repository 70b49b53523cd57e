package com.pelvivio.aps.runner.ui.view.community;

import static com.pelvivio.aps.runner.Robolectrics.account;
import static com.pelvivio.aps.runner.Robolectrics.await;
import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static com.pelvivio.aps.runner.Robolectrics.shownWith;
import static com.pelvivio.aps.runner.Robolectrics.signIn;
import static com.pelvivio.aps.runner.Robolectrics.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.community.ImagePostType;
import com.pelvivio.aps.runner.presenter.community.PostListContract;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.community.feed.ViewPost;
import com.pelvivio.aps.runner.ui.view.community.postlist.PostListAdapter;
import com.pelvivio.aps.runner.ui.view.community.postlist.PostListFragment;
import com.pelvivio.aps.runner.ui.view.share.CommunityPostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Accounts;
import standin.CommunityEndpoints;
import standin.StandInServer;

/**
 * The community jobs through the screens as the app opens them, on the stand-in server: guest
 * feed, posting and commenting, high fives and news, deleting, profiles and following.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class CommunityJobsTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Done before any screen is built, so the main screen never starts the onboarding.
        RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup drives the activity to resumed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the community tab from the main screen's recorded intent on the given page. */
    private TabBuddiesActivity openTab(int page) {
        // A new main screen each time, so the tab loads for whoever is signed in at that moment.
        RunnerAndroidMainActivity main = Robolectric.buildActivity(RunnerAndroidMainActivity.class).setup().get();
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabCommunity")).getContentAsIntent();
        TabBuddiesActivity tab = launch(TabBuddiesActivity.class, intent);
        ((ViewPager) tab.findViewById(R.id.view_pager)).setCurrentItem(page);
        return tab;
    }

    /** The texts of the shown text views under the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Text views that are not shown are skipped, and group children are walked depth-first, so
        // texts come out in the order they stand.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The page of the tab's feed of the type. */
    private static View feed(TabBuddiesActivity tab, PostListContract.FeedType type) {
        CommunityFragment community = (CommunityFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        // Pages are matched by feed type, not by pager position; the test fails if the page's
        // fragment does not exist.
        for (Fragment page : community.getChildFragmentManager().getFragments()) {
            if (page instanceof PostListFragment && ((PostListFragment) page).getFeedType() == type) {
                return page.getView();
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** How many shown text views under root hold the text. */
    private static int count(View root, String text) {
        int n = 0;
        for (String shown : texts(root)) {
            // Counts text views that contain the text as a substring, so one row holding it in two
            // views counts twice.
            n += shown.contains(text) ? 1 : 0;
        }
        return n;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void guestSeesPublicPostsButNotFriendsPosts() throws Exception {
        Accounts.Account runner = account(server, "Rita", "Runner");
        server.community().putPost(runner.id, "Finished week one", "WORKOUT_COMPLETE", "PUBLIC", null, null, null);
        // One public and one followers-only post by the same author; a guest must see only the
        // first.
        server.community().putPost(runner.id, "Only for my followers", "WORKOUT_COMPLETE", "FRIENDS", null, null, null);

        TabBuddiesActivity tab = openTab(2);
        View post = await(() -> shownWith(root(tab), ViewPost.class, "Finished week one"));
        screenshot(tab, "community-public-guest");
        // The row's texts are passed as the message, so a failure shows what the row held.
        assertTrue(texts(post).toString(), texts(post).contains("Rita Runner completed a workout"));
        assertFalse(texts(root(tab)).toString().contains("Only for my followers"));
        // the friends page asks a guest to sign in
        ((ViewPager) tab.findViewById(R.id.view_pager)).setCurrentItem(1);
        await(() -> tab.findViewById(R.id.layout_not_sign_in).isShown() ? true : null);
    }

    @Test
    public void postMadeInTheAppShowsInTheFeedWithItsComment() throws Exception {
        Accounts.Account me = account(server, "Mia", "Miles");
        signIn(server, me);

        // the badge screen's share: the post screen with the badge image
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityPostActivity.start(host, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "My first badge",
                "Say something", ImagePostType.BADGE);
        CommunityPostActivity poster = launch(CommunityPostActivity.class, shadowOf(host).getNextStartedActivity());
        screenshot(poster, "community-post");
        // The right-hand view of the action bar sends the post.
        poster.findViewById(R.id.text_view_right).performClick();
        await(() -> poster.isFinishing() ? true : null);
        // lastPostId stays null until the server has stored a post by this author, so await also
        // waits for the upload.
        CommunityEndpoints.Post stored = server.community().post(await(() -> lastPostId(me)));
        assertEquals("My first badge", stored.message);
        assertEquals("BADGE", stored.type);

        // the friends feed shows it; a tap on its comment button opens the details to comment
        TabBuddiesActivity tab = openTab(1);
        View row = await(() -> shownWith(root(tab), ViewPost.class, "My first badge"));
        screenshot(tab, "community-friends-feed");
        // Exactly once, so the post is not listed twice in the friends feed.
        assertEquals(1, count(feed(tab, PostListContract.FeedType.FRIENDS), "My first badge"));
        row.findViewById(R.id.imageViewCommentBtn).performClick();
        Intent details = shadowOf(tab).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), details.getComponent().getClassName());
        PostDetailsActivity detailsScreen = launch(PostDetailsActivity.class, details);
        EditText input = detailsScreen.findViewById(R.id.editTextComment);
        input.setText("Proud of it");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // stored is the server's own object, so its comment list fills in place once the comment
        // arrives.
        await(() -> stored.comments.isEmpty() ? null : true);
        screenshot(detailsScreen, "community-post-details");

        // A fresh tab reloads the feed, which must now carry the comment.
        TabBuddiesActivity again = openTab(1);
        View commented = await(() -> shownWith(root(again), ViewPost.class, "Proud of it"));
        assertTrue(texts(commented).contains("My first badge"));
    }

    @Test
    public void commentOnAPostOpenedByIdThatDidNotLoadKeepsTheScreenOpen() throws Exception {
        signIn(server, account(server, "Mia", "Miles"));
        // as a news item opens it; the post is gone from the server, so its details never load
        PostDetailsActivity details = launch(PostDetailsActivity.class,
                new Intent(RunnerAndroidApplication.getInstance(), PostDetailsActivity.class).putExtra("EXTRA_POST_ID", 999));
        EditText input = details.findViewById(R.id.editTextComment);
        input.setText("Nice one");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Checked right after the enter key: sending the comment does not close the screen.
        assertFalse(details.isFinishing());
    }

    /**
     * Set by publicFeedRow, so the caller can read the intents that tab started.
     */
    private TabBuddiesActivity feedTab;

    /** Signs in the reader and opens the public feed (feedTab); gives the row of the post with the message. */
    private View publicFeedRow(Accounts.Account reader, String message) throws Exception {
        signIn(server, reader);
        feedTab = openTab(2);
        return await(() -> shownWith(root(feedTab), ViewPost.class, message));
    }

    @Test
    public void highFiveReachesTheAuthorsNews() throws Exception {
        Accounts.Account rita = account(server, "Rita", "Runner");
        Accounts.Account mia = account(server, "Mia", "Miles");
        CommunityEndpoints.Post post = server.community().putPost(rita.id, "Hill repeats", "WORKOUT_COMPLETE", "PUBLIC", null, null, null);
        publicFeedRow(mia, "Hill repeats").findViewById(R.id.imageViewCheerBtn).performClick();
        // The server records the high five under the reader's account id.
        await(() -> post.highFives.contains(mia.id) ? true : null);

        // the author opens the news from the community tab's bell
        signIn(server, rita);
        TabBuddiesActivity ritasTab = openTab(0);
        ritasTab.findViewById(R.id.image_view_notification).performClick();
        CommunityContainerActivity news = launch(CommunityContainerActivity.class, shadowOf(ritasTab).getNextStartedActivity());
        await(() -> texts(root(news)).contains("Mia Miles gave a high five") ? true : null);
        screenshot(news, "community-news");
    }

    @Test
    public void highFiveOnThePostDetailsShowsOnItsCard() throws Exception {
        Accounts.Account rita = account(server, "Rita", "Runner");
        Accounts.Account mia = account(server, "Mia", "Miles");
        CommunityEndpoints.Post post = server.community().putPost(rita.id, "Tempo run", "WORKOUT_COMPLETE", "PUBLIC", null, null, null);
        View row = publicFeedRow(mia, "Tempo run");
        row.findViewById(R.id.imageViewCommentBtn).performClick();
        PostDetailsActivity details = launch(PostDetailsActivity.class, shadowOf(feedTab).getNextStartedActivity());
        // The details content is the view of the fragment with this tag.
        View screen = details.getSupportFragmentManager().findFragmentByTag("fragment_FeedDetailsFragment").getView();
        screen.findViewById(R.id.imageViewCheerBtn).performClick();
        await(() -> post.highFives.contains(mia.id) ? true : null);

        // the card shows the cheer without leaving the screen
        View card = screen.findViewById(R.id.viewFeed);
        // The card's count text begins with the like count once the cheer is back.
        await(() -> texts(card).stream().anyMatch(text -> text.startsWith("1 Like - ")) ? true : null);
    }

    @Test
    public void authorDeletesOwnPost() throws Exception {
        Accounts.Account mia = account(server, "Mia", "Miles");
        CommunityEndpoints.Post post = server.community().putPost(mia.id, "Delete me", "WORKOUT_COMPLETE", "PUBLIC", null, null, null);
        signIn(server, mia);
        TabBuddiesActivity tab = openTab(2);
        View row = await(() -> shownWith(root(tab), ViewPost.class, "Delete me"));
        row.findViewById(R.id.imageViewCommentBtn).performClick();
        PostDetailsActivity details = launch(PostDetailsActivity.class, shadowOf(tab).getNextStartedActivity());
        // await returns the delete view itself once it is shown, because any non-null value ends
        // the wait.
        View delete = await(() -> details.findViewById(R.id.viewActionBarRight).isShown() ? details.findViewById(R.id.viewActionBarRight) : null);
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> details.isFinishing() ? true : null);
        // After the confirmation the server no longer has the post.
        assertNull(server.community().post(post.id));
    }

    @Test
    public void followingFromTheProfileMovesTheUserIntoTheFollowingList() throws Exception {
        Accounts.Account rita = account(server, "Rita", "Runner");
        Accounts.Account mia = account(server, "Mia", "Miles");
        server.community().putPost(rita.id, "Long run Sunday", "WORKOUT_COMPLETE", "PUBLIC", null, null, null);
        signIn(server, mia);

        // the post's author name opens her profile
        TabBuddiesActivity tab = openTab(2);
        ViewPost row = await(() -> shownWith(root(tab), ViewPost.class, "Long run Sunday"));
        TextView title = row.findViewById(R.id.textViewDisplayNameAndTitle);
        Spanned text = (Spanned) title.getText();
        // The author's name is a clickable span inside the title; calling onClick on the first
        // span does what a tap on the name does.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(title);
        FeedProfileActivity profile = launch(FeedProfileActivity.class, shadowOf(tab).getNextStartedActivity());
        TextView button = profile.findViewById(R.id.textViewBtn);
        // Waits until both the follow button and the profile's own post list are shown.
        await(() -> button.isShown() && shownWith(root(profile), ViewPost.class, "Long run Sunday") != null ? true : null);
        assertEquals("Rita Runner", ((TextView) profile.findViewById(R.id.textViewDisplayName)).getText().toString());
        assertEquals("Follow", button.getText().toString());
        screenshot(profile, "community-profile");

        button.performClick();
        ViewGroup options = profile.findViewById(R.id.dialog_options);
        // The button opens a list of options, and the Follow entry in it sends the request.
        shownWith(options, TextView.class, "Follow").performClick();
        // As these tests use it, followState 1 means following and 2 means a request waiting for
        // approval.
        await(() -> server.community().followState(mia.id, rita.id) == 1 ? true : null);
        await(() -> "Following".equals(button.getText().toString()) ? true : null);

        // her own header's following count opens the connections on the following page
        TabBuddiesActivity mine = openTab(0);
        View following = mine.findViewById(R.id.layout_following);
        await(() -> "1".equals(((TextView) mine.findViewById(R.id.textViewFollowing)).getText().toString()) ? true : null);
        following.performClick();
        CommunityContainerActivity connections = launch(CommunityContainerActivity.class, shadowOf(mine).getNextStartedActivity());
        await(() -> shownWith(root(connections), TextView.class, "Rita Runner"));
        screenshot(connections, "community-following");
    }

    @Test
    public void feedPagesFiveAtATimeNewestFirst() throws Exception {
        Accounts.Account rita = account(server, "Rita", "Runner");
        // Posts are created in order from Run 1 to Run 7, so newest first means Run 7 first.
        for (int i = 1; i <= 7; i++) {
            server.community().putPost(rita.id, "Run " + i, "WORKOUT_COMPLETE", "PUBLIC", null, null, null);
        }
        TabBuddiesActivity tab = openTab(2);
        RecyclerView list = feed(tab, PostListContract.FeedType.PUBLIC).findViewById(R.id.recycler_view);
        PostListAdapter adapter = (PostListAdapter) list.getAdapter();
        // The first load brings at least five posts; scrolling to the last item makes the list ask
        // for the next page.
        await(() -> adapter.getPosts().size() >= 5 ? true : null);
        list.scrollToPosition(adapter.getItemCount() - 1);
        await(() -> adapter.getPosts().size() == 7 ? true : null);
        List<String> messages = new ArrayList<>();
        for (com.pelvivio.aps.runner.model.data.feed.Post post : adapter.getPosts()) {
            messages.add(post.getMessage());
        }
        assertEquals(Arrays.asList("Run 7", "Run 6", "Run 5", "Run 4", "Run 3", "Run 2", "Run 1"), messages);
        // the second page was short: no load-more row after it
        assertEquals(7, adapter.getItemCount());
    }

    @Test
    public void followOfAPrivateProfileWaitsForApproval() throws Exception {
        Accounts.Account rita = account(server, "Rita", "Runner");
        // Marking the author's profile as not public before anything else makes the follow below a
        // request.
        rita.profile.put("public", "false");
        Accounts.Account mia = account(server, "Mia", "Miles");
        server.community().putPost(rita.id, "For my followers", "WORKOUT_COMPLETE", "FRIENDS", null, null, null);
        signIn(server, mia);
        // The profile is opened directly from extras, since no public post by her exists to tap.
        FeedProfileActivity profile = launch(FeedProfileActivity.class, new Intent(RunnerAndroidApplication.getInstance(), FeedProfileActivity.class)
                .putExtra("EXTRA_USER_ID", rita.id).putExtra("EXTRA_USER_DISPLAY_NAME", "Rita Runner")
                .putExtra("EXTRA_GLOBAL_NO_SESSION", false));
        TextView button = profile.findViewById(R.id.textViewBtn);
        await(() -> button.isShown() ? true : null);
        button.performClick();
        shownWith(profile.findViewById(R.id.dialog_options), TextView.class, "Follow").performClick();
        await(() -> "Requested".equals(button.getText().toString()) ? true : null);
        assertEquals(2, server.community().followState(mia.id, rita.id));

        // Rita accepts the request on her followers page
        signIn(server, rita);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With false, the connections screen opens on the followers page, where the request is
        // listed.
        CommunityContainerActivity.startConnections(host, false);
        CommunityContainerActivity connections = launch(CommunityContainerActivity.class, shadowOf(host).getNextStartedActivity());
        // The request row is the LinearLayout holding the requester's name.
        View request = await(() -> shownWith(root(connections), LinearLayout.class, "Mia Miles"));
        request.findViewById(R.id.action_accept).performClick();
        await(() -> server.community().followState(mia.id, rita.id) == 1 ? true : null);

        // now Mia's friends feed has Rita's followers-only post
        signIn(server, mia);
        TabBuddiesActivity tab = openTab(1);
        await(() -> shownWith(feed(tab, PostListContract.FeedType.FRIENDS), ViewPost.class, "For my followers"));
    }

    @Test
    public void userFoundBySearchIsFollowedAndListed() throws Exception {
        Accounts.Account rita = account(server, "Rita", "Runner");
        account(server, "Paul", "Pacer");
        Accounts.Account mia = account(server, "Mia", "Miles");
        signIn(server, mia);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityContainerActivity.startConnections(host, true);
        CommunityContainerActivity connections = launch(CommunityContainerActivity.class, shadowOf(host).getNextStartedActivity());

        // the action bar's add-people button opens the find-friends page
        ViewGroup right = (ViewGroup) connections.findViewById(R.id.viewActionBarRight).getParent();
        for (int i = 0; i < right.getChildCount(); i++) {
            if (right.getChildAt(i).isShown() && right.getChildAt(i).hasOnClickListeners()) {
                right.getChildAt(i).performClick();
            }
        }
        // Runs the posted work, such as the fragment change to the find-friends page.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        connections.findViewById(R.id.textViewAlertNotNew).performClick();
        EditText search = ((com.activenetwork.android.provider.SearchBox) connections.findViewById(R.id.searchbox)).getEditText();
        search.requestFocus();
        // Setting the text on the search box's field starts the search.
        search.setText("rita");
        View row = await(() -> shownWith(connections.findViewById(R.id.userListView), LinearLayout.class, "Rita Runner"));
        // The other account's surname must not appear, so exactly one of the two surnames is
        // listed.
        assertEquals(1, count(connections.findViewById(R.id.userListView), "Runner") + count(connections.findViewById(R.id.userListView), "Pacer"));
        screenshot(connections, "community-find-friends");
        row.findViewById(R.id.action_button).performClick();
        await(() -> server.community().followState(mia.id, rita.id) == 1 ? true : null);

        // back on the connections, the following page lists her
        connections.getSupportFragmentManager().popBackStackImmediate();
        await(() -> shownWith(root(connections), LinearLayout.class, "Rita Runner"));
    }

    private Long lastPostId(Accounts.Account author) {
        // Null until the server holds a post by the author, which lets await keep polling.
        CommunityEndpoints.Post last = server.community().lastPostOf(author.id);
        return last == null ? null : last.id;
    }
}
