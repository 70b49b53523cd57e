/*
 * Maps int keys to objects in two parallel arrays sorted by key, and finds keys by binary search
 * over the first size slots. A removal only marks its slot with a shared tombstone and sets the
 * garbage flag. Compaction runs lazily through gc before any index-based access (size, keyAt,
 * valueAt, indexOfKey, indexOfValue), so positions seen by callers are dense. put reuses a
 * tombstoned slot at the insertion point when it can, compacts only when the arrays are full, and
 * otherwise grows them to ArrayHelper.idealArraySize.
 */
package app.collections;

public class SparseMap<E> implements Cloneable {

	/**
	 * Marker placed in values for removed entries; it is compared by identity, so no stored user
	 * value can be mistaken for it.
	 */
	private static final Object TOMBSTONE = new Object();

	/**
	 * Set when a tombstone may sit below size; the index-based accessors compact before reading
	 * when it is true.
	 */
	private boolean garbage = false;

	private int[] keys;
	private Object[] values;
	private int size;

	public SparseMap() {
		this(10);
	}


	public E get(int key) {
		return getOrDefault(key, null);
	}

	public E getOrDefault(int key, E valueIfKeyNotFound) {
		int i = ArrayHelper.binarySearch(keys, size, key);

		// A negative search result means absent, and a tombstoned slot is treated as absent too,
		// so removed keys return the default.
		if (i < 0 || values[i] == TOMBSTONE) {
			return valueIfKeyNotFound;
		} else {
			return (E) values[i];
		}
	}

	public void put(int key, E value) {
		int i = ArrayHelper.binarySearch(keys, size, key);

		if (i >= 0) {
			values[i] = value;
		} else {
			// Turns the negative search result into the insertion point; for example -3 becomes 2.
			i = ~i;

			// The insertion point holds the first key greater than the new one, so overwriting
			// that dead slot keeps the keys sorted without shifting.
			if (i < size && values[i] == TOMBSTONE) {
				keys[i] = key;
				values[i] = value;
				return;
			}

			// Reclaiming dead slots first can make room without growing; the insertion point must
			// then be recomputed.
			if (garbage && size >= keys.length) {
				gc();

				// Search again because indices may have changed.
				i = ~ArrayHelper.binarySearch(keys, size, key);
			}

			if (size >= keys.length) {
				int n = ArrayHelper.idealArraySize(size + 1);

				int[] nkeys = new int[n];
				Object[] nvalues = new Object[n];

				System.arraycopy(keys, 0, nkeys, 0, keys.length);
				System.arraycopy(values, 0, nvalues, 0, values.length);

				keys = nkeys;
				values = nvalues;
			}

			// Opens slot i by moving the tail right by one; with size 5 and i 2, three entries
			// move.
			if (size - i != 0) {
				System.arraycopy(keys, i, keys, i + 1, size - i);
				System.arraycopy(values, i, values, i + 1, size - i);
			}

			keys[i] = key;
			values[i] = value;
			size++;
		}
	}

	public void remove(int key) {
		int i = ArrayHelper.binarySearch(keys, size, key);

		// The key stays in keys, so a later put of the same key hits the found branch and
		// overwrites the tombstone in place.
		if (i >= 0) {
			if (values[i] != TOMBSTONE) {
				values[i] = TOMBSTONE;
				garbage = true;
			}
		}
	}

	public E valueAt(int index) {
		if (garbage) {
			gc();
		}

		return (E) values[index];
	}

	@Override
	public String toString() {
		// size() compacts first, so the loop below sees only live entries.
		if (size() <= 0) {
			return "{}";
		}

		StringBuilder buffer = new StringBuilder(size * 28);
		buffer.append('{');
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			int key = keyAt(i);
			buffer.append(key);
			buffer.append('=');
			Object value = valueAt(i);
			// Prints a placeholder instead of recursing when the map contains itself.
			if (value != this) {
				buffer.append(value);
			} else {
				buffer.append("(this Map)");
			}
		}
		buffer.append('}');
		return buffer.toString();
	}

	public SparseMap(int initialCapacity) {
		// A zero capacity uses the shared empty arrays; the first insert then grows them.
		if (initialCapacity == 0) {
			keys = ArrayHelper.EMPTY_INTS;
			values = ArrayHelper.EMPTY_OBJECTS;
		} else {
			initialCapacity = ArrayHelper.idealArraySize(initialCapacity);
			keys = new int[initialCapacity];
			values = new Object[initialCapacity];
		}
	}

	public int indexOfValue(E value) {
		if (garbage) {
			gc();
		}

		for (int i = 0; i < size; i++)
			if (values[i] == value)
				return i;

		return -1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SparseMap<E> clone() {
		try {
			// super.clone copies size and garbage; the arrays are cloned so the copy gets its own
			// storage, while the stored values stay shared.
			SparseMap<E> clone = (SparseMap<E>) super.clone();
			clone.keys = keys.clone();
			clone.values = values.clone();
			return clone;
		} catch (CloneNotSupportedException cnse) {
			throw new AssertionError(cnse);
		}
	}

	public int indexOfKey(int key) {
		if (garbage) {
			gc();
		}

		return ArrayHelper.binarySearch(keys, size, key);
	}

	// Compacts the arrays by dropping removed (tombstoned) entries.
	private void gc() {
		int n = size;
		// o is the write position for the next live entry, and i scans every slot; after the loop,
		// o is the live count.
		int o = 0;
		int[] keys = this.keys;
		Object[] values = this.values;

		for (int i = 0; i < n; i++) {
			Object val = values[i];

			if (val != TOMBSTONE) {
				if (i != o) {
					keys[o] = keys[i];
					values[o] = val;
					// Clears the moved-from slot so it does not keep a second reference past the
					// new size.
					values[i] = null;
				}

				o++;
			}
		}

		garbage = false;
		size = o;
	}


	public void append(int key, E value) {
		// Appending is only valid when the key exceeds the current last key; otherwise it falls
		// back to put to keep the order.
		if (size != 0 && key <= keys[size - 1]) {
			put(key, value);
			return;
		}

		if (garbage && size >= keys.length) {
			gc();
		}

		int pos = size;
		if (pos >= keys.length) {
			int n = ArrayHelper.idealArraySize(pos + 1);

			int[] nkeys = new int[n];
			Object[] nvalues = new Object[n];

			System.arraycopy(keys, 0, nkeys, 0, keys.length);
			System.arraycopy(values, 0, nvalues, 0, values.length);

			keys = nkeys;
			values = nvalues;
		}

		keys[pos] = key;
		values[pos] = value;
		size = pos + 1;
	}

	public void clear() {
		int n = size;
		Object[] values = this.values;

		// Nulls values to drop references; keys are left in place because everything past size is
		// ignored.
		for (int i = 0; i < n; i++) {
			values[i] = null;
		}

		size = 0;
		garbage = false;
	}

	public int size() {
		if (garbage) {
			gc();
		}

		return size;
	}

	public int keyAt(int index) {
		if (garbage) {
			gc();
		}

		return keys[index];
	}
	
}
