package rx.subscriptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.exceptions.Exceptions;

/**
 * Subscription that can contain multiple other Subscriptions and will unsubscribe from all of them as a group when its own unsubscribe method is called.
 *
 */
public final class b implements Subscription {

    /**
     * Created lazily and guarded by this lock. It is null both before the first add and after
     * unsubscribe or a().
     */
    private Set<Subscription> a_4;
    private volatile boolean b;

    /**
     * An already-unsubscribed s is ignored, and a duplicate collapses in the set. If this group
     * has been unsubscribed, s is unsubscribed right away instead of being held.
     */
    public void a(final Subscription s) {
        if (s.isUnsubscribed()) {
            return;
        }
        // The volatile read skips the lock once terminated. It is repeated under the lock because
        // unsubscribe may run in between.
        if (!b) {
            synchronized (this) {
                if (!b) {
                    if (a_4 == null) {
                        a_4 = new HashSet<Subscription>(4);
                    }
                    a_4.add(s);
                    return;
                }
            }
        }
        // call outside lock
        s.unsubscribe();
    }

    /**
     * s is unsubscribed only when it was actually held. Unknown entries, or calls after
     * termination, leave s untouched.
     */
    public void b(Subscription s) {
        if (b) {
            return;
        }
        boolean unsubscribe = false;
        synchronized (this) {
            if (b || a_4 == null) {
                return;
            }
            unsubscribe = a_4.remove(s);
        }
        if (unsubscribe) {
            // if we removed successfully we then need to call unsubscribe on it (outside of the lock)
            s.unsubscribe();
        }
    }

    @Override
    public boolean isUnsubscribed() {
        return b;
    }

    @Override
    public void unsubscribe() {
        if (b) {
            return;
        } else {
            Set<Subscription> toUnsubscribe = null;
            synchronized (this) {
                if (b) {
                    return;
                }
                b = true;
                toUnsubscribe = a_4;
                a_4 = null;
            }
            // we will only get here once
            a(toUnsubscribe);
        }
    }

    /**
     * Unsubscribes and drops the current children but does not terminate the group, so later adds
     * are still held.
     */
    public void a() {
        if (b) {
            return;
        } else {
            Set<Subscription> toUnsubscribe = null;
            synchronized (this) {
                if (b || a_4 == null) {
                    return;
                }
                // the set is guarded by this lock, while the volatile flag is also read outside of it
                toUnsubscribe = a_4;
                a_4 = null;
            }
            a(toUnsubscribe);
        }
    }

    /**
     * Every entry is unsubscribed even if some throw. The collected errors are passed to
     * Exceptions.throwIfAny only after the loop, and this runs outside the lock.
     */
    private static void a(Collection<Subscription> subscriptions) {
        if (subscriptions == null) {
            return;
        }
        List<Throwable> es = null;
        for (Subscription s : subscriptions) {
            try {
                s.unsubscribe();
            } catch (Throwable e) {
                if (es == null) {
                    es = new ArrayList<Throwable>();
                }
                es.add(e);
            }
        }
        Exceptions.throwIfAny(es);
    }
}
