/*
 * Provides a map kept as an insertion-ordered doubly linked list whose iterators stay usable while
 * entries are removed. Each iterator is registered in a weak map. remove notifies every live
 * iterator before unlinking the node, so each can move its position off the node while its links
 * are intact. Lookups walk from head with key.equals. Keys and values must be non-null for find,
 * equals and hashCode to work.
 */
package collections.safe;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * This is the oldest entry, or null when empty; it is package-visible so subclasses can read
     * it.
     */
    Entry<K, V> head;

    private Entry<K, V> tail;

    /**
     * Weak keys let iterators that callers have dropped stop receiving remove notices once they
     * are collected; the Boolean value is always false.
     */
    private WeakHashMap<SupportRemove<K, V>, Boolean> iterators = new WeakHashMap<>();

    /**
     * Only put and remove change this.
     */
    private int size = 0;

    protected Entry<K, V> find(K k) {
        Entry<K, V> current = head;
        // A null stored key would throw here, because equals is called on the stored key.
        while (current != null && !current.key.equals(k)) {
            current = current.next;
        }
        return current;
    }


    /**
     * An existing value is returned unchanged and not replaced; null means the pair was appended.
     */
    public V putIfAbsent(K key, V v) {
        Entry<K, V> current = find(key);
        if (current != null) {
            return current.value;
        }
        put(key, v);
        return null;
    }


    public Map.Entry<K, V> newest() {
        return tail;
    }


    public Iterator<Map.Entry<K, V>> descendingIterator() {
        // Runs from tail back to head; the head is fixed as the last entry it returns.
        DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) obj;
        // Comparison depends on order: sizes are checked first, then entries in insertion order.
        // So {a=1, b=2} and {b=2, a=1} are unequal.
        if (size() != map.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    @Override
    public int hashCode() {
        // The sum ignores order and may overflow and wrap. Maps that are equal still get equal
        // hashes.
        int h = 0;
        for (Iterator<Map.Entry<K, V>> i = iterator(); i.hasNext(); ) {
            h += i.next().hashCode();
        }
        return h;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // The end is fixed at the current tail, so entries appended later are not visited by this
        // iterator.
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }


    public V remove(K k) {
        Entry<K, V> todoRemove = find(k);
        if (todoRemove == null) {
            return null;
        }
        size--;
        // Iterators are notified while the node still has its links, which they use to step past
        // it.
        if (!iterators.isEmpty()) {
            for (SupportRemove<K, V> iterator : iterators.keySet()) {
                iterator.supportRemove(todoRemove);
            }
        }
        // A node without prev is the head, so head moves to its successor; the tail is handled the
        // same way below.
        if (todoRemove.prev != null) {
            todoRemove.prev.next = todoRemove.next;
        } else {
            this.head = todoRemove.next;
        }
        if (todoRemove.next != null) {
            todoRemove.next.prev = todoRemove.prev;
        } else {
            this.tail = todoRemove.prev;
        }
        // The links are cleared only after every iterator has been notified.
        todoRemove.next = null;
        todoRemove.prev = null;
        return todoRemove.value;
    }


    public int size() {
        return size;
    }

    @Override
    public String toString() {
        // Entries appear in insertion order, for example "[a=1, b=2]".
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }


    /**
     * This always appends with no duplicate check; public callers go through putIfAbsent. The new
     * node is returned so subclasses can index it.
     */
    protected Entry<K, V> put(K k, V v) {
        Entry<K, V> newer = new Entry<>(k, v);
        size++;
        if (tail == null) {
            head = newer;
            tail = newer;
            return newer;
        }

        tail.next = newer;
        newer.prev = tail;
        tail = newer;
        return newer;
    }

    public ExternalIterator createIterator() {
        // Unlike the ascending iterator, this one follows live links, so it also reaches entries
        // appended after it was created.
        ExternalIterator iterator = new ExternalIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    public Map.Entry<K, V> eldest() {
        return head;
    }


    /**
     * Receives the node about to be unlinked, so an iterator can move off it.
     */
    interface SupportRemove<K, V> {
        void supportRemove(Entry<K, V> entry);
    }

    /**
     * Entries are immutable and setValue throws. Equality and hash use both key and value, so a
     * null in either throws.
     */
    static class Entry<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;

        Entry<K, V> next;
        Entry<K, V> prev;

        Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V object) {
            throw new UnsupportedOperationException(
                    "An entry modification is not supported");
        }


        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry) obj;
            return key.equals(entry.key) && value.equals(entry.value);
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }


    /**
     * cursor is the next entry to return and end is the last. prevNode steps toward end and
     * nextNode steps back toward the start.
     */
    private abstract static class ListIteratorBase<K, V> implements Iterator<Map.Entry<K, V>>, SupportRemove<K, V> {
        Entry<K, V> cursor;
        Entry<K, V> end;

        ListIteratorBase(Entry<K, V> cursor, Entry<K, V> end) {
            this.end = end;
            this.cursor = cursor;
        }

        @Override
        public void supportRemove(Entry<K, V> entry) {
            // When the last remaining target is removed, both are cleared and iteration stops.
            if (end == entry && entry == cursor) {
                cursor = null;
                end = null;
            }

            // A removed end moves one step back toward the cursor. For example, in ascending A,B,C
            // with the cursor at B, removing C makes B the end, so B is returned and then
            // iteration stops.
            if (end == entry) {
                end = nextNode(end);
            }
            if (cursor == entry) {
                // A removed cursor moves ahead. For example, with the cursor at B in A,B,C,
                // removing B moves the cursor to C.
                cursor = advance();
            }
        }


        @Override
        public boolean hasNext() {
            return cursor != null;
        }


        @Override
        public Map.Entry<K, V> next() {
            Map.Entry<K, V> result = cursor;
            cursor = advance();
            return result;
        }


        private Entry<K, V> advance() {
            // Reaching end, or having end cleared by a removal, finishes the walk.
            if (cursor == end || end == null) {
                return null;
            }
            return prevNode(cursor);
        }

        abstract Entry<K, V> nextNode(Entry<K, V> e);

        abstract Entry<K, V> prevNode(Entry<K, V> e);
    }


    static class AscendingIterator<K, V> extends ListIteratorBase<K, V> {

        /**
         * This walks from head to tail, because prevNode follows next.
         */
        AscendingIterator(Entry<K, V> start, Entry<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Entry<K, V> prevNode(Entry<K, V> e) {
            return e.next;
        }

        @Override
        Entry<K, V> nextNode(Entry<K, V> e) {
            return e.prev;
        }
    }

    private static class DescendingIterator<K, V> extends ListIteratorBase<K, V> {
        /**
         * This walks from tail to head, because prevNode follows prev.
         */
        DescendingIterator(Entry<K, V> s, Entry<K, V> e) {
            super(s, e);
        }


        @Override
        Entry<K, V> prevNode(Entry<K, V> e) {
            return e.prev;
        }

        @Override
        Entry<K, V> nextNode(Entry<K, V> e) {
            return e.next;
        }
    }


    /**
     * Starts before the head, with first marking that nothing has been returned yet. Because it
     * reads head and next at each step, it sees both additions and removals.
     */
    private class ExternalIterator implements Iterator<Map.Entry<K, V>>, SupportRemove<K, V> {

        private Entry<K, V> current;
        private boolean first = true;

        @Override
        public void supportRemove(Entry<K, V> entry) {
            if (entry == current) {
                // If current is removed, the iterator steps back to its predecessor, so next
                // returns the successor. For example, removing B while at B in A,B,C moves back to
                // A, and next returns C. With no predecessor, first is set again, so next restarts
                // at the new head.
                current = current.prev;
                first = current == null;
            }
        }

        @Override
        public boolean hasNext() {
            if (first) {
                return head != null;
            }
            return current != null && current.next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (first) {
                first = false;
                current = head;
            } else {
                // Once current is null, next keeps returning null.
                current = current != null ? current.next : null;
            }
            return current;
        }
    }
}
