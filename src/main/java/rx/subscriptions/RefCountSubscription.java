package rx.subscriptions;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;

/**
 * Represents a subscription that keeps track of a primary subscription and a count of dependent subscriptions.
 * When the primary as well as all dependents have unsubscribed, the primary subscription is unsubscribed.
 */
public final class RefCountSubscription implements Subscription {
    private final Subscription a;
    /**
     * State starts at d (not unsubscribed, no dependents) and is only ever replaced as a whole,
     * never changed in place.
     */
    final AtomicReference<a> b = new AtomicReference<a>(d);
    
    // Holding the state in one atomic reference allows us to always observe a consistent snapshot of both fields.
    static final class a {
        /**
         * a is the primary-unsubscribed flag and b is the number of live dependents.
         */
        final boolean a;
        final int b;
        a(boolean u, int c) { a = u; b = c; } 
        
        /**
         * Each transition returns a new immutable snapshot, so compareAndSet compares identity.
         * For example, (false, 2).a() gives (false, 3).
         */
        a a() { return new a(a, b + 1); }
        a b() { return new a(a, b - 1); }
        a c() { return new a(true, b); }
    }
    static final a d = new a(false, 0);
    
    public RefCountSubscription(Subscription s) {
        if (s == null) {
            throw new IllegalArgumentException("s");
        }
        this.a = s;
    }

    /**
     * Returns a new sub-subscription.
     * 
     * @return a new subscription that is a dependent on the primary subscription.
     */
    public Subscription a() {
        AtomicReference<a> localState = b;
        // we atomically increment the value as long as we haven't terminated yet
        for (;;) {
            a oldState = localState.get();
            // Once the primary is unsubscribed no dependent is counted, and callers get the
            // shared, always-unsubscribed instance instead.
            if (oldState.a) {
                return e_2.b();
            }
            a newState = oldState.a();
            if (localState.compareAndSet(oldState, newState)) {
                return new InnerSubscription(this);
            }
        }
    }

    /**
     * Runs at most once per dependent, because InnerSubscription guards the call with its own
     * compareAndSet.
     */
    void b() {
        AtomicReference<a> localState = b;
        a oldState, newState;
        do {
            oldState = localState.get();
            newState = oldState.b();
        } while (!localState.compareAndSet(oldState, newState));
        // The check uses the snapshot this thread installed, so only the thread that produced
        // (true, 0) unsubscribes the primary.
        a(newState);
    }

    @Override
    public boolean isUnsubscribed() {
        return b.get().a;
    }

    @Override
    public void unsubscribe() {
        AtomicReference<a> localState = b;
        for (;;) {
            a oldState = localState.get();
            if (oldState.a) {
                break;
            }
            a newState = oldState.c();
            if (localState.compareAndSet(oldState, newState)) {
                a(newState);
                break;
            }
        }
    }
    
    /**
     * After the flag is set the count can only fall, so only the single transition into (true, 0)
     * reaches the primary.
     */
    private void a(a oldState) {
        if (oldState.a && oldState.b == 0) {
            a.unsubscribe();
        }        
    }
    
    /**
     * The int value is 0 while live and 1 after unsubscribe; the compareAndSet lets the parent
     * decrement happen only once under concurrent calls.
     */
    static final class InnerSubscription extends AtomicInteger implements Subscription {
        private static final long serialVersionUID = 7005765588239987643L;
        
        final RefCountSubscription parent;
        public InnerSubscription(RefCountSubscription parent) {
            this.parent = parent;
        }

        @Override
        public boolean isUnsubscribed() {
            return get() != 0;
        }

        @Override
        public void unsubscribe() {
            if (compareAndSet(0, 1)) {
                parent.b();
            }
        }
    }
}
