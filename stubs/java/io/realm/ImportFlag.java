// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm;

/**
 * Flags that tune how objects are copied into a Realm.
 */
public enum ImportFlag {
    /** Only fields whose value changed are written. */
    CHECK_SAME_VALUES_BEFORE_SET
}
