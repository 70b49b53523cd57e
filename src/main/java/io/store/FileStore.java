/*
 * Contract for storing event bytes in a queue, rolling the queue into named files, and then
 * listing, removing and checking space for those files.
 */
package io.store;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface FileStore {

	int size();

	List<File> getFiles(int count);

	void rollFile(String fileName) throws IOException;

	void remove(List<File> files);

	void add(byte[] event) throws IOException;

	boolean hasSpace(int plusSize, int maxSize);

	boolean isEmpty();

	List<File> getAllFiles();

	void deleteQueue();
}
