/*
 * Thin layer over the BadgeManager singleton, fetched once when this object is built. Count-based
 * lookups pass straight through. The package lookups come as Observables, and the local one is
 * built only on subscribe. Fetching newly earned badges also starts a sync, and every sync ends
 * with a StateChangedEvent post.
 */
package badges;

import com.pelvivio.aps.runner.eventbus.StateChangedEvent;
import com.pelvivio.runner.dataset.badge.Badge;
import com.pelvivio.runner.dataset.badge.BadgeManager;
import com.pelvivio.runner.dataset.badge.BadgePackage;

import io.reactivex.Observable;

import java.util.List;

/**
 * Entry point the screens use to reach the badges: the badges a count earns, the badge packages
 * of the current user or another user, and the badge sync. All work is done by BadgeManager.
 */
public class Initializer {

    /**
     * Held for the life of this object, so every method works on the same manager.
     */
    private final BadgeManager badgeManager = BadgeManager.getInstance();

    /**
     * Badges earned by viewing events, for the given number of views.
     */
    public List<Badge> getViewBadges(int count) {
        return badgeManager.getViewBadges(count);
    }

    /**
     * Badges earned by sharing events, for the given number of shares.
     */
    public List<Badge> getShareBadges(int count) {
        return badgeManager.getShareBadges(count);
    }

    /**
     * Badges earned by registering for events, for the given number of registrations.
     */
    public List<Badge> getRegisterBadges(int count) {
        return badgeManager.getEventRegisterBadges(count);
    }

    /**
     * The badges the workout log newly earns, one per group; they are stored as earned and a sync
     * saves them to the server. Empty when nobody is signed in.
     */
    public List<Badge> getBadges() {
        List<Badge> earned = badgeManager.getPackageBadges();
        // Only a non-empty result starts a sync, so a call that earns nothing new sends nothing to
        // the server.
        if (!earned.isEmpty()) {
            startSync();
        }
        return earned;
    }

    /**
     * The current user's stored badge package; an empty package when nothing is stored yet.
     */
    public Observable<BadgePackage> getCurrentUserBadges() {
        // fromCallable defers building the package until subscription and runs it on whichever
        // scheduler the subscriber picks. This lets the read of stored badges move off the main
        // thread.
        return Observable.fromCallable(() -> {
            BadgePackage badgePackage = badgeManager.buildPackage();
            // The fallback matters because RxJava 2 turns a null from the callable into an error.
            // With it, subscribers always receive one package.
            return badgePackage != null ? badgePackage : badgeManager.createEmptyPackage();
        });
    }

    /**
     * Another user's badge package, loaded from the server.
     */
    public Observable<BadgePackage> getUserBadges(Long userId) {
        // Unlike the local package, this is passed through as the manager returns it, with no
        // empty fallback.
        return badgeManager.loadServerPackage(userId);
    }

    /**
     * Same as getCurrentUserBadges.
     */
    public Observable<BadgePackage> loadMyBadges() {
        return getCurrentUserBadges();
    }

    /**
     * Same as getUserBadges.
     */
    public Observable<BadgePackage> loadUserBadges(long userId) {
        return getUserBadges(userId);
    }

    public boolean isSyncing() {
        return badgeManager.isSyncing();
    }

    /**
     * Starts a badge sync; its end is posted as a StateChangedEvent, STATE_TWO when it succeeded
     * and STATE_ONE when it did not.
     */
    public void startSync() {
        // The lambda gets the same success flag as BadgeSyncCallback and posts the same two
        // events, so screens react alike to both kinds of sync.
        badgeManager.syncBadges(success -> {
            if (success) {
                StateChangedEvent.postTwo();
            } else {
                StateChangedEvent.postOne();
            }
        });
    }
}
