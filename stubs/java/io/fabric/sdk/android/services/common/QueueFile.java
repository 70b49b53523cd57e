// Stand-in for the file-backed queue of the Fabric SDK (io.fabric.sdk.android.services.common.QueueFile),
// which no registry serves. It keeps the members io.store calls. The file holds a 4-byte element
// count, then each element as a 4-byte length and its bytes; adding appends to the file, so what was
// added survives a close and is read back by the next QueueFile on the same file.
package io.fabric.sdk.android.services.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class QueueFile implements Closeable {

    private static final int HEADER_LENGTH = 4;
    private static final int ELEMENT_HEADER_LENGTH = 4;

    private final RandomAccessFile raf;
    private int elementCount;
    private long fileLength;

    /**
     * Opens the queue in the given file, creating an empty one if the file does not exist yet.
     */
    public QueueFile(File file) throws IOException {
        // The SDK's own QueueFile keeps a 16-byte header and uses the file as a ring buffer, so a
        // file written by one of the two cannot be read by the other.
        raf = new RandomAccessFile(file, "rwd");
        if (raf.length() < HEADER_LENGTH) {
            raf.setLength(0);
            raf.writeInt(0);
        }
        raf.seek(0);
        elementCount = raf.readInt();
        fileLength = raf.length();
    }

    /**
     * Appends an element to the end of the queue.
     */
    public synchronized void add(byte[] data) throws IOException {
        raf.seek(fileLength);
        raf.writeInt(data.length);
        raf.write(data);
        fileLength += ELEMENT_HEADER_LENGTH + data.length;
        elementCount++;
        raf.seek(0);
        raf.writeInt(elementCount);
    }

    /**
     * Number of bytes the queue takes in its file, header included.
     */
    public synchronized int usedBytes() {
        return (int) fileLength;
    }

    /**
     * Number of elements in the queue.
     */
    public synchronized int size() {
        return elementCount;
    }

    public synchronized boolean isEmpty() {
        return elementCount == 0;
    }

    /**
     * Whether an element of the given length still fits when the file may grow to maxSize bytes.
     */
    public synchronized boolean hasSpaceForElement(int dataLength, int maxSize) {
        return usedBytes() + ELEMENT_HEADER_LENGTH + dataLength <= maxSize;
    }

    @Override
    public synchronized void close() throws IOException {
        raf.close();
    }
}
