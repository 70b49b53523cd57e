package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a badge that's awarded for each week
 * with at least three workouts.
 */
public class WeeklyBadge extends FrequencyBadge implements Serializable {

    public WeeklyBadge(BadgeResource resource) {
        super(resource);
        // A weekly badge gathers one detail child per qualifying week.
        children = new ArrayList<>();
    }

    final static String BADGE_ID_WEEKLY = "badge-frequency-weekly-3-workouts";

    /**
     * A class that looks back on the user's activity timeline
     * to generate information about workouts grouped by week.
     */
    public static class WeeklyWorkoutTally {

        /**
         * Keyed by calendar year and week number. The value is the number of workouts recorded in
         * that week.
         */
        Map<WeeklyKey, Integer> weekCounts = new HashMap<>();

        /**
         * Records a single workout date.
         */
        public void recordWorkout(final Date date) {
            // Uses the default time zone and locale, so week boundaries and week numbering follow
            // the device settings. A null date will fail in setTime.
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.setTime(date);
            int year = gregorianCalendar.get(Calendar.YEAR);
            // Near new year, WEEK_OF_YEAR can belong to the adjacent year while YEAR does not, so
            // the year is moved to the year that the week belongs to.
            int weekOfYear = gregorianCalendar.get(Calendar.WEEK_OF_YEAR);
            int month = gregorianCalendar.get(Calendar.MONTH);
            if (month == Calendar.DECEMBER && weekOfYear == 1) {
                year++;
            } else if (month == Calendar.JANUARY && weekOfYear >= 52) {
                year--;
            }
            WeeklyKey key = new WeeklyKey(year, weekOfYear);
            if (weekCounts.containsKey(key)) {
                int oldCount = weekCounts.get(key);
                weekCounts.put(key, oldCount + 1);
            } else {
                weekCounts.put(key, 1);
            }
        }

        /**
         * Retrieves the list of weeks with at least three workouts.
         */
        private List<WeeklyKey> getQualifyingWeeks() {
            // A week needs 3 or more workouts to qualify. For example, counts of {w1:3, w2:2} give
            // only w1. The order follows the HashMap and is not chronological.
            List<WeeklyKey> weeks = new ArrayList<>();
            for (WeeklyKey key : weekCounts.keySet()) {
                int count = weekCounts.get(key);
                if (count >= 3) {
                    weeks.add(key);
                }
            }
            return weeks;
        }
    }

    /**
     * A value key for the week map. equals and hashCode both cover year and week, so any change
     * must keep them in sync.
     */
    private static class WeeklyKey implements Serializable {

        private int year;
        private int weekOfYear;

        public WeeklyKey(final int year, final int weekOfYear) {
            this.year = year;
            this.weekOfYear = weekOfYear;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WeeklyKey that = (WeeklyKey) o;

            if (year != that.year) return false;
            return weekOfYear == that.weekOfYear;
        }

        @Override
        public int hashCode() {
            // With year 2020 and week 5, the hash is 2020*31+5 = 62625.
            int result = year;
            result = 31 * result + weekOfYear;
            return result;
        }
    }

    /**
     * The group is empty when no week qualifies. Otherwise it holds one parent badge with a child
     * for each qualifying week.
     */
    static BadgeGroup earnBadges(WeeklyWorkoutTally tally) {
        BadgeGroup group = new BadgeGroup();
        group.setGroupId(TYPE_ID);
        group.setGroupName(GROUP_NAME);

        List<WeeklyKey> qualifyingWeeks = tally.getQualifyingWeeks();
        if ((qualifyingWeeks != null) && (!qualifyingWeeks.isEmpty())) {
            WeeklyBadge weeklyBadge = newWeeklyBadge();

            for (WeeklyKey weeklyKey : qualifyingWeeks) {
                weeklyBadge.addChildBadge(weeklyKey.year, weeklyKey.weekOfYear);
            }
            // This repeats what addChildBadge already sets, so count always equals the number of
            // children.
            weeklyBadge.count = qualifyingWeeks.size();
            weeklyBadge.show = true;

            group.addBadge(weeklyBadge);
        }

        return group;
    }

    private static WeeklyBadge newWeeklyBadge() {
        return FrequencyBadgeFactory.createWeeklyBadge();
    }

    /**
     * Adds an instance (for a given year/week) of a weekly badge to this badge.
     *
     * @param year
     *  the year of the calendar week this badge is being earned.
     * @param weekOfYear
     *  the week of the year of the calendar week this badge is being earned.
     */
    void addChildBadge(final int year, final int weekOfYear) {
        WeeklyDetailsBadge weeklyDetailsBadge = WeeklyDetailsBadge.newWeeklyDetailsBadge(year, weekOfYear);
        this.addChildBadge(weeklyDetailsBadge);
    }

    @Override
    public void addChildBadge(Badge childBadge) {
        // The count is recomputed from the children on every add, so it always tracks the children
        // list.
        this.children.add(childBadge);
        this.count = this.children.size();
    }
}
