package rx.subscriptions;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import rx.functions.Action0;

public final class a implements Subscription {

    public static a a() {
        return new a();
    }
    
    public static a a(Action0 action) {
        return new a(action);
    }
    
    /**
     * Sentinel stored after unsubscribe. The state is tested by identity against it, so an action
     * passed in must not be this instance.
     */
    static final Action0 b = new Action0() {
        @Override
        public void call() {

        }
    };

    /**
     * Holds the pending action, null when there is none, or b once unsubscribed.
     */
    final AtomicReference<Action0> a;

    private a(Action0 action) {
        this.a = new AtomicReference<Action0>(action);
    }

    public a() {
        // Without an action the reference starts null, and unsubscribe only swaps in the sentinel.
        this.a = new AtomicReference<Action0>();
    }

    @Override
    public boolean isUnsubscribed() {
        return a.get() == b;
    }

    @Override
    public void unsubscribe() {
        // we do getAndSet instead of checking isUnsubscribed+set
        // since this can be called by concurrent threads
        // but we only want one of them to execute unsubscribe
        // the getAndSet approach will cause only one of them to proceed
        if (a.get() != b) {
            Action0 previous = a.getAndSet(b);
            if (previous != null && previous != b) {
                // this check is needed in case another thread gets in between get and set like this:
                // Thread1: subscribe, get=a, set=EMPTY, unsubscribe
                // Thread2: unsubscribe, get=EMPTY, set=EMPTY
                previous.call();
            }
        }
    }

}
