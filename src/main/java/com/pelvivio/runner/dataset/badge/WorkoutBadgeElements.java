/*
 * Bundles what one workout contributes to badge earning: total distance, total calories, a weekly
 * workout tally and a year collector. The tally is the input FrequencyBadge.earnWeeklyBadge takes,
 * and the collector is the input earnNewYearBadge takes. Values are stored and returned exactly as
 * given, with no checks or copies, so a tally recorded into through any reference is seen by every
 * holder.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BasicPojo;

/**
 * Captures various aspects related to a workout that is the foundation
 * of the popup of supplying badge information related to a workout.
 */
public class WorkoutBadgeElements implements BasicPojo {

    public WorkoutBadgeElements(
            double totalDistance, int totalCalories,
            WeeklyBadge.WeeklyWorkoutTally weeklySpecification,
            AnnualBadge.YearCollector annualSpecification) {
        this.totalDistance = totalDistance;
        this.totalCalories = totalCalories;
        this.weeklySpecification = weeklySpecification;
        this.annualSpecification = annualSpecification;
    }

    double totalDistance;
    int totalCalories;
    /**
     * Nothing here rejects null, so either specification may be null if it was constructed or set
     * that way.
     */
    WeeklyBadge.WeeklyWorkoutTally weeklySpecification;
    AnnualBadge.YearCollector annualSpecification;

    public AnnualBadge.YearCollector getAnnualSpecification() {
        return annualSpecification;
    }

    public int getTotalCalories() {
        return totalCalories;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public WeeklyBadge.WeeklyWorkoutTally getWeeklySpecification() {
        return weeklySpecification;
    }

    public void setAnnualSpecification(AnnualBadge.YearCollector yearCollector) {
        this.annualSpecification = yearCollector;
    }

    public void setTotalCalories(int totalCalories) {
        this.totalCalories = totalCalories;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setWeeklySpecification(WeeklyBadge.WeeklyWorkoutTally weeklySpecification) {
        this.weeklySpecification = weeklySpecification;
    }
}
