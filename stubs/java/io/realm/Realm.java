// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm;

import android.content.Context;

/**
 * An open instance of a Realm: reads go through where(), writes through copyToRealmOrUpdate()
 * inside beginTransaction()/commitTransaction(). The content lives in memory for the life of the
 * process.
 */
public class Realm {
    private static volatile boolean initialized;
    private static volatile RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * Must be called once before any configuration or instance is created.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (!initialized) {
            initialized = true;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets the configuration used by getDefaultInstance().
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Each call creates a new instance on the shared store, unlike Realm, which gives one
        // reference-counted instance per thread and configuration.
        return new Realm(RealmStore.forConfiguration(configuration));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (store.isWriting()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.beginWrite();
    }

    public void commitTransaction() {
        checkInTransaction();
        store.commitWrite();
    }

    public void cancelTransaction() {
        checkInTransaction();
        store.cancelWrite();
    }

    public boolean isInTransaction() {
        return !closed && store.isWriting();
    }

    /**
     * Copies the object into the Realm, replacing the stored object with the same primary key.
     * Returns the stored object.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return store.put(object);
    }

    public void close() {
        if (store.isWriting()) {
            store.cancelWrite();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * No thread is checked, unlike Realm, which throws IllegalStateException when an instance is
     * used from a thread other than the one that opened it.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!store.isWriting()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
