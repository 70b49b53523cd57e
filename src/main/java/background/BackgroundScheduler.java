/*
 * Returns RxJava's io scheduler, a pool that grows with demand, so callers share one scheduler for
 * blocking work.
 */
package background;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Scheduler for network and disk work, off the main thread.
 */
public final class BackgroundScheduler {

    private BackgroundScheduler() {
    }

    public static Scheduler get() {
        return Schedulers.io();
    }
}
