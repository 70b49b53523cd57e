// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm.internal;

/**
 * Column indices of one model class (a type only here: no caller reads it).
 */
public abstract class ColumnInfo {
}
