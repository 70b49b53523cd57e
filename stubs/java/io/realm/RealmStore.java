// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The in-memory content of one Realm file: the stored objects of each model class, in insertion
 * order, keyed by their primary key (or by identity for classes without one). One write
 * transaction at a time holds the lock; a cancelled transaction restores the content it started
 * from.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new ConcurrentHashMap<>();

    /**
     * Only writers take this lock, so a read on another thread sees objects of an uncommitted
     * write, unlike Realm, where other threads see committed data only.
     */
    private final ReentrantLock writeLock = new ReentrantLock();
    private Map<Class<?>, LinkedHashMap<Object, RealmModel>> tables = new HashMap<>();
    private Map<Class<?>, LinkedHashMap<Object, RealmModel>> snapshot;

    static RealmStore forConfiguration(RealmConfiguration configuration) {
        return STORES.computeIfAbsent(configuration.getRealmFileName(), name -> new RealmStore());
    }

    void beginWrite() {
        writeLock.lock();
        snapshot = copyTables(tables);
    }

    void commitWrite() {
        snapshot = null;
        writeLock.unlock();
    }

    void cancelWrite() {
        tables = snapshot;
        snapshot = null;
        writeLock.unlock();
    }

    boolean isWriting() {
        return writeLock.isHeldByCurrentThread();
    }

    /**
     * Stores the object, replacing a stored object with the same primary key; the stored object
     * gets the fields of the given one. Returns the stored object.
     */
    synchronized <E extends RealmModel> E put(E object) {
        Class<?> clazz = object.getClass();
        LinkedHashMap<Object, RealmModel> table = tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
        Field keyField = primaryKeyField(clazz);
        if (keyField == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
        Object key = readField(keyField, object);
        // Null is refused for any key type, unlike Realm, which allows null in String and boxed
        // integer primary keys.
        if (key == null) {
            throw new IllegalArgumentException("Primary key value of " + clazz.getSimpleName() + " must not be null");
        }
        @SuppressWarnings("unchecked")
        E stored = (E) table.get(key);
        if (stored == null) {
            stored = copyOf(object);
            table.put(key, stored);
        } else if (stored != object) {
            copyFields(object, stored);
        }
        return stored;
    }

    /**
     * The stored objects of a class, in insertion order.
     */
    synchronized <E extends RealmModel> List<E> all(Class<E> clazz) {
        List<E> result = new ArrayList<>();
        LinkedHashMap<Object, RealmModel> table = tables.get(clazz);
        if (table != null) {
            // Returns the stored objects themselves, so changing one bypasses transactions, unlike
            // Realm's managed objects, which throw IllegalStateException when changed outside a
            // write transaction.
            for (RealmModel object : table.values()) {
                result.add(clazz.cast(object));
            }
        }
        return result;
    }

    static Field findField(Class<?> clazz, String name) {
        for (Field field : persistedFields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Object readField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : persistedFields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> persistedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : persistedFields(from.getClass())) {
            try {
                // Copies references, so a linked object stays the caller's, unlike Realm, which
                // copies linked objects into the Realm too.
                field.set(to, field.get(from));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copyOf(E object) {
        try {
            java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + object.getClass() + " into the Realm", e);
        }
    }

    private static Map<Class<?>, LinkedHashMap<Object, RealmModel>> copyTables(Map<Class<?>, LinkedHashMap<Object, RealmModel>> source) {
        Map<Class<?>, LinkedHashMap<Object, RealmModel>> copy = new HashMap<>();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmModel>> entry : source.entrySet()) {
            LinkedHashMap<Object, RealmModel> table = new LinkedHashMap<>();
            for (Map.Entry<Object, RealmModel> row : entry.getValue().entrySet()) {
                table.put(row.getKey(), copyOf(row.getValue()));
            }
            copy.put(entry.getKey(), table);
        }
        return copy;
    }
}
