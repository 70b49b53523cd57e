// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm.internal;

import io.realm.RealmModel;

/**
 * Implemented by generated subclasses that stand for a stored object of their model class.
 */
public interface RealmObjectProxy extends RealmModel {
}
