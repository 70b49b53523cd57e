/*
 * Extends the post list for users who may be signed out. When signed out, it shows a message with
 * clickable "sign in" and "create account" phrases instead of the no-posts text. It remembers the
 * last sign-in state and user id it saw. On resume, and when a pending reload is consumed, it
 * compares them with the current session and reloads the feed when either has changed. Resetting
 * the remembered state in onViewCreated forces the next check to reload and to refresh the message
 * for the new view.
 */
package com.pelvivio.aps.runner.ui.view.community.postlist;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.presenter.community.PostListContract;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;

public class GuestPostListFragment extends PostListFragment {

    private View signInLayout;
    private View noPostsView;
    private View notSignedInView;

    /**
     * When set, the next onResume triggers one reload and then clears the flag.
     */
    private boolean refreshRequested = false;

    /**
     * Null means no sign-in state has been seen yet, so the next check always treats it as changed
     * and reloads.
     */
    protected Boolean lastSignedIn = null;
    /**
     * Holds -1 while signed out. Otherwise it is the id of the user whose feed was last loaded.
     */
    protected long lastUserId = -1;

    /**
     * Opens the same passport screen as openSignIn, but with the create-account extra set to true.
     */
    private void openCreateAccount() {
        Intent registerIntent = new Intent(getContext(), CustomisePassportActivity.class);
        registerIntent.putExtra("EXTRA_CREATE_ACCOUNT", true);
        startActivity(registerIntent);
    }

    private void openSignIn() {
        Intent registerIntent = new Intent(getContext(), CustomisePassportActivity.class);
        startActivity(registerIntent);
    }

    @Override
    protected boolean consumePendingReload() {
        // When the base class has already reloaded for a pending reset, this returns false without
        // running the sign-in checks.
        if (super.consumePendingReload()) {
            return false;
        }

        boolean isLoggedIn = RunnerAndroidApplication.isUserLoggedIn();

        boolean reloadRequired = false;

        // For example, on the first check after a view is created, lastSignedIn is null, so it
        // records the state, reloads and updates the empty message. A later check where the user
        // switched accounts while staying signed in reaches the user-id branch instead.
        if (lastSignedIn == null || lastSignedIn != isLoggedIn) {
            lastSignedIn = isLoggedIn;
            // the reload is for this user: the user check below must not reload a second time
            lastUserId = isLoggedIn ? UserSession.load().getCurrentUser().getUserId() : -1;
            reloadRequired = true;
            // Runs before reload so the correct kind of empty message is chosen before results
            // arrive.
            onSignInStateChanged(lastSignedIn);
        }

        if (!reloadRequired && isLoggedIn) {
            // check for user change
            final long userId = UserSession.load().getCurrentUser().getUserId();
            if (lastUserId != userId) {
                lastUserId = userId;
                reloadRequired = true;
            }
        }

        if (reloadRequired) {
            reload();
            return true;
        }

        return false;
    }

    protected void onSignInStateChanged(boolean signedIn) {
        // Signed out shows the sign-in prompt. Signed in hides the message until showPosts finds
        // no posts.
        setEmptyMessageVisible(!signedIn);
    }

    public static GuestPostListFragment newInstance(PostListContract.FeedType type) {
        // -1 is passed as the user id when no particular user is given.
        return newInstance(type, -1);
    }

    public static GuestPostListFragment newInstance(PostListContract.FeedType type, final long userId) {
        GuestPostListFragment postListFragment = new GuestPostListFragment();
        Bundle args = new Bundle();
        // A null type is stored as ordinal 0. The top offset comes from the community tab height,
        // so the list and messages start below the tabs.
        args.putInt(ARGS_FEED_TYPE, (type == null) ? 0 : type.ordinal());
        args.putLong(ARGS_USER_ID, userId);
        Config config = new Config(RunnerAndroidApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.community_tab_height));
        args.putParcelable(ARGS_CONFIG, config);
        postListFragment.setArguments(args);
        return postListFragment;
    }

    @Override
    protected void addEmptyView(View contentView) {
        // Replaces the base class's plain text empty view. emptyView is therefore never created
        // for this subclass, and only this layout is shown or hidden here.
        notSignedInView = View.inflate(getContext(), R.layout.view_post_list_not_sign_in, null);
        noPostsView = notSignedInView.findViewById(R.id.text_view_no_posts);
        signInLayout = notSignedInView.findViewById(R.id.layout_not_sign_in);

        TextView textChunk = notSignedInView.findViewById(R.id.text_view_message);
        String signedInMessage = getString(R.string.post_message_create);
        String notSignedInMessage = getString(R.string.post_message_sign_in);
        // The formatted message embeds the sign-in phrase and the create phrase, and the spans
        // below find them again by their text.
        String messageFmt = getString(R.string.post_message_not_sign_in, notSignedInMessage, signedInMessage);
        SpannableString message = new SpannableString(messageFmt);

        // Both links are drawn in the trainer theme's highlight colour without an underline.
        final int color = getResources().getColor(RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHighlightColor());

        ClickableSpan signIn = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                openSignIn();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan create = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                openCreateAccount();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };

        // Each phrase must occur in the formatted message. If one is missing, indexOf returns -1
        // and setSpan rejects the range. Only the first occurrence of each phrase becomes
        // clickable.
        message.setSpan(signIn, messageFmt.indexOf(notSignedInMessage), messageFmt.indexOf(notSignedInMessage) + notSignedInMessage.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        message.setSpan(create, messageFmt.indexOf(signedInMessage), messageFmt.indexOf(signedInMessage) + signedInMessage.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        textChunk.setText(message);
        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpans.
        textChunk.setMovementMethod(LinkMovementMethod.getInstance());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The message is pushed below the top offset, taken from the Config read in onCreate.
        params.topMargin = config.getTopOffset();
        ((ViewGroup)contentView).addView(notSignedInView, params);

        // Starts hidden. setEmptyMessageVisible decides later which part to show.
        notSignedInView.setVisibility(View.GONE);
    }

    @Override
    protected void setEmptyMessageVisible(boolean visible) {

        // Inside the message, the session decides between the no-posts text and the sign-in
        // prompt.
        if (visible) {
            if (RunnerAndroidApplication.isUserLoggedIn()) {
                // signed - no posts
                signInLayout.setVisibility(View.GONE);
                noPostsView.setVisibility(View.VISIBLE);
            }
            else {
                // not signed in - sign in prompt
                signInLayout.setVisibility(View.VISIBLE);
                noPostsView.setVisibility(View.GONE);
            }
        }
        else {
            notSignedInView.setVisibility(View.GONE);

        }
        notSignedInView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Pull to refresh is turned off while the message is shown. onRefresh in the base class
        // hides the message again after a refresh.
        swipeRefreshLayout.setEnabled(!visible);
    }

    @Override
    public void onResume() {
        // The base onResume calls consumePendingReload, which is overridden here and already runs
        // the sign-in and user checks. The same checks below therefore usually find nothing
        // changed, and a second reload comes only from refreshRequested.
        super.onResume();

        boolean reloadRequired = false;

        boolean isLoggedIn = RunnerAndroidApplication.isUserLoggedIn();

        if (refreshRequested) {
            refreshRequested = false;
            reloadRequired = true;
        }

        if (lastSignedIn == null || lastSignedIn != isLoggedIn) {
            lastSignedIn = isLoggedIn;
            // the reload is for this user: the user check below must not reload a second time
            lastUserId = isLoggedIn ? UserSession.load().getCurrentUser().getUserId() : -1;
            reloadRequired = true;
            onSignInStateChanged(lastSignedIn);
        }

        if (!reloadRequired && isLoggedIn) {
            // check for user change
            final long userId = UserSession.load().getCurrentUser().getUserId();
            if (lastUserId != userId) {
                lastUserId = userId;
                reloadRequired = true;
            }
        }

        if (reloadRequired) {
            reload();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view has a freshly inflated message, so the sign-in state is forgotten to make the
        // next check set the message up and reload.
        lastSignedIn = null;
    }
}
