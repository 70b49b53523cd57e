/*
 * Runs a constant-velocity Kalman filter on a LocationFilter, separately on each axis. The first
 * update only seeds the state. Each later update predicts position and covariance forward by the
 * elapsed time, then blends in the new fix by the Kalman gain. Noise given in metres is converted
 * to degrees with the metres-per-degree factors fixed at the first fix.
 */
package smoothing;

/**
 * Creates and runs {@link LocationFilter}s: each update predicts the position from the last
 * position and velocity over the elapsed time, then moves it toward the new fix by as much as the
 * relative uncertainty of prediction and fix allows. The smoothed position is read with
 * {@link #getLatLong}.
 */
public final class LocationFilters {

    /** Meters per degree of latitude, and of longitude at the equator */
    private static final double METERS_PER_DEGREE = 111320.0;

    /** Standard deviation of the runner's acceleration, in meters per second squared */
    private static final double ACCELERATION_NOISE = 1.0;

    private LocationFilters() {
    }

    /**
     * @param noise the assumed error of a fix, in meters; the larger, the smoother the track
     */
    public static LocationFilter create(double noise) {
        return new LocationFilter(noise);
    }

    /**
     * Takes in one fix.
     *
     * @param seconds time since the previous fix; the first fix only sets the position
     */
    public static void update(LocationFilter filter, double latitude, double longitude, double seconds) {
        double[] fix = {latitude, longitude};
        if (!filter.initialized) {
            filter.metersPerDegreeLat = METERS_PER_DEGREE;
            // A degree of longitude shrinks with cos(latitude); for example 60° gives 55660 m. The
            // floor of 1.0 keeps the later divisions finite near the poles.
            filter.metersPerDegreeLon = Math.max(METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)), 1.0);
            for (int axis = 0; axis < 2; axis++) {
                double metersPerDegree = axis == 0 ? filter.metersPerDegreeLat : filter.metersPerDegreeLon;
                // Converts the fix error to degrees; for example 10 m / 111320 ≈ 9.0e-5°.
                double positionError = filter.measurementNoise / metersPerDegree;
                filter.position[axis] = fix[axis];
                filter.velocity[axis] = 0;
                filter.varPosition[axis] = positionError * positionError;
                filter.covPositionVelocity[axis] = 0;
                // a start at rest is a guess: allow some 10 m/s either way
                double velocityError = 10.0 / metersPerDegree;
                filter.varVelocity[axis] = velocityError * velocityError;
            }
            filter.initialized = true;
            // The seconds argument is ignored on this first call.
            return;
        }

        // A zero or negative interval skips the motion step, so only the correction with the fix
        // is applied.
        double dt = seconds > 0 ? seconds : 0;
        for (int axis = 0; axis < 2; axis++) {
            double metersPerDegree = axis == 0 ? filter.metersPerDegreeLat : filter.metersPerDegreeLon;
            double acceleration = ACCELERATION_NOISE / metersPerDegree;
            // Acceleration noise as a variance in degrees² per s⁴ for this axis.
            double q = acceleration * acceleration;
            double positionError = filter.measurementNoise / metersPerDegree;
            double r = positionError * positionError;

            // predict
            double p00 = filter.varPosition[axis];
            double p01 = filter.covPositionVelocity[axis];
            double p11 = filter.varVelocity[axis];
            filter.position[axis] += filter.velocity[axis] * dt;
            double dt2 = dt * dt;
            // Covariance propagation for constant velocity with white acceleration noise: P =
            // F·P·Fᵀ + Q, where F = [[1, dt], [0, 1]].
            double np00 = p00 + 2 * dt * p01 + dt2 * p11 + q * dt2 * dt2 / 4;
            double np01 = p01 + dt * p11 + q * dt2 * dt / 2;
            double np11 = p11 + q * dt2;

            // correct with the fix
            double s = np00 + r;
            // The gains scale the fix's innovation into position and velocity. For example, when
            // the predicted variance equals the fix variance r, k0 = 0.5 and the position moves
            // halfway to the fix.
            double k0 = np00 / s;
            double k1 = np01 / s;
            double innovation = fix[axis] - filter.position[axis];
            filter.position[axis] += k0 * innovation;
            filter.velocity[axis] += k1 * innovation;
            filter.varPosition[axis] = (1 - k0) * np00;
            filter.covPositionVelocity[axis] = (1 - k0) * np01;
            // Standard (I − K·H)·P update with H = [1, 0], written out for the three stored
            // entries.
            filter.varVelocity[axis] = np11 - k1 * np01;
        }
    }

    /**
     * Writes the smoothed latitude to {@code latLong[0]} and longitude to {@code latLong[1]}.
     */
    public static void getLatLong(LocationFilter filter, double[] latLong) {
        // Reports the filtered state, which after the first fix is exactly that fix.
        latLong[0] = filter.position[0];
        latLong[1] = filter.position[1];
    }
}
