/*
 * Clock that reads SystemClock.elapsedRealtime: milliseconds since boot, unaffected by changes to
 * the wall-clock time.
 */
package util.clock;

import android.os.SystemClock;

public class ElapsedRealtimeClock implements Clock {

	@Override
	public long now() {
		return SystemClock.elapsedRealtime();
	}
}
