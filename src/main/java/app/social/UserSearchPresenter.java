/*
 * Runs one user search at a time: search cancels any running request, stores the query and calls
 * performSearch, whose result replaces users and ends searching. Failures, including having no
 * network, set exception, end searching through logSearchError and send an analytics event. Follow
 * and unfollow on a result stage the status through undoable() and use the BasePresenter request
 * methods.
 */
package app.social;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.network.RunnerNetworkUnavailableException;
import com.pelvivio.runner.pojo.MobileUser;
import com.flurry.android.FlurryAgent;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.remote.UserConnections;
import background.BackgroundScheduler;
import mainthread.MainThreadScheduler;

public class UserSearchPresenter extends BasePresenter {
    private List<MobileUser> users;
    private String query;
    private Disposable searchDisposable;
    private boolean searching;

    private UserConnections userConnections = new UserConnections();

    /**
     * Case-insensitive, and false while no query is stored. For example, "Anna" after "anna" is
     * skipped, but the same text after cancelSearch runs again.
     */
    private boolean isSameQuery(String query) {
        return this.query == null ? false : query.equalsIgnoreCase(this.query);
    }

    private void logSearchError(String query) {
        // Searching is cleared before observers are notified, so a listener that reads
        // isSearching() during this call sees the search ended.
        searching = false;
        notifyChange();

        Map<String, String> map = new HashMap<>();

        map.put("ERROR_FEED_PARAM_ACTION", "/userSearch");
        map.put("ERROR_FEED_PARAM_DEVICE_INFO", RunnerAndroidApplication.getAppInfo());
        map.put("ERROR_FEED_PARAM_USER_INFO", RunnerAndroidApplication.getUserInfo());
        // Reads the exception field, so both callers set it before calling this method.
        map.put("ERROR_FEED_PARAM_MESSAGE", exception.getMessage());
        FlurryAgent.logEvent("ERROR_SEARCH", map);

    }

    private void performSearch(String query) {
        // Code 0 has no title in onError, and this class does not override getTitle, so it returns
        // null after a failed search.
        action = 0;

        if (!RunnerAndroidApplication.isNetworkConnected()) {
            exception = new RunnerNetworkUnavailableException();
            searching = false;
            logSearchError(query);
            return;
        }

        // The disposable is kept so cancelSearch can stop this request before a newer one starts.
        searchDisposable = userConnections.searchUsers(query)
                .subscribeOn(BackgroundScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(
                        result -> {
                            clearError();
                            onSearchResult(result, query);
                        },
                        throwable -> {
                            onError();
                            logSearchError(query);
                        });

    }

    public void search(String query) {
        // A null query is stored but does not cancel a running search.
        if (query == null) {
            this.query = query;
            return;
        }

        if (isSameQuery(query)) return;

        cancelSearch();

        this.query = query;
        searching = true;
        performSearch(query);
    }

    public void cancelSearch() {
        this.query = null;
        clearError();

        if (searchDisposable != null) {
            if (!searchDisposable.isDisposed()) searchDisposable.dispose();
            searchDisposable = null;
        }
        searching = false;
    }

    public List<MobileUser> getUsers() {
        return users;
    }

    public String getQuery() {
        return query;
    }

    public boolean isSearching() {
        return searching;
    }

    public void unfollowSearchResult(MobileUser user) {
        // Requires a completed search, because users is null until the first result arrives.
        if (users.contains(user)) {
            user.undoable().setFriendSharing(MobileUser.ShareStatus.NO);
            notifyChange();
            unfollow(user);
        }
    }

    public void followSearchResult(MobileUser user) {
        if (users.contains(user)) {
            // Always staged as REQUESTED, without the isAccess check the other presenters make.
            user.undoable().setFriendSharing(MobileUser.ShareStatus.REQUESTED);
            notifyChange();
            follow(user);
        }
    }

    private void onSearchResult(List<MobileUser> list, String query) {
        this.users = list == null ? new ArrayList<>() : list;
        searching = false;
        notifyChange();
    }
}
