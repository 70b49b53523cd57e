package app.data;

/**
 * This class holds the information for a segment of a workout.
 * 
 */
public class SegmentData {
    
    private double time;
    
    private double distance;
    
    
    /**
     * Initializes a new segment data object for exercising.
    */
    protected SegmentData(@SuppressWarnings("unused") int index) {
        super();
        // Negative distance means unrecorded; addSegment replaces it instead of adding to it.
        distance = -1000.0;
        time = 0;
    }

    /**
     * Gets the distance collected by the GPS, in meters.
     * A negative value means no distance was recorded.
     * 
     * @return the distance, in meters
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Gets the total exercising time.

     * @return the time
     */
    public double getTime() {
        return time;
    }
    
    /**
     * Sets the total distance for this segment.
     * 
     * @param distance
     *            the distance to set
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Sets the total exercising time.
     * 
     * @param time
     *            the time to set
     */
    public void setTime(double time) {
        this.time = time;
    }


}
