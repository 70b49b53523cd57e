package app.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.pelvivio.aps.runner.model.location.TrackPoint;
import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class to manage route data.
 * <p>
 * Has the ability to load/save itself from/to a file.
 * <p>
 * <code>RouteData</code> encapsulates route information for a single route object, whether it is the main
 * route taken by a workout, or one of the alternate routes.
 * The raw GPS location data is stored in a single file, located in the app's private folder,
 * whose name is composed of the associated week (number), plan (id), and an optional index that
 * uniquely identifies an alternate route.
 * </p>
 */
public class RouteData {

    /**
     * Size of memory allocated to buffer GPS points before they are committed to the (file) store.
     */
    private static final int ROUTE_DATA_BUFFER_SIZE = 4096; // 4K

    /**
     * Total number of bytes used to store each GPS point.
     * <p>
     * Storage breakout: 8 bytes each for latitude and longitude (doubles), 8 bytes for time (a long), 2 bytes
     * for accuracy (a short), 2 bytes for bearing, 2 bytes for speed, 1 byte for number of satellites (shortened
     * to a byte), and 1 byte for segment (a byte). The total works out to 32 bytes.
     * </p>
     */
    private static final int BYTES_PER_POINT = 0x20; // 32

    /** Workout session this route belongs to */
    private WorkoutSession exercise;

    /** Temp storage for last added/saved location */
    private Location lastLocation;

    /**
     * Buffers data before it is committed to a file.
     * <p>
     * The buffer size is based on <code>ROUTE_DATA_BUFFER_SIZE</code>.
     * <p>
     */
    private RouteBuffer buffer;

    /** Index of alternate route, zero (0) being main route */
    private int routeIndex;

    /** Complete route file name */
    private String fileName;

    /** Cached point count */
    private int pointCount;

    /** Flag to track if point count is not up-to-date */
    private boolean countStale;

    /** Cached total distance */
    private double totalDistance;

    /**
     * Create a new main route data structure for the given workout.
     * @param container Workout session this route belongs to.
     */
    protected RouteData(WorkoutSession container) {
        exercise = container;
        initialize(0);
    }

    /**
     * Create a new alternate route data structure for the given workout.
     * @param container Workout session this route belongs to.
     * @param index Index of this alternate route.
     */
    protected RouteData(WorkoutSession container, int index) {
        exercise = container;
        initialize(index);
    }

    /** Initialize the route data */
    private void initialize(int index) {
        routeIndex = index;
        fileName = null;
        pointCount = 0;
        countStale = true;
        totalDistance = 0.0;
        lastLocation = null;
        buffer = new RouteBuffer();
    }

    /**
     * Delete the current route data file.
     * <p/>
     * Convenience wrapper around using file.delete().
     * @param context <code>Context</code> object used to access the app's private files.
     * @return Return value returned by the file's delete method, or true if there is no resources to delete.
     */
    private boolean deleteFile(Context context) {
        File file = context.getFileStreamPath(getFileName());
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * Internal method to recompute the number of points in the current GPS data file.
     * @param context <code>Context</code> object used to access the app's private files.
     */
    private void refreshPointCount(Context context) {
        // Compute the point count by dividing the size of the GPS data file by bytes per point
        File file = context.getFileStreamPath(getFileName());
        // Integer division drops a trailing partial record, so a file of 100 bytes counts as 3
        // points (96 bytes) and the last 4 bytes are never read by the loaders.
        pointCount = (int) (file.length() / BYTES_PER_POINT);
        countStale = false;
    }

	/**
	 * Returns the name of the file that hold the GPS data.
	 * <p>
	 * The file name is composed by prefixing the exercise week number and plan id and,
	 * if necessary, the route index appended as a 3-digit integer.
	 * </p>
	 * @return File associated with this exercise.
	 */
	public String getFileName() {
		if (fileName == null) {
			if (routeIndex == 0) {
				fileName = String.format("route_%03d_%s.dat", exercise.getWeekNumber(), exercise.getPlanId());
			} else {
				fileName = String.format("route_%03d_%s_%03d.dat", exercise.getWeekNumber(), exercise.getPlanId(), routeIndex);
			}
		}
		return fileName;
	}

    /**
     * Append the buffer to the GPS data file.
     * @param context <code>Context</code> object used to access the app's private files.
     */
    public void save(Context context) {
        if (buffer == null || buffer.getSize() == 0) {
            // Nothing to write
            return;
        }

        // Write out GPS points
        FileOutputStream output = null;
        try {
            DataOutputStream dataOutputStream;
            // openOutput can return null when the file cannot be opened; the buffered points are
            // then kept for the next save.
            output = openOutput(context);
            if (output == null) {
                return;
            }
            dataOutputStream = new DataOutputStream(output);
            try {
                // The buffer is reset only after a successful write; if the write throws, the
                // buffered points stay and are written again on the next save.
                dataOutputStream.write(buffer.toByteArray());
                // Resetting before flush means a failed flush still loses nothing buffered, since
                // the bytes were already handed to the stream.
                buffer.reset();
                dataOutputStream.flush();
            } catch (IOException e) {
                Log.e("RouteData", "Error while creating output file", e);
            } finally {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                }
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Retrieves the number of points loaded into the current route data file.
     *
     * @param context <code>Context</code> object used to access the app's private files.
     * @return Number of points in the current GPS location data file.
     */
    public int getPointCount(Context context) {
        if (countStale) {
            refreshPointCount(context);
        }
        return pointCount;
    }

    /** Open the GPS data file for output (i.e. appending) */
    public FileOutputStream openOutput(Context context) {

        // Marks the count stale before appending, so the next reader recomputes it from the file
        // length once the appended records are written.
        countStale = true;

        FileOutputStream output;
        try {
            output = context.openFileOutput(getFileName(), Context.MODE_APPEND);
            return output;
        } catch (FileNotFoundException e) {
            Log.e("RouteData", "Error while creating output file", e);
            return null;
        }
    }

    /** Determines if the current route data file has points */
    public boolean hasPoints(Context context) {
        return getPointCount(context) > 0;
    }

	/** Clear the data file holding the &quot;latest&quot; route */
	public void clear(Context context) {
		File file;

        file = context.getFileStreamPath(getFileName());
        if (file.exists()) {
            file.delete();
        }
		pointCount = 0;
		countStale = false;
		totalDistance = 0.0;
        lastLocation = null;
        buffer = new RouteBuffer();
	}

	/**
	 * Loads points from the GPS data file, filtering out the points that do not satisfy
	 * a required minimum accuracy and/or speed.
	 *
	 * @param context <code>Context</code> object used to access the app's private files.
	 * @param minimumAccuracy Minimum allowed accuracy for points to load.
	 * @param minimumSpeed Minimum allowed speed for points to load.
	 * @return Array of <code>TrackPoint</code> objects.
     */
    public ArrayList<TrackPoint> loadPoints(Context context, float minimumAccuracy, float minimumSpeed) {
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();

        if (countStale) {
            refreshPointCount(context);
        }

        // Read each point from the file
        if (context.getFileStreamPath(getFileName()).exists()) {
            try {
                FileInputStream input = context.openFileInput(getFileName());
                DataInputStream dataInput = new DataInputStream(input);
                double latitude, longitude, lastLatitude = 0.0, lastLongitude = 0.0;
                long seconds;
                float accuracy, speed;
                byte segment;
                // The loop trusts pointCount; if countStale is false and the count was raised by
                // unsaved buffered points, reads can pass the file end and raise an IOException,
                // which is caught and ends the load with the points read so far.
                for (int index = 0; index < pointCount; index++) {
                    // I don't need to check for EOF because I already have the number of points
                    // and the file is opened in READ mode so I won't worry about synchronization.
                    latitude = dataInput.readDouble();
                    longitude = dataInput.readDouble();
                    seconds = dataInput.readLong();

                    // Divides by 10 to undo the tenths encoding used when writing.
                    accuracy = ((float) dataInput.readShort()) / 10.0f;
                    dataInput.skipBytes(2); // Skip the bearing bytes (not needed anymore)
                    speed = ((float) dataInput.readShort()) / 10.0f;
                    dataInput.skipBytes(1); // Skip the satellite bytes (not needed anymore)
                    segment = dataInput.readByte();
                    // Adjust the set of valid points to match the current filter setting
                    if (accuracy > minimumAccuracy || speed < minimumSpeed) {
                        continue;
                    }
                    // Duplicate positions are skipped unless they mark an Unpause point.
                    if ((latitude == lastLatitude) && (longitude == lastLongitude) && (segment != -100)) {
                        // This point is the same as the previous one and is not an Unpause point
                        // so skip it.
                        continue;
                    }
                    points.add(new TrackPoint(new LatLng(latitude, longitude), accuracy, speed, segment, seconds));
                    lastLatitude = latitude;
                    lastLongitude = longitude;
                }
                input.close();
            } catch (FileNotFoundException e) {
                Log.e("RouteData", "Error while reading input file", e);
            } catch (IOException e) {
                Log.e("RouteData", "Error while reading input file", e);
            }
        }

        return points;
    }

	/**
	 * Adds the last received location to this <code>RouteData</code> object's internal data
	 * store.
	 * 
	 * @param context <code>Context</code> object used to access the app's private files.
     * @param type The type of location update where this location was received.
	 */
	public void addLastLocation(Context context, int type) {
        if (lastLocation != null) {
            // The fixed 35.0 accuracy and 0.0 speed thresholds apply only to the distance running
            // total; the point is written to the buffer regardless.
            addLocation(context, lastLocation, type, 35.0f, 0.0f);
            // Cleared after the add so the same location is not appended twice by a repeated call.
            lastLocation = null;
        }
    }
    
	/**
	 * Appends a <code>Location</code> object received from the GPS receiver to the route's
     * buffer and updates the running distance.
	 * 
     * @param context <code>Context</code> object used to access the app's private files.
     * @param location <code>Location</code> object received from the GPS receiver.
     * @param segment The segment (i.e. tracking state) for this location.
     * @param minimumAccuracy Minimum required accuracy for the point to be included in the distance computation.
     * @param minimumSpeed The minimum required speed for the point to be included in the distance computation.
	 * @return The total distance as a <code>double</code>.
	 */
	public double addLocation(Context context, Location location, int segment, float minimumAccuracy, float minimumSpeed) {
		int satellites = 0, value;
		
		// Append this position to the buffer.
        // If the buffer is full, save it and start collecting data anew
        if (! buffer.hasRoom(BYTES_PER_POINT)) {
            save(context);
            if (! buffer.hasRoom(BYTES_PER_POINT)) {
                return totalDistance;
            }
        }

        // Field order here must match the read order in loadPoints, computeDistance and
        // applySegments: latitude, longitude, time, accuracy, bearing, speed, satellites, segment,
        // 32 bytes total.
        buffer.writeBytes(TrainingPlanRegistry.toDoubleBytes(location.getLatitude()));
        buffer.writeBytes(TrainingPlanRegistry.toDoubleBytes(location.getLongitude()));
        buffer.writeBytes(TrainingPlanRegistry.toLongBytes(location.getTime()));

        // Stored in tenths and clamped to Short.MAX_VALUE, so accuracy 12.34 m is written as 123
        // and read back as 12.3; anything above 3276.7 saturates.
        value = (int) Math.min(Short.MAX_VALUE, 10.0f * location.getAccuracy());
        buffer.writeBytes(TrainingPlanRegistry.toShortBytes((short) value));
        value = (int) Math.min(Short.MAX_VALUE, 10.0f * location.getBearing());
        buffer.writeBytes(TrainingPlanRegistry.toShortBytes((short) value));
        if (location.hasSpeed()) {
            value = (int) Math.min(Short.MAX_VALUE, 10.0f * location.getSpeed());
        } else {
            // Missing speed is written as -10, which reads back as -1.0 and is dropped by any
            // filter with a non-negative minimum speed.
            value = -10;
        }
        buffer.writeBytes(TrainingPlanRegistry.toShortBytes((short) value));
        // I am assuming the GPS provider is setting the <code>satellites</code> key on
        // all its <code>Location</code> objects, which may not be the case for future versions of
        // Android.
        if (location.getExtras() != null) {
            satellites = location.getExtras().getInt("satellites", 0);
        }
        // Satellite count is narrowed to one byte; it is skipped on every read path.
        buffer.writeByte(TrainingPlanRegistry.toByte(satellites));
        buffer.writeByte(TrainingPlanRegistry.toByte(segment));
        // Counts the buffered point too, so getPointCount can run ahead of the file until the next
        // refresh.
        pointCount++;

        // Update the running totals
		if (segment != -100 && segment != -101 && location.getAccuracy() <= minimumAccuracy &&
				location.getSpeed() >= minimumSpeed && location.hasSpeed()) {
			// The first accepted point contributes 0 because lastLocation is null, as
			// distanceBetween returns 0.0 when either side is null.
			totalDistance += distanceBetween(lastLocation, location);
			lastLocation = location;
		} else if (segment == -100 || segment == -101) {
			lastLocation = null;
		}
		
		/*
		 * Return the new total for distance
		 */
		return totalDistance;
	}

    /**
     * Determine the distance, in meters, between the provided locations.
     * @param location1 The first <code>Location</code> object.
     * @param location2 The second <code>Location</code> object.
     * @return The distance in meters.
     */
    protected double distanceBetween(Location location1, Location location2) {
        if (location1 != null && location2 != null) {
            return location1.distanceTo(location2);
        }
        return 0.0;
    }

    /**
     * Compute and return the total distance for this route using the minumum allowable accuracy
     * and speed provided.
     *
     * @param context <code>Context</code> object used to access the app's private files.
     * @param minimumAccuracy The minimum acceptable accuracy for this workout's locations.
     * @param minimumSpeed The minimum acceptable speed for this workout's locations.
     * @return Total distance, in meters.
     */
    public double computeDistance(Context context, float minimumAccuracy, float minimumSpeed) {
        Location location;
        double totalDistance = 0.0;
        int index;
        double latitude, longitude;
        float accuracy, speed;
        byte segment;

        if (countStale) {
            refreshPointCount(context);
        }
        // With fewer than two points no distance can be formed, so 0 is returned and the cached
        // totalDistance is left unchanged.
        if (pointCount < 2) {
            return totalDistance;
        }

        // Reuses the field as the previous accepted point during the scan, which discards whatever
        // addLocation had stored there.
        lastLocation = null;

        // Read each point from the file to compute the total
        if (context.getFileStreamPath(getFileName()).exists()) {
            try {
                FileInputStream input = context.openFileInput(getFileName());
                DataInputStream dataInput = new DataInputStream(input);
                for (index = 0; index < pointCount; index++) {
                    // I don't need to check for EOF because I already have the number of points
                    // and the file is opened in READ mode.
                    location = new Location(LocationManager.GPS_PROVIDER);
                    latitude = dataInput.readDouble();
                    location.setLatitude(latitude);
                    longitude = dataInput.readDouble();
                    location.setLongitude(longitude);
                    dataInput.skipBytes(8); // Skip the time bytes (not needed here)

                    accuracy = ((float) dataInput.readShort()) / 10.0f;
                    dataInput.skipBytes(2); // Skip the bearing bytes (not needed anymore)
                    speed = ((float) dataInput.readShort()) / 10.0f;
                    dataInput.skipBytes(1); // Skip the satellite bytes (not needed anymore)
                    segment = dataInput.readByte();

                    // Adjust the set of valid points to match the current filter setting
                    if (accuracy > minimumAccuracy || speed < minimumSpeed) {
                        continue;
                    }

                    // A pause marker breaks the chain, so the gap between the points before and
                    // after a pause is never counted.
                    if (segment == -100 || segment == -101) {
                        lastLocation = null;
                    } else {
                        totalDistance += distanceBetween(lastLocation, location);
                        lastLocation = location;
                    }
                }
                input.close();
            } catch (FileNotFoundException e) {
                Log.e("RouteData", "Error while reading input file", e);
            } catch (IOException e) {
                Log.e("RouteData", "Error while reading input file", e);
            }
        }
        // The cached total is replaced only after a full scan; on a read error it holds the
        // partial sum.
        this.totalDistance = totalDistance;
        return totalDistance;
    }

    /**
     * Apply the &quot;segment&quot; logic to the GPS data held in this
     * <code>RouteData</code> object.
     * <p>
     * The distance covered in each segment is added to the given user data, along
     * with the total GPS distance.
     * </p>
     *
     * @param context <code>Context</code> object used to access the app's private files.
     * @param userData User data that receives the segment distances.
     * @param minimumAccuracy The minimum acceptable accuracy for this workout's locations.
     * @param minimumSpeed The minimum acceptable speed for this workout's locations.
     */
    public void applySegments(Context context, WorkoutUserData userData, float minimumAccuracy, float minimumSpeed) {
        Location location;
        double totalDistance = 0.0;
        int index;
        byte lastSegment = -2, newSegment = -2;
        double latitude, longitude;
        double segmentDistance = 0.0, newDistance;
        float accuracy, speed;

        // Always reload the point count
        refreshPointCount(context);
        // Returns before resetSegments, so with fewer than two points the existing segment
        // distances and GPS distance are kept as they were.
        if (pointCount < 2) {
            // With fewer than two points there is no distance to split into segments.
            return;
        }

        // Make sure the existing segments distances are cleared
        userData.resetSegments(false, true);

        lastLocation = null;

        // Read each point from the file to compute the total
        if (context.getFileStreamPath(getFileName()).exists()) {
            try {
                FileInputStream input = context.openFileInput(getFileName());
                DataInputStream dataInput = new DataInputStream(input);
                for (index = 0; index < pointCount; index++) {
                    // I don't need to check for EOF because I already have the number of points
                    // and the file is opened in READ mode.
                    location = new Location(LocationManager.GPS_PROVIDER);
                    latitude = dataInput.readDouble();
                    location.setLatitude(latitude);
                    longitude = dataInput.readDouble();
                    location.setLongitude(longitude);
                    dataInput.skipBytes(8); // Skip the time bytes (not needed here)

                    accuracy = ((float) dataInput.readShort()) / 10.0f;
                    dataInput.skipBytes(2); // Skip the bearing bytes (not needed anymore)
                    speed = ((float) dataInput.readShort()) / 10.0f;
                    dataInput.skipBytes(1); // Skip the satellite bytes (not needed anymore)
                    newSegment = dataInput.readByte();

                    // Adjust the set of valid points to match the current filter setting
                    if (accuracy > minimumAccuracy || speed < minimumSpeed) {
                        continue;
                    }

                    if (newSegment == -100 || newSegment == -101) {
                        lastLocation = null;
                    } else {
                        newDistance = distanceBetween(lastLocation, location);
                        // The -2 sentinel relies on real segment codes never being -2; the first
                        // accepted point adopts its own segment so no empty segment is recorded.
                        if (lastSegment == -2) {
                            // The first time around this loop, we set lastSegment
                            lastSegment = newSegment;
                        }
                        // The distance of the leg that crosses into a new segment is credited to
                        // the new segment, because segmentDistance is reset before it is added.
                        if (lastSegment != newSegment) {
                            // We just transitioned from one segment to the next.
                            // Store the distance gained on the last segment then reset
                            // it before we accumulate new data.
                            userData.addSegment(lastSegment, -10000.0, segmentDistance);
                            lastSegment = newSegment;
                            segmentDistance = 0.0;
                        }
                        totalDistance += newDistance;
                        segmentDistance += newDistance;
                        lastLocation = location;
                    }
                }
                input.close();
            } catch (FileNotFoundException e) {
                Log.e("RouteData", "Error while reading input file", e);
            } catch (IOException e) {
                Log.e("RouteData", "Error while reading input file", e);
            }
        }

        // newSegment holds the last record read, even if that record was filtered out, so this
        // check only tells that at least one point was read.
        if (newSegment != -2 && segmentDistance >= 0.0) {
            // Store the distance of the segment that was still open at the end of the data.
            userData.addSegment(lastSegment, -10000.0, segmentDistance);
        }

        // Remember to update the user data's total distance
        this.totalDistance = totalDistance;
        userData.setGpsDistance(totalDistance);
    }

    /**
     * Delete all GPS data stored in this object's store and reinitialize its state.
     * <p/>
     * Wrapper around the deleteFile and initialize methods.
     * @param context <code>Context</code> object used to access the app's private files.
     */
    public boolean deleteAndReset(Context context) {
        // State is reset only when the delete succeeds; on failure the object keeps its route
        // index and counts.
        if (deleteFile(context)) {
            // Keeps the route index; the cached file name and counts are cleared.
            initialize(routeIndex);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Single-buffer class to hold raw byte data before it is written to a file.
     */
    private static class RouteBuffer {
        private byte[] data;
        private int size;

        RouteBuffer() {
            data = new byte[ROUTE_DATA_BUFFER_SIZE];
            size = 0;
        }

        private int getSize() {
            return size;
        }

        private void reset() {
            data = new byte[ROUTE_DATA_BUFFER_SIZE];
            size = 0;
        }

        private synchronized void writeByte(byte value) {
            if (size + 1 <= ROUTE_DATA_BUFFER_SIZE) {
                // OK, we still have at least one more byte to write in the buffer
                data[size] = value;
                size++;
            } else {
                throw new ArrayIndexOutOfBoundsException();
            }
        }

        private synchronized void writeBytes(byte[] values) {
            // Uses a strict less-than, so writing exactly up to the last byte throws even though
            // hasRoom allows it; a 32-byte record at size 4064 passes hasRoom but its final
            // multi-byte write would fail at the boundary.
            if (size + values.length < ROUTE_DATA_BUFFER_SIZE) {
                // Buffer isn't full yet.
                for (int index = 0; index < values.length; index++) {
                    data[size++] = values[index];
                }
            } else {
                throw new ArrayIndexOutOfBoundsException();
            }
        }

        boolean hasRoom(int bytes) {
            return size + bytes <= ROUTE_DATA_BUFFER_SIZE;
        }

        /**
         * Copies only the used bytes so save never writes the unused tail of the 4096-byte array.
         */
        byte[] toByteArray() {
            // Trim the byte array
            byte[] trimmed = new byte[size];
            for (int index = 0; index < size; index++) {
                trimmed[index] = data[index];
            }
            return trimmed;
        }
    }
}
