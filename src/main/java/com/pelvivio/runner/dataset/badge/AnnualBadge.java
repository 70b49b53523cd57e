/*
 * Turns the years in which activity fell on January 1 to 3 into badges with ids of the form
 * badge-new-year-<year>. YearCollector gathers those years from dates. earnBadges asks
 * FrequencyBadgeFactory for each matching badge and marks it shown. The overrides carry the year
 * into the Realm key, the Realm count field and the server object.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.pojo.ServerBadge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Badge earned once per year for activities in the first days of January.
 */
public class AnnualBadge extends FrequencyBadge implements Serializable {

    public static final String BADGE_ID_NEW_YEAR_2018 = "badge-new-year-2018";

    private int year;

    AnnualBadge(BadgeResource resource) {
        super(resource);
    }

    public static class YearCollector {
        /**
         * Each year appears at most once, in the order it was first seen.
         */
        private List<Integer> years = new ArrayList<>();

        // collects the year of dates falling on January 1st to 3rd
        public void addDate(Date date) {
            // Uses the default time zone, so the day is judged in local time.
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // Calendar months start at 0, so 0 is January. For example, 2 January 2020 adds 2020,
            // while 4 January adds nothing.
            if (month == 0 && day <= 3) {
                if (!years.contains(year)) {
                    years.add(year);
                }
            }
        }

        private List<Integer> getYears() {
            return years;
        }
    }

    private static AnnualBadge annual2018Badge(String badgeId) {
        return FrequencyBadgeFactory.createAnnualBadge(badgeId);
    }

    static BadgeGroup earnBadges(YearCollector collector) {

        BadgeGroup badgeGroup = new BadgeGroup();

        List<Integer> years = collector.getYears();
        if (null != years && !years.isEmpty()) {
            for (Integer year : years) {

                // Year 2019 asks for the id badge-new-year-2019; a null from the factory drops
                // that year from the group.
                final AnnualBadge badgeEarned = annual2018Badge("badge-new-year-" + year);
                if (null != badgeEarned) {
                    badgeEarned.show = true;
                    badgeEarned.year = year;
                    badgeGroup.addBadge(badgeEarned);
                }
            }
        }

        return badgeGroup;
    }


    @Override
    String buildRealmPrimaryKey(String userId) {

        // Locale.US keeps the year in ASCII digits. User u1 with badge-new-year-2018 and year 2018
        // gives u1-badge-new-year-2018-2018.
        return String.format(Locale.US, "%s-%s-%d", userId, getId(), year);
    }

    @Override
    void mergeServerBadge(ServerBadge serverBadge) {
        super.mergeServerBadge(serverBadge);
        // The server copy supplies the year after the base merge has set annualCount.
        this.year = serverBadge.getYear();
    }

    @Override
    RealmBadge realmObject(String userId) {
        RealmBadge realmBadge = super.realmObject(userId);
        // The year is stored in the Realm record's count field.
        realmBadge.setCount(this.year);

        return realmBadge;
    }

    @Override
    ServerBadge serverObject() {
        ServerBadge serverBadge = super.serverObject();
        serverBadge.setYear(this.year);
        return serverBadge;
    }

    @Override
    public String toString() {
        return "NewYearBadge{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", message='" + message + '\'' +
            ", icon='" + icon + '\'' +
            ", count=" + count +
            ", year=" + year +
            ", annualCount=" + annualCount +
            ", type='" + type + '\'' +
            ", group='" + group + '\'' +
            ", userId='" + userId + '\'' +
            ", children='" + children + '\'' +
            ", earnDate=" + earnDate +
            '}';
    }
}
