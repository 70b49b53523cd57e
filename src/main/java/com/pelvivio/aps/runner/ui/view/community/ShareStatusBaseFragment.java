/*
 * Base fragment that shows a follow button for a user and turns taps on it into follow, unfollow,
 * block or approve requests. bindShareStatusButton picks the button's label, colour and click
 * action from the user's sharing status. A tap either calls followUser directly or opens a
 * reusable confirmation dialog whose positive button calls unFollowUser or blockUser. Each
 * single-user action wraps the user in a one-element list and passes it to a bulk method. That
 * method sends the list through the ConnectionsDispatcher singleton when the network is up, or
 * shows a no-connection alert otherwise. The dialog title templates are only loaded in
 * onViewCreated, so a confirmation opened before then gets an empty title.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.dispatchers.ConnectionsDispatcher;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseFragment;
import com.pelvivio.aps.runner.ui.widget.ConfirmDialog;
import com.pelvivio.aps.runner.ui.widget.ShareStatusButton;

import java.util.ArrayList;
import java.util.List;

import com.pelvivio.aps.runner.config.UserSession;

public class ShareStatusBaseFragment extends RunnerBaseFragment {

    protected String unfollowTitle = "";
    /**
     * Both dialogs are created on first use and then reused. Each confirm call overwrites the
     * dialog's title and positive listener.
     */
    protected ConfirmDialog unfollowDialog;
    protected ConfirmDialog blockDialog;

    protected String blockTitle = "";


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The titles are read here rather than in field initializers because getString needs the
        // fragment to be attached to a context.
        unfollowTitle = getString(R.string.menu_title_unfollow);
        blockTitle = getString(R.string.menu_title_block);
    }

    /**
     * Returns true as soon as one user has status NO. A null or empty list returns false. A user
     * whose status is null does not count, because equals is called on the constant.
     */
    protected boolean hasNonSharingUser(List<MobileUser> users) {
        if (users != null && users.size() > 0) {
            for(MobileUser user : users) {
                if (MobileUser.ShareStatus.NO.equals(user.getFriendSharing())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void bindShareStatusButton(ShareStatusButton shareStatusButton, final MobileUser user) {
        CurrentUser currentUser = UserSession.load().getCurrentUser();
        // A null or GLOBAL user hides the button with INVISIBLE rather than GONE, so the button
        // keeps its space in the layout.
        if (user == null || MobileUser.UserType.GLOBAL.equals(user.getUserType())) {
            shareStatusButton.setVisibility(View.INVISIBLE);
        } else {
            shareStatusButton.setVisibility(View.VISIBLE);
            // The signed-in user's own row gets an edit-profile label. This branch assigns no
            // click listener.
            if (currentUser != null && user.getUserId() == currentUser.getUserId()) {
                // Edit Your Profile
                shareStatusButton.setText(R.string.settings_edit_profile);
                shareStatusButton.setType(ShareStatusButton.ButtonType.BLUE_BORDER);
            } else {
                if (MobileUser.ShareStatus.YES.equals(user.getFriendSharing())) {
                    shareStatusButton.setText(R.string.share_status_following);
                    shareStatusButton.setType(ShareStatusButton.ButtonType.GREEN);
                } else if (MobileUser.ShareStatus.REQUESTED.equals(user.getFriendSharing())){
                    shareStatusButton.setText(R.string.share_status_requested);
                    shareStatusButton.setType(ShareStatusButton.ButtonType.GREY);
                } else {
                    // Any other status, including NO or null, falls through to the Follow label.
                    shareStatusButton.setText(R.string.share_status_follow);
                    shareStatusButton.setType(ShareStatusButton.ButtonType.BLUE_BORDER);
                }
                // Following and Requested both open the unfollow confirmation, so a tap on
                // Requested sends the same unfollow request. Every other status follows at once,
                // with no dialog.
                if (MobileUser.ShareStatus.YES.equals(user.getFriendSharing()) ||
                        MobileUser.ShareStatus.REQUESTED.equals(user.getFriendSharing())) {
                    shareStatusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmUnfollow(user);
                        }
                    });
                } else {
                    shareStatusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Follow this user
                            followUser(user);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the unfollow dialog with its positive label on the first call. If an earlier
     * confirmation is still showing, it is dismissed, so the next show does not stack on top of
     * it.
     */
    private void startRefreshing() {
        if (unfollowDialog == null) {
            unfollowDialog = new ConfirmDialog(getActivity());
            unfollowDialog.setPositiveButton(R.string.menu_unfollow);
        }
        if (unfollowDialog.isShowing()) {
            unfollowDialog.dismiss();
        }
    }

    protected void confirmUnfollow(final MobileUser user) {
        startRefreshing();
        // The placeholder position is taken from the template before substitution, which is also
        // where the name starts in the final title. For example, the template "Unfollow %s?" with
        // a 7-letter name gives startIndex 9 and a black span over characters 9 to 16.
        int startIndex = unfollowTitle.indexOf("%s");
        // replace swaps every %s, but only the first one is coloured. A null full name makes
        // replace throw, so the user must have a name.
        String title = unfollowTitle.replace("%s", user.getFullName());
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(title);
        // With no placeholder, startIndex is -1 and the title is shown without colour.
        if (startIndex >= 0) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
                    startIndex, startIndex + user.getFullName().length(), Spannable.SPAN_POINT_POINT);
        }
        unfollowDialog.setTitle(spannableStringBuilder);
        // The listener captures this call's user and replaces the one from any earlier
        // confirmation.
        unfollowDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unFollowUser(user);
            }
        });
        unfollowDialog.show();
    }

    /**
     * Same lifecycle as the unfollow dialog: it is created once with the block label, and a copy
     * still showing is dismissed before reuse.
     */
    private void showProgressDialog() {
        if (blockDialog == null) {
            blockDialog = new ConfirmDialog(getActivity());
            blockDialog.setPositiveButton(R.string.menu_block);
        }
        if (blockDialog.isShowing()) {
            blockDialog.dismiss();
        }
    }

    protected void confirmBlock(final MobileUser user) {
        showProgressDialog();
        // Builds the title and colours the name exactly as confirmUnfollow does, with the same
        // placeholder and null-name rules.
        int startIndex = blockTitle.indexOf("%s");
        String title = blockTitle.replace("%s", user.getFullName());
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(title);
        if (startIndex >= 0) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
                    startIndex, startIndex + user.getFullName().length(), Spannable.SPAN_POINT_POINT);
        }
        blockDialog.setTitle(spannableStringBuilder);
        blockDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockUser(user);
            }
        });
        blockDialog.show();
    }

    /**
     * Nothing here waits for or reads a result, and showProgress(false) runs straight after the
     * dispatch. When offline, nothing is sent or queued; the user only sees the alert. The
     * unfollow, block and approve methods follow the same pattern.
     */
    protected void followUsers2(List<MobileUser> users) {
        // call service
        if (RunnerAndroidApplication.isNetworkConnected()) {
            ConnectionsDispatcher.getInstance().followUsers(users);
            showProgress(false);
        } else {
            showAlertDialog(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    protected void followUser(MobileUser user) {
        // Each single-user wrapper builds a fresh, mutable one-element list for its bulk method.
        List<MobileUser> users = new ArrayList<>();
        users.add(user);
        followUsers2(users);
    }

    protected void unFollowUsers2(List<MobileUser> users) {
        // call service
        if (RunnerAndroidApplication.isNetworkConnected()) {
            ConnectionsDispatcher.getInstance().unFollowUsers(users);
            showProgress(false);
        } else {
            showAlertDialog(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    protected void unFollowUser(MobileUser user) {
        List<MobileUser> users = new ArrayList<>();
        users.add(user);
        unFollowUsers2(users);

    }

    protected void blockUser(MobileUser user) {
        List<MobileUser> users = new ArrayList<>();
        users.add(user);
        blockUsers2(users);
    }

    protected void blockUsers2(List<MobileUser> users) {
        // call service
        if (RunnerAndroidApplication.isNetworkConnected()) {
            ConnectionsDispatcher.getInstance().blockUsers(users);
            showProgress(false);
        } else {
            showAlertDialog(R.string.buddies_dialog_no_connect_title,
                    R.string.buddies_dialog_no_connect_message);
        }
    }

    /**
     * In this pair the single-user method carries the 2 suffix and the list method does not,
     * unlike the other pairs.
     */
    protected void approveFollowRequest2(MobileUser user) {
        List<MobileUser> users = new ArrayList<>();
        users.add(user);
        approveFollowRequests(users);
    }

    protected void approveFollowRequests(List<MobileUser> users) {
        // call service
        if (RunnerAndroidApplication.isNetworkConnected()) {
            ConnectionsDispatcher.getInstance().approveFollowRequest(users);
            showProgress(false);
        } else {
            showAlertDialog(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    /**
     * Replaces whatever is in the content container with a new CommunityFragment tagged
     * fragment_community. The transaction is not added to the back stack, so Back does not return
     * to the fragment it replaced.
     */
    protected void showCommunityFragment() {
        CommunityFragment communityFragment = new CommunityFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content, communityFragment, "fragment_community");
        ft.commit();
    }
}
