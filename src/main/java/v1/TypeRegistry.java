/*
 * Keeps one instance per class for the whole process, with change subscriptions, in static maps
 * guarded by the class lock. put records the instance and copies the listeners under the lock,
 * then calls them outside it on the caller's thread. subscribe and unsubscribe edit the per-class
 * map of owners.
 */
package v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds the current instance of a type (for example the PassportSession) under its class. Putting a
 * new instance replaces the stored one and hands it to every owner that subscribed to the class.
 */
public class TypeRegistry {

    private static final Map<Class<?>, Object> instances = new HashMap<>();
    private static final Map<Class<?>, Map<Object, Consumer<?>>> subscribers = new HashMap<>();

    private TypeRegistry() {
    }

    /**
     * Stores the instance under its class and passes it on to the subscribers of that class.
     */
    @SuppressWarnings("unchecked")
    public static <T> void put(Class<T> type, T instance) {
        List<Consumer<?>> listeners;
        synchronized (TypeRegistry.class) {
            instances.put(type, instance);
            Map<Object, Consumer<?>> owners = subscribers.get(type);
            // The copy lets listeners subscribe, unsubscribe or put while being called, without
            // changing the list being walked. It also keeps the lock free during callbacks.
            listeners = owners == null ? new ArrayList<>() : new ArrayList<>(owners.values());
        }
        // Listeners run on the thread that called put, in subscription order; one that throws
        // stops the rest.
        for (Consumer<?> listener : listeners) {
            ((Consumer<T>) listener).accept(instance);
        }
    }

    /**
     * Calls the listener with every instance put under the class later on; an owner holds one
     * listener per class, a second subscription replaces the first.
     */
    public static synchronized <T> void subscribe(Class<T> type, Object owner, Consumer<T> listener) {
        Map<Object, Consumer<?>> owners = subscribers.get(type);
        if (owners == null) {
            // Insertion order keeps callbacks in the order owners first subscribed; replacing an
            // owner's listener keeps its place.
            owners = new LinkedHashMap<>();
            subscribers.put(type, owners);
        }
        // Owners are matched by equals and hashCode, and the map holds them strongly until
        // unsubscribe.
        owners.put(owner, listener);
    }

    /**
     * Removes the listener the owner holds for the class, for example when the owner is destroyed.
     */
    public static synchronized void unsubscribe(Class<?> type, Object owner) {
        Map<Object, Consumer<?>> owners = subscribers.get(type);
        if (owners != null) {
            owners.remove(owner);
            // Empty per-class maps are dropped, so classes nobody listens to leave no entry
            // behind.
            if (owners.isEmpty()) {
                subscribers.remove(type);
            }
        }
    }
}
