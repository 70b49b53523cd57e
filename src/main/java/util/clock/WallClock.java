/*
 * Clock that reads System.currentTimeMillis, which can jump when the device time is changed.
 */
package util.clock;

public class WallClock implements Clock {

	@Override
	public long now() {
		return System.currentTimeMillis();
	}
}
