/*
 * Checks badge logic at three levels. WorkoutBadgeGroupBuilder turns workout totals into groups of
 * earned badges; the totals are distance, calories, a weekly tally and the collected years.
 * BadgeManager is a singleton given a workout source. It reduces those groups to one badge per
 * group, stores badges for the signed-in user, and builds a BadgePackage counted against every
 * definition. BadgeSyncMerger combines the locally stored badges with the server's list into lists
 * keyed by user id and "resource". Sign-in is simulated by handing SessionManager a CookieProvider
 * whose user id keys the stored badges.
 */
package com.pelvivio.runner.dataset.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvivio.runner.dataset.retrofit.CookieProvider;
import com.pelvivio.runner.pojo.ServerBadge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import badges.Initializer;
import session.SessionManager;

/**
 * Which totals earn which badges, how earned badges are stored in the Realm per user and counted
 * against the definitions of assets/badges.json, and how the server's badges are merged in. The
 * application's start loads the definitions and caches them under "resource"; each test signs in
 * its own user so that the stored badges of one test do not reach another.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeManagerTest {

    /**
     * The weekly frequency badge's id, used both for the local badge and for the server's weekly
     * entries.
     */
    private static final String WEEKLY = "badge-frequency-weekly-3-workouts";

    @Test
    public void workoutTotalsEarnEveryThresholdReachedAndShowOnlyTheHighest() {
        WeeklyBadge.WeeklyWorkoutTally tally = new WeeklyBadge.WeeklyWorkoutTally();
        // Wednesday to Friday: one week whatever the first day of the week is
        record(tally, 2019, Calendar.MARCH, 13, 14, 15);      // 3 workouts: qualifies
        record(tally, 2019, Calendar.MARCH, 20, 21);          // 2 workouts: does not
        record(tally, 2019, Calendar.APRIL, 10, 11, 11, 12);  // 4 workouts: qualifies
        AnnualBadge.YearCollector years = new AnnualBadge.YearCollector();
        // The 2nd and 3rd of January 2018 fall inside the new-year window, so 2018 earns its
        // badge. The 2017 date falls outside it and earns nothing.
        years.addDate(date(2018, Calendar.JANUARY, 2));
        years.addDate(date(2018, Calendar.JANUARY, 3));
        years.addDate(date(2017, Calendar.JANUARY, 4));       // after the 3rd: no badge

        // The builder reads its totals from a supplier: 13.1 distance and 3500 calories.
        List<BadgeGroup> groups = new WorkoutBadgeGroupBuilder(
                () -> new WorkoutBadgeElements(13.1, 3500, tally, years)).buildBadgeGroups();

        // There are three groups because distance, effort and frequency each have at least one
        // badge earned.
        assertEquals(3, groups.size());
        assertEquals("badge-distance", groups.get(0).getGroupId());
        // Within a group the builder lists the highest threshold first. 13.1 reaches every
        // distance tier up to and including 13.1, and the unreached 26-mile badge is absent.
        assertEquals(Arrays.asList("badge-distance-13.1-miles", "badge-distance-10-miles",
                "badge-distance-5.5-miles", "badge-distance-3-miles"), ids(groups.get(0).getBadges()));
        // Only the first, highest badge of the group is marked to be shown.
        assertEquals(Arrays.asList(true, false, false, false), shown(groups.get(0).getBadges()));
        assertEquals("badge-effort", groups.get(1).getGroupId());
        // 3500 calories reaches all four effort tiers: 3000, 2000, 1000 and 500.
        assertEquals(Arrays.asList("badge-effort-3000-kcal", "badge-effort-2000-kcal",
                "badge-effort-1000-kcal", "badge-effort-500-kcal"), ids(groups.get(1).getBadges()));
        assertEquals(Arrays.asList(true, false, false, false), shown(groups.get(1).getBadges()));
        assertEquals("badge-frequency", groups.get(2).getGroupId());
        // The weekly badge comes before the new-year one. Its count of 2 is the two qualifying
        // weeks, 13 to 15 March and 10 to 12 April.
        assertEquals(Arrays.asList(WEEKLY, "badge-new-year-2018"), ids(groups.get(2).getBadges()));
        assertEquals(2, groups.get(2).getBadges().get(0).getCount());

        // below every threshold no group is kept
        List<BadgeGroup> none = new WorkoutBadgeGroupBuilder(() -> new WorkoutBadgeElements(2.99, 499,
                new WeeklyBadge.WeeklyWorkoutTally(), new AnnualBadge.YearCollector())).buildBadgeGroups();
        // 2.99 and 499 lie just under the lowest tiers of 3 and 500, and the empty tally and years
        // earn nothing. A group with no badge is dropped rather than kept empty.
        assertTrue(none.isEmpty());
    }

    @Test
    public void earnedWorkoutBadgesAreStoredAndCountedAgainstAllDefinitions() {
        // Each test uses its own user id, so badges stored by an earlier test are not counted
        // here.
        signIn(1002L);
        WeeklyBadge.WeeklyWorkoutTally tally = new WeeklyBadge.WeeklyWorkoutTally();
        record(tally, 2019, Calendar.MARCH, 13, 14, 15);
        AnnualBadge.YearCollector years = new AnnualBadge.YearCollector();
        years.addDate(date(2018, Calendar.JANUARY, 1));
        // setWorkoutSource returns the manager itself, which allows the chained call.
        BadgeManager manager = BadgeManager.getInstance()
                .setWorkoutSource(() -> new WorkoutBadgeElements(13.1, 3500, tally, years));

        // one badge per group, the one of highest order, groups in the fixed group order
        assertEquals(Arrays.asList("badge-distance-13.1-miles", "badge-new-year-2018", "badge-effort-3000-kcal"),
                ids(manager.getPackageBadges()));

        // buildPackage reads back the badges stored by getPackageBadges and sets them against
        // every definition.
        BadgePackage stored = manager.buildPackage();
        // 25 definitions; earned: 4 distance + 4 effort + weekly + new year
        assertEquals(25, stored.getTotalCount());
        assertEquals(10, stored.getEarnedCount());
        List<String> groupNames = new ArrayList<>();
        for (BadgeGroup group : stored.getBadgeGroups()) {
            groupNames.add(group.getGroupName());
        }
        // All five groups are listed, including those with nothing earned, because the package
        // covers every definition.
        assertEquals(Arrays.asList("Distance", "Frequency", "Effort", "Community", "Event"), groupNames);
        List<Badge> distance = stored.getBadgeGroups().get(0).getBadges();
        // The stored package lists the lowest threshold first, the reverse of the builder's order.
        assertEquals(Arrays.asList("badge-distance-3-miles", "badge-distance-5.5-miles", "badge-distance-10-miles",
                "badge-distance-13.1-miles", "badge-distance-26-miles"), ids(distance));
        // A count of 1 for each distance tier reached and 0 for the 26-mile badge, which was not.
        assertEquals(Arrays.asList(1, 1, 1, 1, 0), counts(distance));
    }

    @Test
    public void eventAndCheerCountsEarnEachBadgeOnceAndOnlyForASignedInUser() {
        // Initializer takes the signed-in user from SessionManager when its methods are called.
        Initializer badges = new Initializer();
        // nobody signed in: nothing earned, nothing stored
        assertTrue(badges.getRegisterBadges(4).isEmpty());

        signIn(1003L);
        // 4 registrations earn the 1 and 3 tiers; the higher one is reported
        assertEquals(Collections.singletonList("badge-event-register-3-times"), ids(badges.getRegisterBadges(4)));
        // Calling again with the same total reports nothing, because each tier is reported only
        // the first time it is earned.
        assertTrue(badges.getRegisterBadges(4).isEmpty());
        // 5 registrations reach only the next tier, 5; lower tiers are not reported again.
        assertEquals(Collections.singletonList("badge-event-register-5-times"), ids(badges.getRegisterBadges(5)));
        // 25 views report only the highest tier reached, 20.
        assertEquals(Collections.singletonList("badge-event-view-20-times"), ids(badges.getViewBadges(25)));
        // 49 cheers is one short of the 50 tier.
        assertTrue(BadgeManager.getInstance().getCheerBadges(49).isEmpty());
        assertEquals(Collections.singletonList("badge-community-cheer-50-cheers"),
                ids(BadgeManager.getInstance().getCheerBadges(50)));
        // Six badges are stored although four were reported, since lower tiers reached in the same
        // call are stored without being reported. One example is the 1 tier earned with the 4
        // registrations.
        assertEquals(6, BadgeManager.getInstance().buildPackage().getEarnedCount());
    }

    @Test
    public void serverBadgesNotEarnedHereAreDownloadedAndWeeklyEntriesJoinTheLocalWeeklyBadge() throws Exception {
        signIn(1004L);
        WeeklyBadge.WeeklyWorkoutTally tally = new WeeklyBadge.WeeklyWorkoutTally();
        record(tally, 2019, Calendar.MARCH, 13, 14, 15);
        BadgeManager manager = BadgeManager.getInstance()
                .setWorkoutSource(() -> new WorkoutBadgeElements(3.0, 0, tally, new AnnualBadge.YearCollector()));
        // Called for its effect of storing the earned badges, which buildPackage reads on the next
        // line.
        manager.getPackageBadges();
        // The local badges are the 3-mile one, since 3.0 just reaches its tier, and the weekly
        // one.
        List<Badge> local = manager.buildPackage().getBadgesInGroups();

        // no server data: the locally earned badges are kept, no resource is rewritten
        Map<String, List<Badge>> offline = new BadgeSyncMerger().mergeServerBadges(local, new ArrayList<>());
        assertEquals(Arrays.asList("badge-distance-3-miles", WEEKLY), ids(offline.get("1004")));
        // With no server data, the "resource" list is present but empty.
        assertTrue(offline.get("resource").isEmpty());

        Date marathonDay = date(2019, Calendar.MAY, 5);
        // The list mixes a new badge, a weekly entry, one already earned locally, an unknown id
        // and an entry with no type or group.
        List<ServerBadge> server = Arrays.asList(
                serverBadge("badge-distance-26-miles", "badge-distance", "Distance", marathonDay),
                weeklyServerBadge(2019, 20, 7),
                serverBadge("badge-distance-3-miles", "badge-distance", "Distance", marathonDay),
                serverBadge("badge-unknown", "badge-distance", "Distance", marathonDay),
                serverBadge("badge-effort-500-kcal", null, null, marathonDay));
        Map<String, List<Badge>> merged = new BadgeSyncMerger().mergeServerBadges(local, server);

        List<Badge> mine = merged.get("1004");
        // Only the 26-mile badge is added. The 3-mile one already held locally is not duplicated,
        // and neither the unknown id nor the entry with no type or group is added.
        assertEquals(Arrays.asList("badge-distance-26-miles", WEEKLY), ids(mine));
        // Downloaded badges are flagged and keep the server's earned date.
        assertTrue(mine.get(0).isDownloaded);
        assertEquals(marathonDay, mine.get(0).getEarnDate());
        // The server's weekly entry becomes a child of the local weekly badge, and its annual
        // count of 7 is carried over.
        assertEquals(1, mine.get(1).children.size());
        assertTrue(mine.get(1).children.get(0).isDownloaded);
        assertEquals(7, mine.get(1).getAnnualCount());
        List<Badge> resource = merged.get("resource");
        // "resource" holds the newly downloaded definition without an earned date.
        assertEquals(Collections.singletonList("badge-distance-26-miles"), ids(resource));
        assertNull(resource.get(0).getEarnDate());

        // stored as the sync stores it: the server's week joins the local one
        for (Map.Entry<String, List<Badge>> entry : merged.entrySet()) {
            new RealmBadgeRepository().saveBadges(entry.getKey(), entry.getValue(), true);
        }
        List<Badge> all = manager.buildPackage().getBadgesInGroups();
        // Three earned badges: the 3-mile, the weekly and the downloaded 26-mile.
        assertEquals(3, manager.buildPackage().getEarnedCount());
        for (Badge badge : all) {
            if (WEEKLY.equals(badge.getId())) {
                // Two weekly entries: the local March week plus the server's week 20.
                assertEquals(2, badge.getCount());
            }
            if ("badge-distance-26-miles".equals(badge.getId())) {
                assertEquals(1, badge.getCount());
            }
        }
    }

    /**
     * Replaces the session singleton's provider. The cookie only needs to be present, while
     * getUserId decides whose stored badges are read and written.
     */
    private static void signIn(long userId) {
        SessionManager.getInstance().setUserSession(new CookieProvider() {
            @Override
            public String getCookie() {
                return "ACTIVEPASSPORTID=test";
            }

            @Override
            public Long getUserId() {
                return userId;
            }
        });
    }

    private static ServerBadge serverBadge(String id, String type, String group, Date earned) {
        ServerBadge badge = new ServerBadge();
        badge.setId(id);
        badge.setType(type);
        badge.setGroup(group);
        badge.setEarnedDate(earned);
        return badge;
    }

    /**
     * The year and week identify the server's week. Week 20 is not the local March week, so
     * storing it adds a second weekly entry instead of merging with the first.
     */
    private static ServerBadge weeklyServerBadge(int year, int week, int annualCount) {
        ServerBadge badge = serverBadge(WEEKLY, "badge-weekly", "Frequency", date(year, Calendar.MAY, 17));
        badge.setYear(year);
        badge.setWeekOfYear(week);
        badge.setAnnualCount(annualCount);
        return badge;
    }

    /**
     * Records one workout per day given, so a repeated day counts twice.
     */
    private static void record(WeeklyBadge.WeeklyWorkoutTally tally, int year, int month, int... days) {
        for (int day : days) {
            tally.recordWorkout(date(year, month, day));
        }
    }

    private static Date date(int year, int month, int day) {
        // Noon keeps each date well away from midnight, so no time zone or daylight-saving offset
        // can move it to another day.
        return new GregorianCalendar(year, month, day, 12, 0).getTime();
    }

    /**
     * Maps badges to their ids in order, so whole lists can be compared with a single
     * assertEquals; shown and counts below do the same.
     */
    private static List<String> ids(List<Badge> badges) {
        List<String> ids = new ArrayList<>();
        for (Badge badge : badges) {
            ids.add(badge.getId());
        }
        return ids;
    }

    private static List<Boolean> shown(List<Badge> badges) {
        List<Boolean> shown = new ArrayList<>();
        for (Badge badge : badges) {
            shown.add(badge.isShow());
        }
        return shown;
    }

    private static List<Integer> counts(List<Badge> badges) {
        List<Integer> counts = new ArrayList<>();
        for (Badge badge : badges) {
            counts.add(badge.getCount());
        }
        return counts;
    }
}
