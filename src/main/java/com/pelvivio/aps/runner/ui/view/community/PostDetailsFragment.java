/*
 * Shows one feed post with its comments and lets the user cheer it, comment on it and, if they
 * wrote it, delete it. The post arrives either as a parcelled summary, shown at once, or as a bare
 * id; in both cases full details are then requested and come back through onEvent(PostEvent),
 * which rebinds the card, cheer button and delete button. Cheers and comments go out through
 * CommentDispatcher and update the screen before the server answers. CommentHighFivePostEvent and
 * RequestFailedEvent then reload the post or reset the cheer button. postId is the shared key for
 * every request and for filtering results, and keyboard callbacks from KeyboardWatcher swap the
 * cheer button for a mask.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.eventbus.CommentHighFivePostEvent;
import com.pelvivio.aps.runner.eventbus.RequestFailedEvent;
import com.pelvivio.aps.runner.eventbus.ResetRequestedEvent;
import com.pelvivio.aps.runner.eventbus.PostEvent;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.model.data.feed.PostComment;
import com.pelvivio.aps.runner.model.data.feed.PostType;
import com.pelvivio.aps.runner.model.dispatchers.CommentDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.FeedDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.FeedNaDispatcher;
import com.pelvivio.aps.runner.presenter.community.BadgePopupPresenter;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.view.community.feed.ViewPost;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.BitmapHelper;
import com.pelvivio.aps.runner.utils.KeyboardWatcher;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements KeyboardListener so the watcher created in onActivityCreated can report keyboard show
 * and hide.
 */
public class PostDetailsFragment extends BaseFragment2 implements KeyboardWatcher.KeyboardListener
{
    /**
     * newInstance fills ARG_POST and newInstanceById fills ARG_POST_ID; both factories set
     * ARG_SHOW_KEYBOARD.
     */
    private static final String ARG_POST = "ARG_POST";
    private static final String ARG_POST_ID = "ARG_POST_ID";
    private static final String ARG_SHOW_KEYBOARD = "ARG_SHOW_KEYBOARD";
    private static final String TAG = PostDetailsFragment.class.getSimpleName();

    private ViewPost viewPost;
    private ImageView cheerButton;
    private EditText commentInput;
    private ScrollView scrollView;
    private TransparentActionBar actionBar;
    private KeyboardWatcher keyboardHelper;
    private View maskView;

    /**
     * When true, the comment box gets focus on first resume, and the view scrolls to the bottom
     * after details load or fail to load.
     */
    private boolean showKeyboard = false;
    /**
     * Null until a summary is passed or a PostEvent arrives; several methods check for that before
     * use.
     */
    private Post post;
    /**
     * Set once in onActivityCreated and used for every request; it is 0 when neither argument was
     * supplied.
     */
    private long postId;
    /**
     * Keeps the initial focus choice to the first resume, so later resumes leave the user's focus
     * alone.
     */
    private boolean firstResume = true;

    /**
     * Passed to every bind of the card; post and comment taps do nothing because this screen
     * already shows the post and its comments.
     */
    private ViewPost.FeedListener postActionListener = new ViewPost.FeedListener()
    {
        @Override
        public void onPostClick(Post post)
        {
            return;
        }

        @Override
        public void onUserClick(long userId, String userDisplayName, boolean isGlobalAccount)
        {
            // Global accounts' profiles open without a session; any other profile first needs a
            // login, and checkLoggedIn opens the account screen when there is none.
            if(!isGlobalAccount && !checkLoggedIn())
            {
                return;
            }

            Intent intent = new Intent(getActivity(), FeedProfileActivity.class);
            intent.putExtra("EXTRA_USER_ID", userId);
            intent.putExtra("EXTRA_USER_DISPLAY_NAME", userDisplayName);
            // True only for a global account viewed while logged out; a global account with a
            // session gives false.
            intent.putExtra("EXTRA_GLOBAL_NO_SESSION", isGlobalAccount && !RunnerAndroidApplication.isUserLoggedIn());
            startActivity(intent);
        }

        @Override
        public void onCommentClick(Post feedContainer)
        {
            // No-op, we already on this page
        }

        @Override
        public boolean onCheerClick(long postId)
        {
            return true;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Watches the details layout; the listener is detached again in onDestroyView.
        keyboardHelper = new KeyboardWatcher(getActivity(), R.id.layout_details);
        keyboardHelper.setKeyboardListener(this);

        // A parcelled post takes precedence; its id replaces any id argument.
        post = getArguments().getParcelable(ARG_POST);
        if(post == null)
        {
            postId = getArguments().getLong(ARG_POST_ID, 0);
        }
        else
        {
            postId = post.getPostId();
        }
        showKeyboard = getArguments().getBoolean(ARG_SHOW_KEYBOARD, false);

        viewPost = getView().findViewById(R.id.viewFeed);
        cheerButton = getView().findViewById(R.id.imageViewCheerBtn);
        commentInput = getView().findViewById(R.id.editTextComment);
        scrollView = getView().findViewById(com.facebook.R.id.scrollView);
        actionBar = getActivity().findViewById(R.id.transparentActionBar);
        maskView = getView().findViewById(R.id.view_mask);

        cheerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts only while unselected, so a cheered post cannot be cheered again. postCheer
                // returns false only when there is no session, and the button is then reset to
                // unselected.
                if(!v.isSelected() && !postCheer())
                {
                    updateCheerButton(false);
                }
            }
        });
        commentInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // onKey fires for both key down and key up, so postComment runs twice per Enter;
                // the first call clears the box and the second stops at the empty-text check.
                // Returning true keeps a newline out of the box.
                if(keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    postComment();
                    return true;
                }
                return false;
            }
        });

        // Shows the summary immediately, while loadPostDetails always fetches the full post to
        // replace it.
        if(post != null)
        {
            viewPost.bind(post, false, postActionListener);
            // isCanCheer false means the user has already cheered, so the button starts selected.
            updateCheerButton(!post.isCanCheer());
        }
        loadPostDetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_post_details, container, false);
    }

    @Override
    public void onDestroyView()
    {
        // Stops keyboard callbacks from reaching views that are being torn down.
        keyboardHelper.detachListener();
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        hideKeyboard(commentInput);
    }

    @Override
    public void onResume()
    {
        super.onResume();


        if(firstResume)
        {
            if(showKeyboard)
            {
                commentInput.requestFocus();
            }
            else
            {
                viewPost.requestFocus();
            }
        }
        firstResume = false;

        // The action bar belongs to the activity, so title, back button and delete button are set
        // again on each resume.
        if(actionBar!=null){
            actionBar.setCenterText(R.string.post_details_label);
            actionBar.showBackButton();
        }

        updateDeleteMenu();
    }

    /**
     * Replaces the shown post with the server copy, which also discards any locally appended
     * comment. hideLoading runs even for an empty event.
     */
    public void onEvent(PostEvent event)
    {
        hideLoading();
        if(event != null && event.getPost() != null)
        {
            this.post = event.getPost();
            viewPost.bind(post, false, postActionListener);
            updateCheerButton(!post.isCanCheer());
            if(showKeyboard)
            {
                scrollToBottomAndFocus();
            }

            updateDeleteMenu();
        }
    }

    /**
     * Maps the failed API path to an action name for the error dialog; an unmatched path leaves
     * actionName null, so no dialog appears and hideLoading is not called.
     */
    public void onEvent(RequestFailedEvent event)
    {
        String actionName = null;
        if("/getPostDetails".equalsIgnoreCase(event.getApiMethod()))
        {
            if(showKeyboard)
            {
                // Even when loading fails, the comment box is still brought into view if the
                // keyboard was requested.
                scrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        commentInput.requestFocus();
                    }
                });
            }
            actionName = "load feed";
        }
        else
            if("/getUserSummary".equalsIgnoreCase(event.getApiMethod()))
            {
                actionName = "get user summary";
            }
            else
                if("/postHighFive".equalsIgnoreCase(event.getApiMethod()))
                {
                    // The cheer did not go through, so the optimistic selection is undone and the
                    // post reloaded to show the server's cheer state.
                    updateCheerButton(false);
                    loadPostDetails();
                    actionName = "post cheer";
                }
                else
                    if("/postComment".equalsIgnoreCase(event.getApiMethod()))
                    {
                        // Reloading replaces the post, removing the comment that addLocalComment
                        // appended.
                        loadPostDetails();
                        actionName = "post comment";
                    }
                    else if("/deletePosts".equalsIgnoreCase(event.getApiMethod()))
                    {
                        actionName = "delete post";
                    }
        if(actionName != null)
        {
            showErrorDialog(event.getError().getCustomerFriendlyTitle(), event.getError()
                    .getCustomerFriendlyMessage(actionName));
            hideLoading();
        }
    }

    public void onEvent(CommentHighFivePostEvent event)
    {
        // Results for other posts are ignored by comparing against postId.
        if(event != null && event.getPostId() == postId)
        {
            // log flurry
            if(event.isComment())
            {
                logFlurryEvent(!event.isSuccess() ? "SOCIAL_POST_FAILED_ON_AD_OF_GLOBAL_ACCOUNT" : "SOCIAL_POSTED_ON_AD_OF_GLOBAL_ACCOUNT");
            }
            else
            {
                logFlurryEvent(!event.isSuccess() ? "SOCIAL_POST_FAIELD_ON_GLOBAL_ACCOUNT" : "SOCIAL_POSTED_ON_AD_OF_GLOBAL_ACCOUNT");
            }

            // Badges are shown only for cheer results, using the total cheers the event carries.
            if(!event.isComment())
            {
                BadgePopupPresenter presenter = new BadgePopupPresenter(getActivity());
                presenter.showBadges(event.getTotalCheers());
            }

            // A failed cheer undoes the selection made in postCheer; a failed comment needs no
            // undo here.
            if(!event.isComment() && !event.isSuccess())
            {
                updateCheerButton(false);
            }

            // A success reloads the post, so the card shows the server's cheers and comments.
            if(event.isSuccess()){
                loadPostDetails();
            }
        }
    }

    @Override
    public void onKeyboardShown(int height)
    {
        // keyboard is shown, hide cheer button
        maskView.setVisibility(View.VISIBLE);
        cheerButton.setVisibility(View.GONE);
        // The host activity has its own mask, which is toggled only when it is a
        // PostDetailsActivity.
        if(getActivity() != null && (getActivity() instanceof PostDetailsActivity))
            ((PostDetailsActivity)getActivity()).setMaskVisible(true);
        scrollToBottomAndFocus();
    }

    @Override
    public void onKeyboardHidden()
    {
        // keyboard is hidden, show cheer button
        maskView.setVisibility(View.GONE);
        cheerButton.setVisibility(View.VISIBLE);
        if(getActivity() != null && (getActivity() instanceof PostDetailsActivity))
            ((PostDetailsActivity)getActivity()).setMaskVisible(false);
    }

    public void onRetry()
    {
        loadPostDetails();
    }

    /**
     * A reset closes the whole host activity rather than just this fragment.
     */
    public void onEvent(ResetRequestedEvent event)
    {
        if(getActivity() != null)
        {
            getActivity().finish();
        }
    }

    /**
     * deletePost runs only from the positive button; cancel simply dismisses the dialog.
     */
    private void showDeleteConfirmDialog(){
        if(getActivity()==null)
            return;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.post_details_delete_title)
                .setMessage(R.string.post_details_delete_message)
                .setPositiveButton(R.string.post_details_delete, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deletePost();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * Connectivity is checked before the session, so an offline, logged-out user sees the network
     * alert. A failed delete comes back as RequestFailedEvent with "/deletePosts".
     */
    private void deletePost(){
        if(RunnerAndroidApplication.isNetworkConnected())
        {
            if(RunnerAndroidApplication.isUserLoggedIn())
            {
                FeedDispatcher.getInstance().deletePost(postId);
            }
            else
            {
                showAlert(R.string.exception_title_app, getString(R.string.exception_message_session_missed, "delete post"));
            }
        }
        else
        {
            showAlert(R.string.exception_title_connection, getString(R.string.exception_message_network_unavailable, "delete post"));
        }
    }

    /**
     * Logged-in users load through FeedDispatcher and logged-out users through FeedNaDispatcher,
     * so anyone can view the post; results arrive as PostEvent or RequestFailedEvent.
     */
    private void loadPostDetails()
    {
        if(RunnerAndroidApplication.isNetworkConnected())
        {
            if(RunnerAndroidApplication.isUserLoggedIn())
            {
                FeedDispatcher.getInstance().getPostDetails(postId);
            }
            else
            {
                FeedNaDispatcher.getInstance().getPostDetails(postId);
            }
        }
        else
        {
            showAlert(R.string.exception_title_connection, getString(R.string.exception_message_network_unavailable, "load post details"));
        }
    }

    /**
     * Returns false only for a missing session; offline it shows an alert and still returns true,
     * leaving the button unselected. The button is selected right after the request is dispatched,
     * before any reply.
     */
    private boolean postCheer()
    {
        if(!checkLoggedIn())
        {
            return false;
        }
        if(RunnerAndroidApplication.isNetworkConnected())
        {
            logFlurryEvent("SOCIAL_POSTING_ON_AD_OF_GLOBAL_ACCOUNT");
            CommentDispatcher.getInstance().postHighFive(postId);
            updateCheerButton(true);
        }
        else
        {
            showAlert(R.string.exception_title_connection, getString(R.string.exception_message_network_unavailable, "post cheer"));
        }
        return true;
    }

    private void postComment()
    {
        if(!checkLoggedIn())
        {
            return;
        }

        // Empty text returns early, which also absorbs the second Enter callback.
        String commentContent = commentInput.getText().toString();
        if(TextUtils.isEmpty(commentContent))
        {
            return;
        }

        commentInput.setText("");
        hideKeyboard(commentInput);

        if(RunnerAndroidApplication.isNetworkConnected())
        {
            logFlurryEvent("SOCIAL_POSTING_ON_AD_OF_GLOBAL_ACCOUNT");
            CommentDispatcher.getInstance().postComment(postId, commentContent);
            // Appends the comment locally after dispatch so it appears without waiting for a
            // reload.
            addLocalComment(commentContent);
        }
        else
        {
            showAlert(R.string.exception_title_connection, getString(R.string.exception_message_network_unavailable, "post comment"));
        }
    }

    private void scrollToBottomAndFocus()
    {
        // Posting defers the scroll until after layout, so fullScroll sees the final content
        // height including a newly bound comment.
        scrollView.post(() -> {
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            commentInput.requestFocus();
        });
    }

    /**
     * The delete button appears only when the loaded post's author id equals the current user's
     * id; with no post, no author or no user it is hidden.
     */
    private void updateDeleteMenu(){
        if(actionBar==null)
            return;
        if(post!=null && post.getAuthor()!=null){
            MobileUser currentUser= UserSession.load().getCurrentUser();
            if(currentUser!=null && post.getAuthor().getMobilePersonId()==currentUser.getUserId()){
                actionBar.showRightButton(R.string.post_details_delete, new View.OnClickListener(){
                    @Override
                    public void onClick(View v)
                    {
                        showDeleteConfirmDialog();
                    }
                });
                return;
            }
        }

        actionBar.hideRightButton();
    }

    /**
     * Opens the account screen and returns false when there is no session; with no activity
     * attached it returns true without checking the session.
     */
    private boolean checkLoggedIn()
    {
        if(getActivity() != null && !RunnerAndroidApplication.isUserLoggedIn())
        {
            Intent intent = new Intent(getActivity(), CustomisePassportActivity.class);
            intent.putExtra("EXTRA_CREATE_ACCOUNT", false);
            startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Selected state mirrors "cheered"; a cheered button shows the selected icon tinted with the
     * trainer theme's highlight colour, otherwise the plain icon.
     */
    private void updateCheerButton(boolean isCheered)
    {
        cheerButton.setSelected(isCheered);
        if(isCheered) // cheered: tinted icon
        {
            int id = RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHighlightColor();
            int color = ContextCompat.getColor(getContext(), id);

            Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.ic_feed_cheer_selected);

            BitmapHelper.applyTintToView(source, cheerButton, color);
        }
        else
        {
            cheerButton.setImageResource(R.drawable.ic_feed_cheer);
        }

    }

    /**
     * Needs an attached activity, since it fetches the input method service from it.
     */
    public void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Used when a post summary is already at hand, so the card can be shown before details load.
     */
    public static PostDetailsFragment newInstance(Post postSummary, boolean showKeyboard)
    {
        PostDetailsFragment fragment = new PostDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_POST, postSummary);
        args.putBoolean(ARG_SHOW_KEYBOARD, showKeyboard);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used when only the id is known; the card stays empty until the PostEvent arrives.
     */
    public static PostDetailsFragment newInstanceById(long postId, boolean showKeyboard)
    {
        PostDetailsFragment fragment = new PostDetailsFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_POST_ID, postId);
        args.putBoolean(ARG_SHOW_KEYBOARD, showKeyboard);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the comment from the current session user; with no user, or no post loaded yet,
     * nothing is shown.
     */
    private void addLocalComment(String content)
    {
        MobileUser currentUser = UserSession.load().getCurrentUser();
        if(currentUser == null)
        {
            return;
        }

        PostComment postComment = new PostComment(currentUser.getUserId(), currentUser.getFullName(), content, currentUser.getPictureUrl(), new Date(), MobileUser.UserType.DEFAULT);
        // With no post loaded yet there is nothing to append to. A later reload shows the comment.
        if(post == null)
        {
            return;
        }
        // The count goes up by one, e.g. 4 becomes 5, so the total matches the appended comment
        // until the next reload.
        post.setCommentTotal(post.getCommentTotal() + 1);
        List<PostComment> comments = post.getComments();
        // A post without a comment list gets a new one, so the first comment can be added.
        if(comments == null)
        {
            comments = new ArrayList<PostComment>();
        }
        comments.add(postComment);
        post.setComments(comments);
        viewPost.bind(post, false, postActionListener);
        scrollToBottomAndFocus();
    }

    /**
     * Logs only for posts of type IMAGEANDLINK, passing the author's display name as the
     * parameter; with no post or any other type nothing is logged.
     */
    private void logFlurryEvent(String eventName)
    {
        if(post != null && PostType.IMAGEANDLINK == post.getPostType())
        {
            // prepare parameters
            Map<String, String> params = new HashMap<String, String>();
            params.put("GLOBAL_ACCOUNT_NAME", post.getAuthor().getDisplayName());
            FlurryAgent.logEvent(eventName, params);
        }
    }
}
