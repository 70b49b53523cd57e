/*
 * Singleton Dagger factory whose get returns a new wall Clock from ClockModule on each call.
 * checkNotNull throws with the given message if the provider returns null.
 */
package util.clock;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WallClockFactory implements Factory<Clock> {
	private static final WallClockFactory INSTANCE = new WallClockFactory();

	public static WallClockFactory getInstance() {
		return INSTANCE;
	}

	public static Clock provideWallClock() {
		return Preconditions.checkNotNull(ClockModule.provideWallClock(), "Cannot return null from a non-@Nullable @Provides method");
	}

	@Override
	public Clock get() {
		return provideWallClock();
	}
}
