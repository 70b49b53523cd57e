/*
 * Session-gated wrappers for community calls: recent activities, follow, unfollow, and a user
 * summary joined with badges. Each method returns the requireSession() result when no session is
 * ready, and otherwise delegates to a newly created remote client.
 */
package api;

import app.api.SessionGuardedApi;

import badges.Initializer;

import app.remote.CommunityService;
import app.remote.UserConnections;

import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.domain.dm.UserSummaryWithBadges;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.runner.dataset.badge.BadgePackage;
import com.ralnoro.consumer.spider.apis.domain.RecentActivity;
import com.ralnoro.consumer.spider.apis.domain.UserSummary;

import io.reactivex.Observable;

import java.util.List;

public class UserSummaryApi extends SessionGuardedApi {

    public Observable<List<RecentActivity>> getRecentActivities() {
        if (!isSessionReady()) {
            return requireSession();
        }
        return new CommunityService().getRecentActivities();
    }

    /**
     * A userId of 0 or less stands for the current user.
     */
    public Observable<UserSummaryWithBadges> getSummaryWithBadges(long userId) {
        if (!isSessionReady()) {
            return requireSession();
        }

        // The summary is requested with the raw id, so 0 or less is passed through unchanged.
        Observable<UserSummary> usrSmryOB = new CommunityService().getUserSummary(userId);

        UserSession session = UserSession.load();
        MobileUser currentUser = session.getCurrentUser();
        // An id of 0 or less, or one equal to the logged-in user's id, counts as the current user
        // and takes the current-user badge path.
        boolean isCurrentUser = userId <= 0 || (currentUser != null && currentUser.getUserId() == userId);

        // For example, userId 0 with logged-in user 42 reports 42, while with no logged-in user it
        // stays 0.
        final long finalUsrId = isCurrentUser && currentUser != null ? currentUser.getUserId() : userId;

        Observable<BadgePackage> badgesOB = isCurrentUser
                ? new Initializer().getCurrentUserBadges()
                : new Initializer().getUserBadges(Long.valueOf(userId));

        // zip emits one combined value once both sources have emitted, and errors if either source
        // errors.
        return Observable.zip(usrSmryOB, badgesOB,
                (summary, bp) -> new UserSummaryWithBadges(finalUsrId, summary, bp));

    }

    public Observable<Boolean> follow(long userId) {
        if (!isSessionReady()) {
            return requireSession();
        }
        return new UserConnections().followUser(userId);
    }

    public Observable<Boolean> unfollow(long userId) {
        if (!isSessionReady()) {
            return requireSession();
        }
        return new UserConnections().unfollowUser(userId);
    }
}
