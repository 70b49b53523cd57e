/*
 * Singleton that joins the badges earned from workout and community totals with those stored for
 * the user, persists the result and builds BadgePackage views of it. init must run before any
 * method that reads badgeProvider, and setWorkoutSource before any method that builds local
 * workout groups, since neither field is null-checked there. syncBadges runs a chain on the io
 * scheduler: merge local and stored groups, rebuild the package from the database, reconcile it
 * with the server list, save, upload the unsynced badges, then mark them downloaded. The syncing
 * and syncPending flags queue at most one follow-up sync while a run is in progress.
 * cacheResourceBadges copies the provider's resource badges into the store only when the stored
 * resource version is missing or older than RESOURCE_VERSION.
 */
package com.pelvivio.runner.dataset.badge;

import android.content.Context;
import android.util.Log;

import com.pelvivio.runner.dataset.badge.res.BadgeGroupRes;
import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.dataset.badge.res.IBadgeProvider;
import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;
import com.pelvivio.runner.dataset.retrofit.exception.ParameterException;
import com.pelvivio.runner.pojo.ServerBadge;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import session.SessionManager;

import mainthread.MainThreadScheduler;

import merge.BadgePackageFunction;
import merge.BadgeSyncCombiner;
import merge.GroupMerger;

import repository.BadgeRepository;

import app.remote.BadgeService;

public class BadgeManager {
    private static final String LOG_TAG = BadgeManager.class.getSimpleName();
    /**
     * Compared with the stored "resource_badges" version record; raising it makes
     * cacheResourceBadges rewrite the resource badges once on the next call.
     */
    private static final Integer RESOURCE_VERSION = 2;

    private IBadgeProvider badgeProvider;
    private WorkoutBadgeGroupBuilder groupBuilder;
    private BadgeGroupRepository serverBadges;
    /**
     * Guards the start of a sync run. The syncing flag itself is read before this lock is taken.
     */
    private Object syncLock = new Object();
    private boolean syncing = false;
    /**
     * Set when syncBadges is called during a run; onSyncFinished then starts one more run, and the
     * listener is told false for the run that was interrupted.
     */
    private boolean syncPending = false;
    private SyncListener syncListener;

    /**
     * Interface fields are implicitly static final, so the instance is created on the first
     * getInstance call under the JVM's class-initialization guarantee.
     */
    private interface SingletonHolder {
        BadgeManager INSTANCE = new BadgeManager();
    }

    public interface SyncListener {
        void onSyncResult(boolean success);
    }

    private BadgeManager() {
        serverBadges = new BadgeGroupRepository();
    }

    public static BadgeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The provider is stored before loadResource runs. The method returns this so setWorkoutSource
     * can be chained.
     */
    public BadgeManager init(IBadgeProvider provider, Context context) {
        (this.badgeProvider = provider).loadResource(context);
        return this;
    }

    BadgeResource findBadgeResource(String badgeId) {
        return badgeProvider.findBadgeById(badgeId);
    }

    public BadgeManager setWorkoutSource(WorkoutBadgeSupplier workoutSource) {
        // Replaces any earlier builder; later merges read workout totals from the new source.
        groupBuilder = new WorkoutBadgeGroupBuilder(workoutSource);
        return this;
    }

    /**
     * Local groups come from current workout totals and server groups from the stored badges. The
     * merged list is saved before it is returned, so callers and the database see the same result.
     */
    private List<BadgeGroup> mergeLocalAndServerGroups() throws ParameterException, MissCookieException {
        List<BadgeGroup> local = groupBuilder.buildBadgeGroups();
        List<BadgeGroup> server = serverBadges.fetchBadgeGroups();
        List<BadgeGroup> result = new GroupMerger().merge(local, server);
        saveGroups(result);
        return result;
    }

    /**
     * zipWith pairs one local emission with one server emission and merges them with GroupMerger
     * as the combining function. A null or empty merge yields an empty list and is not saved. The
     * server groups are fetched when this method is called.
     */
    private Observable<List<BadgeGroup>> observeMergedGroups() {
        Observable<List<BadgeGroup>> localGroups = observeLocalGroups();
        Observable<List<BadgeGroup>> remoteGroups = observeServerGroups();
        return localGroups.zipWith(remoteGroups, new GroupMerger()).flatMap(badgeGroups -> {
            if (badgeGroups == null || badgeGroups.isEmpty()) {
                return Observable.just(new ArrayList<BadgeGroup>());
            } else {
                saveGroups(badgeGroups);
                return Observable.just(badgeGroups);
            }
        });
    }

    private Observable<List<BadgeGroup>> observeLocalGroups() {
        return groupBuilder.observeBadgeGroups();
    }

    private Observable<List<BadgeGroup>> observeServerGroups() {
        return serverBadges.observeBadgeGroups();
    }

    private Observable<List<Badge>> observeServerBadges() {
        return serverBadges.observeBadges();
    }

    /**
     * Silently skips saving when there is no current user id.
     */
    private void saveGroups(List<BadgeGroup> groups) {
        String userId = currentUserId();
        if (userId != null) {
            new RealmBadgeRepository().saveBadges(userId, BadgeGroupMerger.collectBadges(groups), false);
        }
    }

    /**
     * Each get*Badges method turns a running total into the earned badge group for that category,
     * then merges it with the stored groups through badgesForGroup.
     */
    public List<Badge> getCheerBadges(int totalCheers) {
        BadgeGroup cheerBadges = CommunityBadge.earnCheerBadges(totalCheers);
        return badgesForGroup(cheerBadges);
    }

    public List<Badge> getViewBadges(int totalViews) {
        BadgeGroup viewBadges = EventViewBadge.earnViewBadges(totalViews);
        return badgesForGroup(viewBadges);
    }

    public List<Badge> getShareBadges(int totalShares) {
        BadgeGroup shareBadges = EventShareBadge.earnShareBadges(totalShares);
        return badgesForGroup(shareBadges);
    }

    public List<Badge> getEventRegisterBadges(int totalRegistrations) {
        BadgeGroup registerBadges = EventRegisterBadge.earnEventRegisterBadges(totalRegistrations);
        return badgesForGroup(registerBadges);
    }

    /**
     * On a missing session or a null user id, returns an empty list and saves nothing. Otherwise
     * it saves the non-empty merge and returns the first badge of each merged group, skipping
     * groups with no badges.
     */
    private List<Badge> badgesForGroup(BadgeGroup chosenGroup) {
        List<Badge> result = new ArrayList<Badge>();
        List<BadgeGroup> local = null;
        try {
            local = serverBadges.fetchBadgeGroups();
        } catch (MissCookieException e) {
            // no session
            return result;
        } catch (ParameterException e) {
            // user id null
            return result;
        }
        List<BadgeGroup> merged = new GroupMerger().mergeGroup(chosenGroup, local);
        if (merged != null && !merged.isEmpty()) {
            saveGroups(merged);
        }

        if (merged != null) {
            for (BadgeGroup group: merged) {
                Badge badge = group.getFirstBadge();
                if (badge != null) {
                    result.add(badge);
                }
            }
        }
        return result;
    }

    /**
     * Same shape as badgesForGroup, but starts from the full local-plus-server merge and wraps the
     * first badge of each group in a package sized by the provider's badge count.
     */
    public List<Badge> getPackageBadges() {
        List<BadgeGroup> groups = null;
        try {
            groups = mergeLocalAndServerGroups();
        } catch (ParameterException e) {
            return new ArrayList<Badge>();
        } catch (MissCookieException e) {
            return new ArrayList<Badge>();
        }

        List<Badge> result = new ArrayList<Badge>();
        for (BadgeGroup group : groups) {
            Badge first = group.getFirstBadge();
            if (first != null) {
                result.add(first);
            }
        }
        BadgePackage aPackage = BadgePackage.install(badgeProvider.getCount(), result);
        return aPackage.getBadgesInGroups();
    }

    /**
     * Reads every stored badge for the current user and returns null when there are none, so
     * callers must handle a null package.
     */
    public BadgePackage buildPackage() {
        RealmBadgeRepository realm = new RealmBadgeRepository();
        List<Badge> result = realm.getFullBadgeList(currentUserId());
        if (result == null || result.isEmpty()) {
            return null;
        }
        return BadgePackage.install(badgeProvider.getCount(), result);
    }

    public Observable<BadgePackage> observeBadgePackage() {
        // defer makes buildPackage read the database on each subscription, not once at call time.
        return Observable.defer(() -> Observable.just(buildPackage()));
    }

    public BadgePackage createEmptyPackage() {
        // A package with the provider's count and no earned badges.
        return BadgePackage.install(badgeProvider.getCount(), null);
    }

    public Observable<BadgePackage> loadServerPackage(Long learnerId) {
        BadgeService badgeService = new BadgeService();
        // Server child badges that share an id are folded under one parent, created from the
        // registry mapper for the badge type and added to the result once. Each later child
        // overwrites the parent's earn date, user id and annual count, so the last child in list
        // order wins. For example, two children with id X give one parent X holding both, with the
        // second child's earn date. Non-child badges get a count of 1.
        return badgeService.getUserBadges(learnerId).flatMap(serverBadges -> {
            List<Badge> result = new ArrayList<Badge>();
            if (serverBadges != null) {
                Map<String, Badge> typeBadgeMap = new HashMap<String, Badge>();
                for (ServerBadge serverBadge: serverBadges) {
                    Badge badge = ServerBadgeMapper.toBadge(serverBadge);
                    if (badge != null) {
                        if (badge.isChild) {
                            Badge parentBadge = typeBadgeMap.get(badge.getId());
                            if (parentBadge == null) {
                                parentBadge = (Badge) BadgeRealmMapper.MapperRegistry.mapperFor(badge.getType()).fromBadge(badge);
                                typeBadgeMap.put(badge.getId(), parentBadge);
                                result.add(parentBadge);
                            }
                            parentBadge.addChildBadge(badge);
                            parentBadge.earnDate = badge.earnDate;
                            parentBadge.userId = badge.userId;
                            parentBadge.annualCount = badge.annualCount;
                        } else {
                            badge.count = 1;
                            result.add(badge);
                        }
                    }
                }
            }

            return Observable.just(BadgePackage.install(badgeProvider.getCount(), result));
        });
    }

    /**
     * A null listener makes the call a no-op. The listener is stored in a field, so a call made
     * during a run also replaces the listener that the running sync reports to.
     */
    public void syncBadges(SyncListener syncListener) {
        if (syncListener == null) {
            return;
        }
        this.syncListener = syncListener;

        if(syncing) {
            syncPending = true;
            return;
        }

        synchronized (syncLock) {
            syncing = true;

            try {
                // Used only to check for a cookie. A missing cookie ends the run through
                // onSyncFinished without calling the listener.
                SessionManager.getInstance().getSession().getCookie();
            } catch (MissCookieException e) {
                onSyncFinished();
                return;
            }

            final BadgeService badgeService = new BadgeService();
            // Created once here; it is subscribed inside the later flatMap, after the local
            // package is rebuilt.
            Observable<List<ServerBadge>> serverBadges = badgeService.getAllBadges();
            Observable<List<BadgeGroup>> localPackage = observeServerGroups();
            // Merged groups are saved to the database inside observeMergedGroups, so the
            // buildPackage call below reads them back.
            observeMergedGroups().zipWith(localPackage, new BadgeSyncCombiner())
                    .flatMap(badgeGroups -> {
                        BadgePackage badgePackage = buildPackage();
                        return Observable.just(new BadgePackageFunction().apply(null, badgePackage));
                    })
                    // use server badges to generate new database
                    .flatMap(badgePackage -> serverBadges.flatMap(serverBadgeList -> {
                        // The result maps "resource" to resolved resource badges and the learner
                        // id to the user's badges.
                        Map<String, List<Badge>> result = new BadgeSyncMerger().mergeServerBadges(badgePackage.getBadgesInGroups(), serverBadgeList);
                        return Observable.just(result);
                    }))
                    .flatMap(badgeMap -> {
                        BadgeRepository badgeStore = new RealmBadgeRepository();
                        for (String key : badgeMap.keySet()) {
                            // Each key is saved separately, with true as the last argument, unlike
                            // the false used by saveGroups.
                            badgeStore.saveBadges(key, badgeMap.get(key), true);
                        }
                        return Observable.just(true);
                    })
                    // generate server request based on new database
                    .flatMap(aBoolean -> observeServerBadges())
                    .flatMap(badges -> {
                        return badgeService.saveUserBadges(badges);
                    })
                    .flatMap(aBoolean -> {
                        RealmBadgeRepository realmBadgeRepository = new RealmBadgeRepository();
                        String learnerId = currentUserId();
                        // Runs only after saveUserBadges emits, so badges are marked downloaded
                        // only after the upload call completes.
                        realmBadgeRepository.markBadgesDownloaded(learnerId);
                        return Observable.just(true);
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(MainThreadScheduler.get())
                    .subscribe(aBoolean -> {
                        // The flag passed to the listener depends only on syncPending. It is false
                        // when another sync was requested during this run, and the error path
                        // reports the same way.
                        this.syncListener.onSyncResult(!syncPending);
                        onSyncFinished();
                    }, throwable -> {
                        this.syncListener.onSyncResult(!syncPending);
                        onSyncFinished();
                        Log.e(LOG_TAG, "SyncBadgesError", throwable);
                    });
        }
    }

    /**
     * syncing is cleared before the re-run so that syncBadges does not treat it as busy and only
     * queue it again. syncPending is cleared only after that call returns.
     */
    private void onSyncFinished() {
        syncing = false;
        if (syncPending) {
            SyncListener listener = syncListener;
            syncBadges(listener);
            syncPending = false;
        }
    }

    public void cacheResourceBadges() {
        BadgeRepository badgeStore = new RealmBadgeRepository();
        ResourceVersionRecord versionRecord = badgeStore.getResourceVersion("resource_badges");
        boolean versionChanged = false;
        // A missing record counts as an older version, so a fresh install always caches the
        // resource badges.
        if (versionRecord == null || versionRecord.getVersion() < RESOURCE_VERSION) {
            versionChanged = true;
        }

        // Also does nothing before init has set a provider.
        if (badgeProvider == null || !versionChanged) {
            return;
        }

        List<BadgeGroupRes> badgeGroupRes = badgeProvider.getBadgeGroups();
        if (badgeGroupRes == null) {
            return;
        }
        List<BadgeResource> resources = new ArrayList<BadgeResource>();
        for (BadgeGroupRes groupRes: badgeGroupRes) {
            // Groups with null or empty badge lists add nothing to the flattened resource list.
            if (groupRes.getBadges() != null && !groupRes.getBadges().isEmpty()) {
                resources.addAll(groupRes.getBadges());
            }
        }
        List<Badge> badges = new ArrayList<Badge>();
        for (BadgeResource resource: resources) {
            badges.add(new Badge(resource));
        }

        // Saved under the "resource" key together with the version record, so the next call
        // returns early at the version check.
        badgeStore.saveResourceBadges("resource", badges, "resource_badges", RESOURCE_VERSION);
    }

    public boolean isSyncing() {
        return syncing;
    }

    // utilities
    private String currentUserId() {
        Long userId = null;
        try {
            userId = SessionManager.getInstance().getSession().getUserId();
        } catch (MissCookieException e) {
            Log.e(LOG_TAG, "No User exists.", e);
        }

        return userId != null ? userId.toString(): null;
    }
}
