/*
 * Holds the per-track state that LocationFilters reads and updates; it has no behaviour of its
 * own.
 */
package smoothing;

/**
 * State of a Kalman filter that smooths a track of latitude/longitude fixes, modelling the runner
 * as moving at a near-constant velocity. Latitude and longitude are filtered independently, each
 * with a position, a velocity and their covariance. Made and run by {@link LocationFilters}.
 */
public class LocationFilter {

    /** Assumed error of a fix, in meters */
    final double measurementNoise;

    /** Whether the first fix has been taken in */
    boolean initialized;

    /** Meters per degree of latitude and of longitude near the first fix */
    double metersPerDegreeLat;
    /**
     * Fixed at the first fix, so longitude scaling does not follow the runner's later latitude.
     */
    double metersPerDegreeLon;

    /** Per axis (0 latitude, 1 longitude): position and velocity, in degrees and degrees per second */
    final double[] position = new double[2];
    /**
     * Starts at 0 on the first fix.
     */
    final double[] velocity = new double[2];

    /** Per axis: covariance of position, position/velocity and velocity */
    final double[] varPosition = new double[2];
    /**
     * Together with the two arrays beside it, forms each axis's symmetric 2×2 covariance matrix.
     */
    final double[] covPositionVelocity = new double[2];
    final double[] varVelocity = new double[2];

    /**
     * Package-private, so it is created through LocationFilters.create.
     */
    LocationFilter(double measurementNoise) {
        this.measurementNoise = measurementNoise;
    }
}
