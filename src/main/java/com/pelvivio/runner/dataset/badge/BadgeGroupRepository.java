/*
 * Reads the signed-in user's stored badges from a Realm-backed store and hands them out either as
 * a flat list or grouped by badge type. Both fetch methods first read the user id from the session
 * and throw ParameterException when it is null, so nothing is read from the store without a user.
 * The observe variants wrap the fetch results in single-item Observables and turn either checked
 * exception into an error Observable. The fetch runs when the observe method is called, not when
 * the returned Observable is subscribed.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;
import com.pelvivio.runner.dataset.retrofit.exception.ParameterException;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ErrorObservables;

import repository.BadgeRepository;

import session.SessionManager;

class BadgeGroupRepository {
    private final BadgeRepository store;

    /**
     * The store is created here and kept for the life of the repository, so every call reads the
     * same store.
     */
    BadgeGroupRepository() {
        this.store = new RealmBadgeRepository();
    }

    List<BadgeGroup> fetchBadgeGroups() throws MissCookieException, ParameterException {
        Long userId = SessionManager.getInstance().getSession().getUserId();
        if (userId == null) {
            throw new ParameterException("userId is null, but session is not null.");
        }
        List<Badge> badges = store.getBadges(userId.toString());
        return groupByType(badges);
    }

    List<Badge> fetchBadges() throws MissCookieException, ParameterException {
        Long userId = SessionManager.getInstance().getSession().getUserId();
        if (userId == null) {
            throw new ParameterException("userId is null, but session is not null.");
        }
        // Unlike fetchBadgeGroups, this returns the store's unsynced list as is, with no grouping.
        return store.getUnsyncedBadges(userId.toString());
    }

    Observable<List<BadgeGroup>> observeBadgeGroups() {
        try {
            List<BadgeGroup> badgeGroups = fetchBadgeGroups();
            return Observable.just(badgeGroups);
        } catch (MissCookieException e) {
            return ErrorObservables.<List<BadgeGroup>>forError(e).toObservable();
        } catch (ParameterException e) {
            return ErrorObservables.<List<BadgeGroup>>forError(e).toObservable();
        }
    }

    Observable<List<Badge>> observeBadges() {
        try {
            List<Badge> badges = fetchBadges();
            return Observable.just(badges);
        } catch (MissCookieException e) {
            return ErrorObservables.<List<Badge>>forError(e).toObservable();
        } catch (ParameterException e) {
            return ErrorObservables.<List<Badge>>forError(e).toObservable();
        }
    }

    /**
     * Builds one group per distinct getType() value, keyed by type. The first badge seen for a
     * type supplies the group name. For example, badges of types A, B, A give two groups, A
     * holding two badges.
     */
    private List<BadgeGroup> groupByType(List<Badge> badges) {
        Map<String, BadgeGroup> groupMap = new HashMap<String, BadgeGroup>();
        for (Badge badge: badges) {
            BadgeGroup badgeGroup = groupMap.get(badge.getType());
            if (badgeGroup != null) {
                badgeGroup.addBadge(badge);
            } else {
                badgeGroup = new BadgeGroup();
                badgeGroup.setGroupId(badge.getType());
                badgeGroup.setGroupName(badge.getGroup());
                badgeGroup.addBadge(badge);
                groupMap.put(badgeGroup.getGroupId(), badgeGroup);
            }
        }
        // Group order follows HashMap iteration, not the order of the input badges.
        return new ArrayList<BadgeGroup>(groupMap.values());
    }
}
