// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm.internal;

/**
 * One stored row (a type only here: no caller reads it).
 */
public interface Row {
}
