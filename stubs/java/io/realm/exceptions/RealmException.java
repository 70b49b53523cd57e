// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm.exceptions;

/**
 * Unchecked error raised by the Realm store, e.g. for a class that is not part of the schema.
 */
public class RealmException extends RuntimeException {
    public RealmException(String detailMessage) {
        super(detailMessage);
    }

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
