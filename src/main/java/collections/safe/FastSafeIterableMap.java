/*
 * Adds a HashMap index over the linked entries, so lookups by key are constant time instead of a
 * walk from head. The list and the index share the same Entry objects, and every insert and
 * removal updates both.
 */
package collections.safe;

import java.util.HashMap;
import java.util.Map;

public class FastSafeIterableMap<K, V> extends SafeIterableMap<K, V> {

    private HashMap<K, Entry<K, V>> map = new HashMap<>();

    @Override
    protected Entry<K, V> find(K k) {
        return map.get(k);
    }

    @Override
    public V putIfAbsent(K key, V v) {
        Entry<K, V> current = find(key);
        if (current != null) {
            return current.value;
        }
        // put appends the node and returns it, so the index holds the very node that is in the
        // list.
        map.put(key, put(key, v));
        return null;
    }

    public boolean contains(K k) {
        return map.containsKey(k);
    }

    @Override
    public V remove(K k) {
        // The list removal runs first because super.remove finds the node through this index;
        // clearing the index first would make it remove nothing.
        V removed = super.remove(k);
        map.remove(k);
        return removed;
    }

    // Returns the entry that was added just before the given key.
    public Map.Entry<K, V> getEntry(K k) {
        // This is null for an unknown key or for the current head.
        if (contains(k)) {
            return map.get(k).prev;
        }
        return null;
    }
}
