/*
 * Declares a source of the per-workout badge inputs held by WorkoutBadgeElements.
 */
package com.pelvivio.runner.dataset.badge;

public interface WorkoutBadgeSupplier {
    WorkoutBadgeElements getWorkoutElements();
}
