package rx.subscriptions;

import java.util.concurrent.Future;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Helper methods and utilities for creating and working with {@link Subscription} objects
 *
 */
public final class e_2 {
    /**
     * A {@link Subscription} that does nothing.
     *
     * @return the shared instance that is always unsubscribed
     */
    public static Subscription b() {
        // Returns the same instance on every call. It always reports unsubscribed, which is why
        // RefCountSubscription hands it out after termination.
        return a_4;
    }

    private final static b a_4;

    static {
        a_4 = new b();
    }

    /**
     * Create a {@link Subscription} out of a Future<?>. When the {@link Subscription} is unsubscribed,
     * the underlying {@link Future} will be cancelled.
     *
     * @param f the {@link Future} to create the {@link Subscription} for
     * @return a {@link Subscription} that can be used to cancel the underlying {@link Future}
     */
    public static Subscription a(Future<?> f) {
        // Unsubscribing calls cancel(true), which may interrupt a running task. Because
        // isUnsubscribed mirrors isCancelled, a future that completed normally still reads as
        // subscribed.
        return new a(f);
    }

    /**
     * Creates a {@link Subscription} without an action that, when unsubscribed,
     * only transitions to the unsubscribed state.
     *
     * @return a new {@link Subscription}
     */
    public static Subscription a() {
        // Fully qualified because the nested class a shadows rx.subscriptions.a inside this class.
        return rx.subscriptions.a.a();
    }

    /**
     * Creates a {@link Subscription} that will execute the specified action when the
     * {@link Subscription#unsubscribe()} method is called.
     *
     * @param a the {@link Action0} to execute on unsubscribe
     * @return a {@link Subscription} that executes the specified {@link Action0} when it is unsubscribed
     */
    public static Subscription a(Action0 a) {
        return rx.subscriptions.a.a(a);
    }

    /**
     * A {@link Subscription} that does nothing.
     */
    final static class b implements Subscription {

        @Override
        public boolean isUnsubscribed() {
            // Always true, so callers treat this instance as already terminated.
            return true;
        }

        @Override
        public void unsubscribe() {
        }
    }

    final static class a implements Subscription {
        final Future<?> a;

        public a(Future<?> underlying) {
            this.a = underlying;
        }

        @Override
        public boolean isUnsubscribed() {
            return a.isCancelled();
        }

        @Override
        public void unsubscribe() {
            a.cancel(true);
        }
    }

}
