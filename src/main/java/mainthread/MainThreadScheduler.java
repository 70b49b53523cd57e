/*
 * Lazily creates and caches one RxJava Scheduler backed by the main looper.
 */
package mainthread;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Scheduler that runs its work on the Android main thread, where presenters deliver results to
 * their views.
 */
public final class MainThreadScheduler {

    private static Scheduler scheduler;

    private MainThreadScheduler() {
    }

    /**
     * The one main-thread scheduler; each task is posted to the main looper's handler.
     */
    public static synchronized Scheduler get() {
        // Created on the first call only; synchronized makes concurrent first calls share one
        // instance, and Schedulers.from turns handler::post into an Executor that queues each task
        // on the main thread.
        if (scheduler == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            scheduler = Schedulers.from(handler::post);
        }
        return scheduler;
    }
}
