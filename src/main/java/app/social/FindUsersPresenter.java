/*
 * Loads the signed-in user's connections and sorts them into UserGroups, then handles approve,
 * dismiss, follow-back, remove and block using those lists. Each handler first edits the group
 * lists and the user's status locally, notifies, and then issues the matching BasePresenter
 * request, which commits or reverts staged status and reports failures through the error state.
 * loading keeps a second load from starting while one is running.
 */
package app.social;

import com.pelvivio.runner.dataset.retrofit.response.community.connections.FindUsersResults;
import com.pelvivio.runner.pojo.MobileUser;

import java.util.ArrayList;
import java.util.List;

import app.remote.UserConnections;
import background.BackgroundScheduler;
import mainthread.MainThreadScheduler;

public class FindUsersPresenter extends BasePresenter {
    private final UserConnections userConnections = new UserConnections();
    private UserGroups groups = new UserGroups();
    private List<MobileUser> users = new ArrayList<>();
    private boolean loading = false;

    /**
     * Friend status fills the friend group and user sharing fills the sharing group independently.
     * For example, friend sharing YES with user sharing null puts the user in friend accepted and
     * sharing accepted, because only NO keeps a user out of the sharing group and anything not
     * REQUESTED counts as accepted. A null result or user list becomes empty.
     */
    void applyResults(FindUsersResults.FindedUsers result) {
        this.users = result != null && result.getUsers() != null
                ? result.getUsers()
                : new ArrayList<>();
        groups.getFriendGroup().clear();
        groups.getSharingGroup().clear();

        for (MobileUser user : this.users) {
            if (MobileUser.ShareStatus.REQUESTED.equals(user.getFriendSharing())) {
                groups.getFriendGroup().addRequested(user);
            } else if (MobileUser.ShareStatus.YES.equals(user.getFriendSharing())) {
                groups.getFriendGroup().addAccepted(user);
            }

            if (!MobileUser.ShareStatus.NO.equals(user.getUserSharing())) {
                if (MobileUser.ShareStatus.REQUESTED.equals(user.getUserSharing())) groups.getSharingGroup().addRequested(user);
                else groups.getSharingGroup().addAccepted(user);
            }
        }
    }

    @Override
    public String getTitle() {
        return super.getTitle() == null ? "find users" : super.getTitle();
    }

    public void setError() {
        error = true;
    }

    public void loadUsers() {
        // Code 1 has no title in onError, so a failed load shows "find users".
        action = 1;

        // A call made while a load is running is dropped, not queued.
        if (!loading) {
            loading = true;
            userConnections.findConnections()
                    .subscribeOn(BackgroundScheduler.get())
                    .observeOn(MainThreadScheduler.get())
                    .subscribe(
                            result -> {
                                clearError();
                                applyResults(result);
                                loading = false;
                                notifyChange();
                            },
                            throwable -> {
                                // loading is reset on both paths so a later loadUsers call can run
                                // again.
                                loading = false;
                                onError();
                                notifyChange();
                            });
        }
    }

    /**
     * Drops the users, groups and error of an earlier screen, so a new screen starts empty. A load
     * still running fills the groups when it completes.
     */
    public void reset() {
        clearError();
        users = new ArrayList<>();
        groups.getFriendGroup().clear();
        groups.getSharingGroup().clear();
    }

    public UserGroups getGroups() {
        return groups;
    }

    public boolean isError() {
        return error;
    }

    public boolean isLoading() {
        return loading;
    }

    public void approveRequest(MobileUser user) {
        if(user == null) return;
        boolean shouldUpdate = false;
        // These two writes go straight to the user rather than through undoable(). Friend sharing
        // becomes NO unless it is already YES.
        user.setUserSharing(MobileUser.ShareStatus.YES);
        if(MobileUser.ShareStatus.YES != user.getFriendSharing()) {
            user.setFriendSharing(MobileUser.ShareStatus.NO);
        }

        if (groups.getSharingGroup().getRequested().contains(user)) {
            groups.getSharingGroup().getRequested().remove(user);
            shouldUpdate = true;
        }

        if (!groups.getSharingGroup().getAccepted().contains(user)) {
            groups.getSharingGroup().getAccepted().add(user);
            shouldUpdate = true;
        }

        // The accept request is sent only if the user was moved out of requested or was not yet in
        // accepted.
        if (shouldUpdate) {
            notifyChange();
            acceptRequest(user);
        }
    }

    public void followBack(MobileUser user) {
        // Only users already in the sharing accepted list can be followed back, and the friend
        // group lists are left as they are.
        if (groups.getSharingGroup().getAccepted().contains(user)) {
            if (user.isAccess()) user.undoable().setFriendSharing(MobileUser.ShareStatus.YES);
            else user.undoable().setFriendSharing(MobileUser.ShareStatus.REQUESTED);
            notifyChange();
            follow(user);
        }
    }

    public void dismissRequest(MobileUser user) {
        if(user == null) return;

        if (groups.getSharingGroup().getRequested().contains(user)) {
            groups.getSharingGroup().getRequested().remove(user);
            notifyChange();
            rejectRequest(user);
        }
    }

    public void removeFriend(MobileUser user) {
        boolean shouldUpdate = false;

        // Any of the three memberships triggers the unfollow request. A user in none of them,
        // including null, causes no change.
        if (groups.getSharingGroup().getAccepted().contains(user)) {
            user.setFriendSharing(MobileUser.ShareStatus.NO);
            shouldUpdate = true;
        }

        if (groups.getFriendGroup().getAccepted().contains(user)) {
            groups.getFriendGroup().getAccepted().remove(user);
            shouldUpdate = true;
        }

        if (groups.getFriendGroup().getRequested().contains(user)) {
            groups.getFriendGroup().getRequested().remove(user);
            shouldUpdate = true;
        }

        if (shouldUpdate) {
            notifyChange();
            unfollow(user);
        }
    }

    public void blockUser(MobileUser user) {
        if(user == null) return;
        boolean shouldUpdate = false;

        // Only users in the sharing accepted list can be blocked from here.
        if (groups.getSharingGroup().getAccepted().contains(user)) {
            groups.getSharingGroup().getAccepted().remove(user);
            shouldUpdate = true;
        }

        if (shouldUpdate) {
            notifyChange();
            block(user);
        }
    }
}
