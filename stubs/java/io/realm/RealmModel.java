// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm;

/**
 * Marker for classes whose objects can be kept in a Realm.
 */
public interface RealmModel {
}
