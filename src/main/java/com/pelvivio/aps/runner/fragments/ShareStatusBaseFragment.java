/*
 * Base for fragments that show other users with a follow button; it maps each user's follow status
 * to the button's label, style and click action, and asks for confirmation before unfollowing or
 * blocking. The two confirm dialogs are created on first use and then reused. Each time, the title
 * is built from a string resource in which the display name replaces %s and is colored black.
 * Follow, unfollow, block and unblock each wrap single users in a list and check the network. They
 * then send the list through a new ApiClient, or show the no-connection dialog when offline.
 */
package com.pelvivio.aps.runner.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.FollowStatus;
import com.pelvivio.aps.runner.data.MobileUser;
import com.pelvivio.aps.runner.views.ConfirmDialog;
import com.pelvivio.aps.runner.views.ShareButtonType;
import com.pelvivio.aps.runner.views.ShareStatusButton;

import java.util.ArrayList;
import java.util.List;

public class ShareStatusBaseFragment extends RunnerBaseFragment {

    /**
     * Created on first use by the prepare methods and reused for every later user.
     */
    protected ConfirmDialog unfollowDialog;
    protected ConfirmDialog blockDialog;

    /**
     * Empty until onViewCreated loads the templates; with an empty template the title is empty and
     * no span is added.
     */
    protected String unfollowTitle = "";
    protected String blockTitle = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unfollowTitle = getString(R.string.menu_title_unfollow);
        blockTitle = getString(R.string.menu_title_block);
    }

    /**
     * True as soon as one user has status NO; null lists, empty lists and lists with no NO user
     * give false.
     */
    protected boolean containsNotFollowing(List<MobileUser> users) {
        if (users != null && users.size() > 0) {
            for (MobileUser user : users) {
                if (FollowStatus.NO.equals(user.getFriendSharing())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void bindFollowButton(ShareStatusButton button, MobileUser user) {
        // YES shows the following label in green, REQUESTED shows the requested label in grey, and
        // any other status, null included, shows the follow label with a blue border.
        if (FollowStatus.YES.equals(user.getFriendSharing())) {
            button.setText(R.string.share_status_following);
            button.setType(ShareButtonType.GREEN);
        } else if (FollowStatus.REQUESTED.equals(user.getFriendSharing())) {
            button.setText(R.string.share_status_requested);
            button.setType(ShareButtonType.GREY);
        } else {
            button.setText(R.string.share_status_follow);
            button.setType(ShareButtonType.BLUE_BORDER);
        }

        // We can unfollow if the user is either confirmed or unconfirmed
        if (FollowStatus.YES.equals(user.getFriendSharing())
                || FollowStatus.REQUESTED.equals(user.getFriendSharing())) {
            button.setOnClickListener(new UnfollowClickListener(this, user));
        } else {
            // Only users with neither YES nor REQUESTED status get the follow action.
            button.setOnClickListener(new FollowClickListener(this, user));
        }
    }

    private void prepareUnfollowDialog() {
        if (unfollowDialog == null) {
            unfollowDialog = new ConfirmDialog(getActivity());
            unfollowDialog.setConfirmButtonText(R.string.menu_unfollow);
        }
        // A dialog still on screen is closed before its title and listener are replaced for the
        // new user.
        if (unfollowDialog.isShowing()) unfollowDialog.dismiss();
    }

    protected void showUnfollowConfirm(MobileUser user) {
        prepareUnfollowDialog();

        // The position of %s is taken before substitution, so the name starts there; only the
        // first %s is colored, though every one is replaced. Example: the template "Unfollow %s?"
        // with the name "xyz" gives start 9 and a span from 9 to 12.
        int start = unfollowTitle.indexOf("%s");
        String title = unfollowTitle.replace("%s", user.getDisplayName());

        SpannableStringBuilder formattedUnfollowTitle= new SpannableStringBuilder(title);
        if (start >= 0) {
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.black));
            formattedUnfollowTitle.setSpan(span, start, start + user.getDisplayName().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        unfollowDialog.setTitle(formattedUnfollowTitle);

        // The dialog is shared across users, so a listener bound to this user replaces the
        // previous one.
        unfollowDialog.setOnConfirmListener(new UnfollowConfirmListener(this, user));
        unfollowDialog.show();
    }

    private void prepareBlockDialog() {
        if (blockDialog == null) {
            blockDialog = new ConfirmDialog(getActivity());
            blockDialog.setConfirmButtonText(R.string.menu_block);
        }
        if (blockDialog.isShowing()) blockDialog.dismiss();
    }

    protected void showBlockConfirm(MobileUser user) {
        prepareBlockDialog();

        // Builds the title the same way as the unfollow dialog, using the block template.
        int start = blockTitle.indexOf("%s");
        String title = blockTitle.replace("%s", user.getDisplayName());

        SpannableStringBuilder formattedBlockTitle= new SpannableStringBuilder(title);
        if (start >= 0) {
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.black));
            formattedBlockTitle.setSpan(span, start, start + user.getDisplayName().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        blockDialog.setTitle(formattedBlockTitle);

        blockDialog.setOnConfirmListener(new BlockConfirmListener(this, user));
        blockDialog.show();
    }

    /**
     * A new ApiClient is created on each call; when offline, nothing is sent.
     */
    protected void requestFollowUsers(List<MobileUser> userList) {
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            ApiClient apiClient =
                    new ApiClient(RunnerAndroidApplication.getInstance(), RunnerAndroidApplication.getAppConfig());
            apiClient.follow(userList);
        } else {
            showAlertDialogRes(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    /**
     * Single-user forms wrap the user in a one-element list, so the network check lives only in
     * the list methods.
     */
    protected void requestFollowUser(MobileUser user) {
        List<MobileUser> userList = new ArrayList<>();
        userList.add(user);
        requestFollowUsers(userList);
    }

    /**
     * Uses the same network check and offline dialog as requestFollowUsers, but sends an unfollow
     * request.
     */
    protected void unfollowUsers(List<MobileUser> userList) {
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            ApiClient apiClient =
                    new ApiClient(RunnerAndroidApplication.getInstance(), RunnerAndroidApplication.getAppConfig());
            apiClient.unfollow(userList);
        } else {
            showAlertDialogRes(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    protected void unfollowUser(MobileUser user) {
        List<MobileUser> userList = new ArrayList<>();
        userList.add(user);
        unfollowUsers(userList);
    }

    protected void blockUser(MobileUser user) {
        List<MobileUser> userList = new ArrayList<>();
        userList.add(user);
        blockUsers(userList);
    }

    protected void blockUsers(List<MobileUser> userList) {
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            ApiClient apiClient =
                    new ApiClient(RunnerAndroidApplication.getInstance(), RunnerAndroidApplication.getAppConfig());
            apiClient.block(userList);
        } else {
            showAlertDialogRes(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    protected void unblockUser(MobileUser user) {
        List<MobileUser> userList = new ArrayList<>();
        userList.add(user);
        unblockUsers(userList);
    }

    protected void unblockUsers(List<MobileUser> userList) {
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            ApiClient apiClient =
                    new ApiClient(RunnerAndroidApplication.getInstance(), RunnerAndroidApplication.getAppConfig());
            apiClient.unblock(userList);
        } else {
            showAlertDialogRes(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }
}
