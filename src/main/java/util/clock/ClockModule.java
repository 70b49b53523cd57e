/*
 * Static providers that return a wall-clock or an elapsed-realtime Clock, creating a new instance
 * on each call.
 */
package util.clock;

public abstract class ClockModule {

	static Clock provideWallClock() {
		return new WallClock();
	}

	static Clock provideElapsedClock() {
		return new ElapsedRealtimeClock();
	}
}
