/*
 * Shared base for the social presenters: it runs follow, unfollow, follow-all, block, accept and
 * reject requests through UserConnections, subscribing on the background scheduler and delivering
 * on the main thread. Subclasses usually change a user's sharing status through undoable() and
 * notify, then call one of these methods. Success calls apply() on the user and failure calls
 * undo(), and each path sets the error state before notifyChange(). The action field records the
 * operation started last, and onError turns it into the title text and exception that getTitle and
 * getException expose.
 */
package app.social;

import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.exception.server.RunnerServerException;
import com.pelvivio.runner.pojo.MobileUser;

import common.SongInfo;

import java.util.List;

import app.remote.UserConnections;
import background.BackgroundScheduler;
import mainthread.MainThreadScheduler;

public abstract class BasePresenter extends SongInfo {
    final UserConnections repository = new UserConnections();
    String message;
    boolean error;
    RunnerException exception;
    /**
     * Operation code of the most recently started request. onError reads it when a failure
     * arrives, so with two requests in flight the message names the later one: a follow followed
     * by a block, with the follow failing, gives "Block user".
     */
    int action;

    /**
     * Leaves message untouched, so getTitle keeps the last failure text until another failure
     * rewrites it.
     */
    public void clearError() {
        exception = null;
        error = false;
    }

    void follow(MobileUser user) {
        action = 2;

        repository.followUser(user.getUserId())
                .subscribeOn(BackgroundScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(result -> {
                    exception = null;
                    user.apply();
                    error = false;
                    notifyChange();
                }, throwable -> {
                    onError();
                    user.undo();
                    error = true;
                    notifyChange();
                });
    }

    void unfollow(MobileUser user) {
        action = 3;

        repository.unfollowUser(user.getUserId())
                .subscribeOn(BackgroundScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(result -> {
                    exception = null;
                    user.apply();
                    error = false;
                    notifyChange();
                }, throwable -> {
                    onError();
                    error = true;
                    user.undo();
                    notifyChange();
                });
    }

    void followAll(List<MobileUser> users) {
        action = 7;

        repository.followUsers(users)
                .subscribeOn(BackgroundScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(result -> {
                    exception = null;
                    for (MobileUser user : users) user.apply();
                    error = false;
                    notifyChange();
                }, throwable -> {
                    onError();
                    for (MobileUser user : users) user.undo();
                    error = true;
                    notifyChange();
                });
    }

    void block(MobileUser user) {
        action = 4;

        repository.blockUser(user.getUserId())
                .subscribeOn(BackgroundScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(result -> {
                    exception = null;
                    user.apply();
                    error = false;
                    notifyChange();
                }, throwable -> {
                    onError();
                    error = true;
                    user.undo();
                    notifyChange();
                });
    }

    void rejectRequest(MobileUser user) {
        // block sets its own code first and this line overwrites it. A failure delivered after
        // this method returns is therefore titled as a rejection, although the server call is the
        // block request.
        block(user);
        action = 6;
    }

    void acceptRequest(MobileUser user) {
        action = 5;

        repository.approveFollowRequests(user.getUserId())
                .subscribeOn(BackgroundScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(result -> {
                    exception = null;
                    user.apply();
                    error = false;
                    notifyChange();
                }, throwable -> {
                    onError();
                    user.undo();
                    error = true;
                    notifyChange();
                });
    }

    /**
     * Maps the action code to the title text. Codes with no case, such as the 0 and 1 that
     * subclasses set for loads and searches, yield null, so each subclass getTitle falls back to
     * its own default. The throwable is not passed in, so every failure becomes a new
     * RunnerServerException.
     */
    void onError() {
        error = true;
        switch (action) {
            case 2:
                message = "Follow user";
                break;
            case 3:
                message = "Un-follow user";
                break;
            case 7:
                message = "Follow all user";
                break;
            case 4:
                message = "Block user";
                break;
            case 5:
                message = "Accept user request";
                break;
            case 6:
                message = "Reject user request";
                break;
            default:
                message = null;
        }
        exception = new RunnerServerException();
    }

    public String getTitle() {
        return message;
    }

    public RunnerException getException() {
        return exception;
    }
}
