package rx.subscriptions;

import rx.Subscription;
import rx.internal.subscriptions.SequentialSubscription;

/**
 * Manages an underlying Subscription that can be updated and read back.
 */
public final class d_2 implements Subscription {
    final SequentialSubscription a = new SequentialSubscription();

    /**
     * Updates the underlying subscription to {@code subscription}.
     * 
     * @param subscription the new underlying subscription
     */
    public void a(Subscription subscription) {
        // A null argument throws before the held subscription changes.
        if (subscription == null)
            throw new IllegalArgumentException("Subscription can not be null");
        this.a.update(subscription);
    }

    @Override
    public boolean isUnsubscribed() {
        return a.isUnsubscribed();
    }

    @Override
    public void unsubscribe() {
        a.unsubscribe();
    }

    /**
     * Returns the currently held subscription.
     */
    public Subscription a() {
        // Reads whatever the holder stores at this moment; no separate copy is kept here.
        return a.current();
    }

}
