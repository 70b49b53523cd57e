/*
 * Static helpers with no state. The empty arrays can be shared because a zero-length array has no
 * elements to change.
 */
package app.collections;

/**
 * Array helpers for {@link SparseMap}: shared empty arrays, the capacity to grow to, and a binary
 * search over the used part of a sorted key array.
 */
final class ArrayHelper {

	static final int[] EMPTY_INTS = new int[0];
	static final Object[] EMPTY_OBJECTS = new Object[0];

	private ArrayHelper() {
	}

	/**
	 * Capacity, in int slots, for at least need entries: the array's byte size is rounded up to a
	 * power of two less 12 bytes (room for the array header), so arrays grow by doubling.
	 */
	static int idealArraySize(int need) {
		int needBytes = need * 4;
		// For example, need 6 gives 24 bytes. 16-12 and 32-12 are too small, but 64-12=52 fits, so
		// 13 slots are returned. A need too large for any power below 2^31 leaves needBytes
		// unchanged.
		for (int i = 4; i < 32; i++) {
			if (needBytes <= (1 << i) - 12) {
				needBytes = (1 << i) - 12;
				break;
			}
		}
		return needBytes / 4;
	}

	/**
	 * Searches array[0..size) for value. Returns its index, or, when it is absent, the bitwise
	 * complement of the index where it would be inserted (always negative).
	 */
	static int binarySearch(int[] array, int size, int value) {
		int lo = 0;
		int hi = size - 1;

		while (lo <= hi) {
			// The unsigned shift keeps the midpoint right even if lo + hi overflows int.
			int mid = (lo + hi) >>> 1;
			int midVal = array[mid];

			if (midVal < value) {
				lo = mid + 1;
			} else if (midVal > value) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		// lo is the insertion point here, and ~lo equals -(lo+1). An empty range therefore gives
		// -1, and callers recover the index with ~result.
		return ~lo;
	}
}
