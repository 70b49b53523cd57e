// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The objects found by a RealmQuery, in store order. The list itself cannot be changed; its
 * objects are the stored ones.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    /**
     * Fixed when the query runs, unlike Realm's RealmResults, which update as the Realm changes.
     */
    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }
}
