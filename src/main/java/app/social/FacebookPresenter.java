/*
 * Loads the accounts linked to a Facebook token, keeps those the user does not already follow, and
 * lets the user follow them one at a time or all together. Results replace the users list and
 * notify. Follow actions stage the new status through undoable() and then use the BasePresenter
 * request methods, which commit or revert it.
 */
package app.social;

import com.pelvivio.runner.pojo.MobileUser;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import app.remote.UserConnections;
import background.BackgroundScheduler;
import mainthread.MainThreadScheduler;

public class FacebookPresenter extends BasePresenter {
    private UserConnections userConnections = new UserConnections();
    /**
     * Starts empty rather than null, so followMatch and followAllUsers do nothing before the first
     * load.
     */
    private List<MobileUser> users = new ArrayList<>();

    public void loadFacebookUsers(String token) {
        // Code 0 has no title in onError, so a failed load shows "find facebook users".
        action = 0;

        userConnections.findUsersByFacebook(token)
                .flatMap(users -> {
                    // Runs upstream of observeOn. A null or empty response becomes an empty list,
                    // and users whose friend sharing is YES are dropped.
                    List<MobileUser> filtered = new ArrayList<>();
                    if ((users != null) && !users.isEmpty()) {
                        for (MobileUser user : users) {
                            if (!MobileUser.ShareStatus.YES.equals(user.getFriendSharing())) filtered.add(user);
                        }
                    }
                    return Observable.just(filtered);
                })
                .subscribeOn(BackgroundScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(result -> setUsers(result), throwable -> {
                    onError();
                    notifyChange();
                });
    }

    @Override
    public String getTitle() {
        return super.getTitle() == null ? "find facebook users" : super.getTitle();
    }

    public List<MobileUser> getUsers() {
        return users;
    }

    public void followAllUsers() {
        if (users != null && !users.isEmpty()) {
            for (MobileUser user : users) {
                if (user.isAccess())
                    user.undoable().setFriendSharing(MobileUser.ShareStatus.YES);
                else
                    user.undoable().setFriendSharing(MobileUser.ShareStatus.REQUESTED);
            }
            notifyChange();
            followAll(users);
        }
    }

    private void setUsers(List<MobileUser> users) {
        this.users = users;
        notifyChange();
    }

    public void followMatch(MobileUser user) {
        if (users.contains(user)) {
            if (user.isAccess())
                user.undoable().setFriendSharing(MobileUser.ShareStatus.YES);
            else user.undoable().setFriendSharing(MobileUser.ShareStatus.REQUESTED);
            notifyChange();
            follow(user);
        }
    }

    public void unfollowMatch(MobileUser user) {
        if (users.contains(user)) {
            user.undoable().setFriendSharing(MobileUser.ShareStatus.NO);
            notifyChange();
            unfollow(user);
        }
    }
}
