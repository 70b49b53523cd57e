/*
 * Appends event bytes to one QueueFile in the root directory and turns it into separate files in a
 * sent subdirectory. rollFile closes the queue and copies its bytes into a named file through
 * getOutputStream. The copy deletes the queue file, and rollFile then reopens an empty queue at
 * the same path. getFiles and getAllFiles list the sent directory, and remove deletes given files
 * after logging each name. The constructor creates the sent directory before any listing can
 * happen.
 */
package io.store;

import android.content.Context;

import io.fabric.sdk.android.services.common.CommonUtils;
import io.fabric.sdk.android.services.common.QueueFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueueFileStore implements FileStore {

	private final File queueFile;
	private QueueFile queue;
	private File sentDirectory;

	private final Context context;
	private final File rootDirectory;
	private final String sentDirectoryName;

	public QueueFileStore(Context context, File directory, String queueFileName, String storageDir) throws IOException {
		this.context = context;
		this.rootDirectory = directory;
		this.sentDirectoryName = storageDir;
		// The queue file sits directly under the root directory, beside the sent directory rather
		// than inside it.
		this.queueFile = new File(rootDirectory, queueFileName);
		this.queue = new QueueFile(queueFile);

		ensureSentDirectory();
	}

	private void ensureSentDirectory() {
		sentDirectory = new File(rootDirectory, sentDirectoryName);

		// mkdirs also creates missing parent directories, and its result is not checked.
		if (!sentDirectory.exists()) sentDirectory.mkdirs();
	}

	@Override
	public void add(byte[] event) throws IOException {
		queue.add(event);
	}

	@Override
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	@Override
	public List<File> getAllFiles() {
		// Returns every entry of the sent directory, in whatever order the file system lists them,
		// with no filtering.
		return Arrays.asList(sentDirectory.listFiles());
	}

	@Override
	public void deleteQueue() {
		try {
			// Deletion of the queue file goes ahead whether or not the close succeeds.
			queue.close();
		} catch (IOException ignored) {
			// We just close the queue
		}

		queueFile.delete();
	}

	@Override
	public int size() {
		// Reports the bytes used inside the queue, which is the figure that hasSpace checks
		// against.
		return queue.usedBytes();
	}

	@Override
	public void rollFile(String destination) throws IOException {
		// The queue is closed first so its file is complete and released before being copied.
		queue.close();
		File toCopy = new File(sentDirectory, destination);
		copyFile(queueFile, toCopy);
		// copyFile deleted the old queue file, so this opens a fresh, empty queue at the same
		// path.
		queue = new QueueFile(queueFile);
	}

	private void copyFile(File source, File target) throws IOException {
		FileInputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			inputStream = new FileInputStream(source);
			outputStream = getOutputStream(target);
			// A 1024-byte buffer is reused for each chunk of the stream copy.
			byte[] b = new byte[1024];
			CommonUtils.copyStream(inputStream, outputStream, b);
		} finally {
			CommonUtils.closeOrLog(inputStream, "Failed to close file input stream");
			CommonUtils.closeOrLog(outputStream, "Failed to close output stream");
			// The source is deleted in the finally block, whether or not the copy succeeded.
			source.delete();
		}
	}

	// Subclasses supply the stream that rolled files are written to.
	public OutputStream getOutputStream(File file) throws IOException {
		throw null;
	}

	@Override
	public List<File> getFiles(int limit) {
		List<File> files = new ArrayList<>();

		// The limit is checked only after a file is added, so a limit of 0 or less still returns
		// one file when any exist. For example, limit 0 with three files returns one.
		for (File file : sentDirectory.listFiles()) {
			files.add(file);

			if (files.size() >= limit) {
				break;
			}
		}

		return files;
	}

	@Override
	public void remove(List<File> sentFiles) {
		for (File file : sentFiles) {
			// Each name is logged before deletion, and the result of delete is not checked.
			CommonUtils.logControlled(context, String.format("deleting sent analytics file %s", file.getName()));
			file.delete();
		}
	}

	@Override
	public boolean hasSpace(int plusSize, int limit) {
		// Delegates to the queue, passing the size of the element to add and the maximum allowed
		// size.
		return queue.hasSpaceForElement(plusSize, limit);
	}
}
