package util.clock;

/**
 * Source of the current time, so callers can use either wall-clock or elapsed-time readings.
 */
public interface Clock {
	/**
	 * Time in milliseconds
	 */
	long now();
}
