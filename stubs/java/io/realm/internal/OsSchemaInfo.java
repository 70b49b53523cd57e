// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm.internal;

/**
 * The schemas of all model classes of a Realm (a type only here: no caller reads it).
 */
public class OsSchemaInfo {
}
