/*
 * Shows a community user's summary header with follow and unfollow options above an embedded
 * PostListFragment of that user's posts. Arguments from newInstance are read in onCreate, and two
 * presenters are used: one loads the profile summary and badges, the other follows and unfollows.
 * The load starts in onActivityCreated. The presenter then calls showLoading, which removes the
 * post list and hides the summary, and later showSummary or showLoadError. Both of these go
 * through bindUserSummary, which shows or hides the header and adds a new post list. A follow or
 * unfollow result triggers a full reload, and app bar scrolling fades the host activity's title
 * bar.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.domain.dm.UserSummaryWithBadges;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.exception.network.RunnerNetworkUnavailableException;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.presenter.community.PostListContract.FeedType;
import com.pelvivio.aps.runner.presenter.community.ProfileBadgesPresenterContract;
import com.pelvivio.aps.runner.presenter.community.ProfileBadgesView;
import com.pelvivio.aps.runner.presenter.community.ProfileBadgesPresenter;
import com.pelvivio.aps.runner.presenter.community.FollowPresenterContract;
import com.pelvivio.aps.runner.presenter.community.FollowView;
import com.pelvivio.aps.runner.presenter.community.FollowPresenter;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.view.community.postlist.PostListFragment;
import com.pelvivio.aps.runner.ui.widget.BottomOptionsDialog;
import com.pelvivio.aps.runner.ui.widget.trainerStyle.TrainerColorProgressBar;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Shows a community user's summary and their posts
 * from {@link PostListFragment}
 */
public class UserProfileFragment extends BaseFragment2 implements ProfileBadgesView, FollowView {

    /**
     * Values travel in the arguments bundle, so they survive fragment re-creation; onCreate reads
     * them back.
     */
    public static UserProfileFragment newInstance(long id, String displayName, boolean globalNoSession) {
        UserProfileFragment f = new UserProfileFragment();

        Bundle args = new Bundle();
        args.putLong(ARGS_USER_ID, id);
        args.putString(ARGS_USER_DISPLAY_NAME, displayName);
        args.putBoolean(ARGS_GLOBAL_NO_SESSION, globalNoSession);
        f.setArguments(args);

        return f;
    }

    private static final String ARGS_USER_ID = "ARGS_USER_ID";
    private static final String ARGS_USER_DISPLAY_NAME = "ARGS_USER_DISPLAY_NAME";
    private static final String ARGS_GLOBAL_NO_SESSION = "ARGS_GLOBAL_NO_SESSION";

    /**
     * Zero means no id was given, and isOwnProfile treats 0 as the current user.
     */
    private long userId;
    private String displayName;
    private boolean globalNoSession;
    private BottomOptionsDialog optionsDialog;
    private ProfileBadgesPresenterContract profilePresenter;

    // feed
    private PostListFragment postListFragment;
    private FollowPresenterContract feedPresenter;

    private TrainerColorProgressBar progressBar;
    private ViewUserSummary userSummaryView;

    // header scrolling
    private boolean headerEnabled = false;
    /**
     * Last offset applied to the title bar alpha. It is reset to -1 so that the next update
     * recomputes the alpha for any other offset.
     */
    private int headerOffset = -1;
    /**
     * Stays -1 when no session user is found, so only userId 0 then counts as one's own profile.
     */
    private long currentUserId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getLong(ARGS_USER_ID, 0);
        displayName = getArguments().getString(ARGS_USER_DISPLAY_NAME);
        globalNoSession = getArguments().getBoolean(ARGS_GLOBAL_NO_SESSION, false);
        // The global no-session mode is kept only when a positive user id is given.
        if (globalNoSession) {
            if (userId <= 0) {
                globalNoSession = false;
            }
        }

        profilePresenter = new ProfileBadgesPresenter(userId, globalNoSession);
        feedPresenter = new FollowPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_profile, container, false);
    }

    @Override
    public void onDestroyView() {
        profilePresenter.onDestroy();
        feedPresenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        // Sets the title only when the host is an AbsFixedHeaderActivity. One's own profile gets a
        // fixed title, and anyone else gets the display name.
        if (activity instanceof AbsFixedHeaderActivity) {
            AbsFixedHeaderActivity ahActivity = (AbsFixedHeaderActivity) activity;
            if (isOwnProfile()) {
                ahActivity.setTitleResId(R.string.feed_me_my_posts);
            } else {
                ahActivity.setTitleText(displayName);
            }

            ahActivity.showBackButton();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before attaching the presenters, because it fills currentUserId and the display
        // name that isOwnProfile and onResume rely on.
        loadCurrentUser();

        profilePresenter.attachView(this);
        feedPresenter.attachView(this);
        // Scroll updates are ignored until setSummaryVisible enables them.
        headerEnabled = false;
        setupAppBar(view);

        userSummaryView = view.findViewById(R.id.layout_user_summary);
        userSummaryView.setVisibility(View.GONE);

        progressBar = view.findViewById(com.facebook.R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        optionsDialog = view.findViewById(R.id.dialog_options);
        optionsDialog.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // load profile after bind views
        profilePresenter.loadProfileBadges();
    }

    private void loadCurrentUser() {
        UserSession passportSession = UserSession.load();

        if (passportSession != null) {

            MobileUser user = passportSession.getCurrentUser();
            if (user != null) {
                currentUserId = user.getUserId();

                // The current user's full name is used only when no display name was passed. If
                // the name is still empty after that, a generic label is used.
                if (displayName == null) {
                    displayName = user.getFullName();
                }
            }

        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = "this user";
        }
    }

    private void setupAppBar(View view) {
        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar_layout);
        // Every app bar offset change is passed to updateHeaderScroll.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, verticalOffset) -> updateHeaderScroll(verticalOffset));
    }

    @Override
    public void showContent() {
        // Each call builds a new profile feed for userId and replaces whatever sits in the child
        // content container.
        postListFragment = PostListFragment.newInstance(FeedType.PROFILE, null, userId);
        FragmentTransaction fragmentManager = getChildFragmentManager().beginTransaction();
        fragmentManager.replace(com.facebook.R.id.content, postListFragment);
        fragmentManager.commit();
    }

    @Override
    public void setLoading(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setSummaryVisible(boolean visible) {
        // Enables scroll handling whether the summary is shown or hidden. It then resets
        // headerOffset and replays offset 0, so the alpha is recomputed for the new header state.
        setButtonEnabled(true);

        if (visible) {
            userSummaryView.setVisibility(View.VISIBLE);
        } else {
            userSummaryView.setVisibility(View.GONE);
        }

        headerOffset = -1;
        updateHeaderScroll(0);
    }

    @Override
    public void setButtonEnabled(boolean enabled) {
        headerEnabled = enabled;
    }

    @Override
    public void showLoading() {
        // Removes the post list and hides the summary while a load is running; bindUserSummary
        // adds a fresh list later.
        resetBadges();
        setSummaryVisible(false);
    }

    @Override
    public void resetBadges() {

        // Does nothing when no post list is attached; otherwise removes it and drops the
        // reference.
        if (postListFragment != null) {
            FragmentTransaction fragmentManager = getChildFragmentManager().beginTransaction();
            fragmentManager.remove(postListFragment);
            fragmentManager.commit();

            postListFragment = null;
        }
    }

    @Override
    public void showSummary(UserSummaryWithBadges summary) {
        bindUserSummary(summary);
    }

    @Override
    public void showLoadError(Throwable ex) {

        // On failure, a new empty summary goes through the same binding path as a loaded one.
        // Errors that are not RunnerException show no dialog.
        bindUserSummary(new UserSummaryWithBadges());

        if (ex instanceof RunnerNetworkUnavailableException) {
            showNetworkError();
        } else if (ex instanceof RunnerException) {
            RunnerException e = (RunnerException) ex;
            showFriendlyError(e.getCustomerFriendlyTitle(), e.getCustomerFriendlyMessage("Load User Summary"));
        }
    }

    @Override
    public void onError(Throwable ex) {
        if (ex instanceof RunnerNetworkUnavailableException) {
            showNetworkError();
        } else if (ex instanceof RunnerException) {
            RunnerException e = (RunnerException) ex;
            showFriendlyError(e.getCustomerFriendlyTitle(), e.getCustomerFriendlyMessage("Follow User"));
        }
    }

    /**
     * The same network message is used for failed profile loads and for failed follow actions.
     */
    public void showNetworkError() {
        showErrorDialog(R.string.exception_title_connection,
          getString(R.string.exception_message_network_unavailable, "load my feed"));
    }

    @Override
    public void onFollowResult(boolean success) {
        // The profile is reloaded whether or not the follow succeeded, which rebinds the summary
        // and recreates the post list.
        profilePresenter.loadProfileBadges();
    }

    @Override
    public void onUnfollowResult(boolean success) {
        profilePresenter.loadProfileBadges();
    }

    private boolean isOwnProfile() {
        // Example: with no session, currentUserId is -1, so only userId 0 counts as one's own
        // profile.
        return userId == 0 || userId == currentUserId;
    }

    private void bindUserSummary(UserSummaryWithBadges summary) {
        boolean isGlobalUserType = MobileUser.UserType.GLOBAL.name().equals(summary.getSummary().getUserType());
        boolean isOwnProfile = isOwnProfile();

        // The follow header is hidden for global-type users and for one's own profile; any other
        // user gets a bound summary with follow actions.
        if (isGlobalUserType || isOwnProfile) {
            setSummaryVisible(false);
        } else {
            setSummaryVisible(true);
            userSummaryView.bind(summary, new ViewUserSummary.ActionListener() {

                @Override
                public void onFollow(MobileUser user) {
                    showFollowOptions(user.getUserId());
                }

                @Override
                public void onUnfollow(MobileUser user) {
                    showUnfollowOptions(user.getUserId());
                }
            });
        }

        // Runs on every bind, so each reload replaces the post list with a new one.
        showContent();
    }

    private void showUnfollowOptions(final long userId) {

        // Options are cleared first so that opening the sheet again does not stack duplicate
        // entries.
        optionsDialog.clearOptions();
        optionsDialog.addOption("Unfollow", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The sheet is hidden at once, and the result arrives later through
                // onUnfollowResult.
                feedPresenter.unfollow(userId);
                optionsDialog.hide();
            }
        });
        optionsDialog.addOption("Cancel", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                optionsDialog.hide();
            }
        });
        optionsDialog.show();
    }

    private void updateHeaderScroll(int offset) {
        if (!headerEnabled) {
            return;
        }

        // Offsets are clamped to the negative summary height and turned into an alpha. With a
        // height of 200, min is -200: an offset of -50 gives 0.25, and -300 clamps to -200 and
        // gives 1.0. A height of 0 gives alpha 1.0, which avoids dividing by zero.
        int min = -1 * userSummaryView.getLayoutHeight();
        int absOffset = offset;
        if (absOffset < min) {
            absOffset = min;
        }
        // The title bar is updated only when the clamped offset differs from the one last applied.
        if (headerOffset != absOffset) {

            float percentage = (min == 0) ? 1.0f : ((float) absOffset) / min;
            ((AbsFixedHeaderActivity) getActivity()).setTitleBarAlpha(percentage);

            // record state
            headerOffset = absOffset;
        }
    }

    private void showFollowOptions(final long userId) {

        // Builds the same two-option sheet as the unfollow case; a follow result comes back
        // through onFollowResult.
        optionsDialog.clearOptions();
        optionsDialog.addOption("Follow", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                feedPresenter.follow(userId);
                optionsDialog.hide();
            }
        });
        optionsDialog.addOption("Cancel", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                optionsDialog.hide();
            }
        });
        optionsDialog.show();
    }
}
