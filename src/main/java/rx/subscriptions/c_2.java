package rx.subscriptions;

import rx.Subscription;
import rx.internal.subscriptions.SequentialSubscription;

/**
 * Represents a subscription whose underlying subscription can be swapped for another subscription.
 */
public final class c_2 implements Subscription {
    final SequentialSubscription a = new SequentialSubscription();

    /**
     * Sets the underlying subscription.
     * 
     * @param s underlying subscription to be stored
     */
    public void a(Subscription s) {
        // A null argument throws before the held subscription changes.
        if (s == null)
            throw new IllegalArgumentException("Subscription can not be null");
        a.replace(s);
    }

    @Override
    public boolean isUnsubscribed() {
        // State and unsubscribe are delegated entirely to the SequentialSubscription; this class
        // keeps no state of its own.
        return a.isUnsubscribed();
    }

    @Override
    public void unsubscribe() {
        a.unsubscribe();
    }

}
