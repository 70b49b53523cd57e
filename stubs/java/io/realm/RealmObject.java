// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm;

/**
 * Base class of the app's stored model classes. The stand-in keeps no per-object state: the
 * store copies the fields of a RealmObject when it is written.
 */
public abstract class RealmObject implements RealmModel {
}
