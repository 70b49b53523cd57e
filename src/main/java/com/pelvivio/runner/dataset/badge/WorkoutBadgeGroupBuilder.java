/*
 * Builds the badge groups earned from workout totals: distance, calories and frequency, with
 * weekly and annual badges combined in one group. Totals are read from the supplier on each build,
 * and groups with no earned badges are dropped. BadgeManager uses this as the local side of its
 * merge with stored badges.
 */
package com.pelvivio.runner.dataset.badge;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

class WorkoutBadgeGroupBuilder {
    private final WorkoutBadgeSupplier workoutSource;

    WorkoutBadgeGroupBuilder(WorkoutBadgeSupplier workoutSource) {
        this.workoutSource = workoutSource;
    }

    List<BadgeGroup> buildBadgeGroups() {
        List<BadgeGroup> groupList = new ArrayList<BadgeGroup>();
        // Read once per build, so all three groups are computed from the same snapshot of totals.
        WorkoutBadgeElements elements = workoutSource.getWorkoutElements();
        BadgeGroup distanceGroup = distanceGroup(elements.totalDistance);
        // Only groups with at least one earned badge are returned, in the order distance,
        // calories, frequency.
        if (distanceGroup.badges.size() > 0) {
            groupList.add(distanceGroup);
        }
        BadgeGroup caloriesGroup = caloriesGroup(elements.totalCalories);
        if (caloriesGroup.badges.size() > 0) {
            groupList.add(caloriesGroup);
        }
        BadgeGroup frequencyGroup = frequencyGroup(elements.weeklySpecification, elements.annualSpecification);
        if (frequencyGroup.badges.size() > 0) {
            groupList.add(frequencyGroup);
        }

        return groupList;
    }

    Observable<List<BadgeGroup>> observeBadgeGroups() {
        // defer runs the build, and so reads the workout totals, at each subscription.
        return Observable.defer(() -> Observable.just(buildBadgeGroups()));
    }

    BadgeGroup distanceGroup(double totalDistance) {
        return DistanceBadge.earnDistanceBadges(totalDistance);
    }

    BadgeGroup caloriesGroup(int totalCalories) {
        return EffortBadge.earnCaloriesBadges(totalCalories);
    }

    /**
     * Annual badges are appended to the weekly group object, so the frequency group uses the
     * weekly group's id and name.
     */
    BadgeGroup frequencyGroup(WeeklyBadge.WeeklyWorkoutTally tally, AnnualBadge.YearCollector annualCollector) {
        BadgeGroup group = weeklyGroup(tally);
        group.addBadges(annualGroup(annualCollector).badges);
        return group;
    }

    BadgeGroup weeklyGroup(WeeklyBadge.WeeklyWorkoutTally tally) {
        return FrequencyBadge.earnWeeklyBadge(tally);
    }

    BadgeGroup annualGroup(AnnualBadge.YearCollector annualCollector) {
        return FrequencyBadge.earnNewYearBadge(annualCollector);
    }
}
