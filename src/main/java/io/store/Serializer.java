package io.store;

import java.io.IOException;

/**
 * Turns an object of type T into bytes, possibly failing with an I/O error.
 */
public interface Serializer<T> {
	byte[] serialize(T object) throws IOException;
}
