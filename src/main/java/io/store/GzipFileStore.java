/*
 * Stores rolled queue files gzip-compressed. It does this by overriding the output-stream hook
 * that QueueFileStore's copy step writes through.
 */
package io.store;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipFileStore extends QueueFileStore {

	public GzipFileStore(Context context, File directory, String queueFileName, String storageDir) throws IOException {
		super(context, directory, queueFileName, storageDir);
	}

	@Override
	public OutputStream getOutputStream(File file) throws IOException {
		// The gzip stream wraps the file stream, so closing it after the copy finishes the gzip
		// data and also closes the file.
		return new GZIPOutputStream(new FileOutputStream(file));
	}
}
