/*
 * Singleton Dagger factory whose get returns a new elapsed-realtime Clock from ClockModule on each
 * call. checkNotNull throws with the given message if the provider returns null.
 */
package util.clock;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ElapsedClockFactory implements Factory<Clock> {
	private static final ElapsedClockFactory INSTANCE = new ElapsedClockFactory();

	public static ElapsedClockFactory getInstance() {
		return INSTANCE;
	}

	public static Clock provideElapsedClock() {
		return Preconditions.checkNotNull(ClockModule.provideElapsedClock(), "Cannot return null from a non-@Nullable @Provides method");
	}

	@Override
	public Clock get() {
		return provideElapsedClock();
	}
}
