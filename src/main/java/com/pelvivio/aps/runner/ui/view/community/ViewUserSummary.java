/*
 * Shows one community user's profile counts, avatar and a follow-state action button. bind copies
 * the summary fields into a MobileUser and then calls updateViews, which picks the button's text,
 * style and tap handler from three cases: the user is the signed-in user, or their friend sharing
 * is YES or REQUESTED, or neither. Taps that change the follow state go to an ActionListener set
 * by the caller. The interactive flag, taken from whether the summary is loaded, controls whether
 * the button is shown and whether most taps do anything. bind must run before any tap, since the
 * handlers read the fields it sets.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.domain.dm.UserSummaryWithBadges;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.badge.UserBadgesActivity;
import com.pelvivio.aps.runner.ui.widget.CircleFadingNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.CommunityActionButton;
import com.pelvivio.runner.dataset.badge.BadgePackage;
import com.ralnoro.consumer.spider.apis.domain.UserSummary;

public class ViewUserSummary extends RelativeLayout {

    private Context context;

    /**
     * Header height from resources, reported by getLayoutHeight only while this view is visible.
     */
    private int layoutHeight = 0;
    private ActionListener listener;
    /**
     * False until a loaded summary is bound. While false, the action button stays invisible and
     * its taps, the profile tap and the community taps do nothing.
     */
    private boolean interactive = false;

    private CircleFadingNetworkImageView avatar;
    private TextView displayNameView;
    private TextView postsView;
    private TextView postsLabel;
    private TextView badgesView;
    private TextView badgesLabel;
    private TextView followersView;
    private TextView followingView;

    private View postsLayout;
    private View badgesLayout;
    private View followersLayout;
    private View followingLayout;

    private CommunityActionButton actionButton;

    private BadgePackage badgePackage;
    private MobileUser user;
    private UserSummary userSummary;

    public ViewUserSummary(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        RelativeLayout.inflate(this.context, R.layout.view_feed_user_summary, this);
        layoutHeight = getResources().getDimensionPixelSize(R.dimen.community_header_height);

        avatar = findViewById(R.id.imageViewAvatar);
        // Despite its name, this holds the trainer theme's highlight colour resource id, which
        // getColor turns into the avatar border colour.
        int userType = RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHighlightColor();
        int userColor = getResources().getColor(userType);
        avatar.setBorderColor(userColor);

        displayNameView = findViewById(R.id.textViewDisplayName);
        postsView = findViewById(R.id.textViewPosts);
        postsLabel = findViewById(R.id.text_view_post_label);
        badgesView = findViewById(R.id.textViewBadges);
        badgesLabel = findViewById(R.id.text_view_badges_label);
        followersView = findViewById(R.id.textViewFollowers);
        followingView = findViewById(R.id.textViewFollowing);

        postsLayout = findViewById(R.id.layout_posts);
        badgesLayout = findViewById(R.id.layout_badges);
        badgesLayout.setVisibility(VISIBLE);
        followersLayout = findViewById(R.id.layout_follower);
        followingLayout = findViewById(R.id.layout_following);

        actionButton = findViewById(R.id.textViewBtn);
        // INVISIBLE rather than GONE keeps the button's space in the layout while no loaded data
        // is bound.
        actionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, counts as zero height.
     */
    public int getLayoutHeight() {
        return getVisibility() == VISIBLE ? layoutHeight : 0;
    }

    public ViewUserSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewUserSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void bind(UserSummaryWithBadges summaryWithBadges, ActionListener actionListener) {
        listener = actionListener;
        interactive = summaryWithBadges.isLoaded();
        badgePackage = summaryWithBadges.getBadges();
        userSummary = summaryWithBadges.getSummary();

        // The MobileUser is built from the user id and the summary fields alone.
        user = new MobileUser(summaryWithBadges.getUserId());
        user.setDisplayName(userSummary.getDisplayName());
        user.setFriendSharing(userSummary.getFriendSharing());
        user.setUserSharing(userSummary.getUserSharing());
	    user.setUserType(userSummary.getUserType());

        updateViews();
    }

    /**
     * The signed-in user's own summary gets edit-profile and navigation taps on posts, followers
     * and following. Others get a follow button whose tap depends on friend sharing: YES and
     * REQUESTED both call onUnfollow, and any other status calls onFollow.
     */
    protected void updateViews() {
        badgesView.setText(String.valueOf(badgePackage.getEarnedCount()));
        postsView.setText(String.valueOf(userSummary.getTotalPosts()));
        followersView.setText(String.valueOf(userSummary.getTotalFollowers()));
        followingView.setText(String.valueOf(userSummary.getTotalFollowing()));

        displayNameView.setText(userSummary.getDisplayName());

        avatar.loadImage(userSummary.getPictureUrl(), RunnerAndroidApplication.getInstance().getImageLoader());
        if (isCurrentUser()) {
            actionButton.setText(R.string.settings_edit_profile);
            actionButton.setType(CommunityActionButton.Type.NORMAL);
            actionButton.setOnClickListener(view -> openCommunity());
            postsLabel.setText(R.string.feed_me_my_posts);
            badgesLabel.setText(R.string.feed_me_my_badges);
            postsLayout.setOnClickListener(view -> openProfile());
            // false opens the followers filter and true opens the following filter.
            followersLayout.setOnClickListener(view -> openCommunityFiltered(false));
            followingLayout.setOnClickListener(view -> openCommunityFiltered(true));
        } else if (MobileUser.ShareStatus.YES.equals(user.getFriendSharing())) {
            actionButton.setText(R.string.share_status_following);
            actionButton.setType(CommunityActionButton.Type.FOLLOWING);
            actionButton.setOnClickListener(view -> {
                if (interactive && listener != null) {
                    listener.onUnfollow(user);
                }
            });
        } else if (MobileUser.ShareStatus.REQUESTED.equals(user.getFriendSharing())) {
            actionButton.setText(R.string.share_status_requested);
            actionButton.setType(CommunityActionButton.Type.REQUEST);
            actionButton.setOnClickListener(view -> {
                if (interactive && listener != null) {
                    listener.onUnfollow(user);
                }
            });
        } else {
            actionButton.setText(R.string.share_status_follow);
            actionButton.setType(CommunityActionButton.Type.FOLLOW);
            actionButton.setOnClickListener(view -> {
	            if (interactive && listener != null) {
		            listener.onFollow(user);
	            }
            });
        }

        if (interactive) {
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.INVISIBLE);
        }

        // Badge taps are wired whatever the interactive state; openBadges decides what happens.
        badgesLayout.setOnClickListener(view -> openBadges());
    }

    /**
     * Reads the saved session on each call and compares its user id with the bound user's id. No
     * signed-in user means false.
     */
    private boolean isCurrentUser() {
        UserSession userSession = UserSession.load();
        MobileUser currentUser = userSession.getCurrentUser();
        return currentUser != null && user.getUserId() == currentUser.getUserId();
    }

    /**
     * Returns true if there is a session; otherwise opens the passport screen and returns false.
     */
    private boolean ensureAccountAllowed() {
        // With a null context this returns true, because no screen can be opened.
        if (context != null && !RunnerAndroidApplication.isUserLoggedIn()) {
            Intent intent = new Intent(context, CustomisePassportActivity.class);
            intent.putExtra("EXTRA_CREATE_ACCOUNT", false);
            context.startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Friend sharing NO shows a dialog that offers to follow. REQUESTED shows an information-only
     * dialog. Any other status, YES included, opens that user's badges with the bound package.
     */
    private void openBadges() {
        if (isCurrentUser()) {
            UserBadgesActivity.start(getContext(), badgePackage);
        } else if (MobileUser.ShareStatus.NO.equals(user.getFriendSharing())) {
            showBadgeDialog(String.format(context.getString(R.string.badge_need_mutable_friends), user.getFullName()), true);
        } else if (MobileUser.ShareStatus.REQUESTED.equals(user.getFriendSharing())) {
            showBadgeDialog(String.format(context.getString(R.string.badge_need_user_approve), user.getFullName()), false);
        } else {
            UserBadgesActivity.start(getContext(), user.getUserId(), user.getFullName(), badgePackage);
        }
    }

    private void openProfile() {
        if (interactive && context != null && ensureAccountAllowed()) {
            // The extra is true only for a GLOBAL user type when no one is logged in.
            boolean globalUserNeedPassport = MobileUser.UserType.GLOBAL.equals(user.getUserType()) && RunnerAndroidApplication.isUserLoggedIn() == false;
	        Intent intent = new Intent(context, FeedProfileActivity.class);
	        intent.putExtra("EXTRA_USER_ID", user.getUserId());
	        intent.putExtra("EXTRA_USER_DISPLAY_NAME", user.getFullName());
            intent.putExtra("EXTRA_GLOBAL_NO_SESSION", globalUserNeedPassport);
	        context.startActivity(intent);
        }
    }

    private void openCommunity() {
        if (interactive) {
            CommunityContainerActivity.start(context);
        }
    }

    private void openCommunityFiltered(boolean isFollowing) {
        if (interactive) {
            CommunityContainerActivity.startConnections(context, isFollowing);
        }
    }

    private void showBadgeDialog(String message, boolean needFollow) {
        AlertDialog.Builder builder;
        // From Lollipop on, the dialog uses the Material light alert theme; older versions use the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setMessage(message);
        if (needFollow) {
            builder.setNegativeButton(R.string.badge_follow_cancel, (dialog, which) -> {
                dialog.dismiss();
            }).setPositiveButton(R.string.badge_follow, (dialog, which) -> {
	            if (listener != null) {
		            listener.onFollow(user);
	            }
                dialog.dismiss();
            });
        } else {
            builder.setNegativeButton(R.string.badge_follow_get_it, (dialog, which) -> {
                dialog.dismiss();
            });
        }
        builder.create().show();
    }

    /**
     * The host supplies this to carry out follow and unfollow; the view only reports the
     * MobileUser built in bind.
     */
    public interface ActionListener {
        void onUnfollow(MobileUser mobileUser);

        void onFollow(MobileUser mobileUser);
    }
}
