/*
 * Exposes font bytes as read-only memory-mapped buffers, either directly from a content Uri or
 * from a raw resource. loadFromResource copies the resource into a new hidden cache file through
 * copyResource and writeStream, maps it, and deletes the file in finally. The mapping stays usable
 * because a mapped buffer does not depend on the channel or stream that created it. I/O failures
 * come back as null or false rather than exceptions.
 */
package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel;

public class TypefaceCompatUtil {

    private static final String TAG = "TypefaceCompatUtil";

    public static ByteBuffer mapUri(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // Both the descriptor and the stream are closed on exit, yet the returned mapping stays
        // valid. A missing Uri target raises FileNotFoundException, an IOException, and yields
        // null.
        try (ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (parcelFileDescriptor == null) {
                return null;
            }
            try (FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
                FileChannel channel = inputStream.getChannel();
                long size = channel.size();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static ByteBuffer loadFromResource(Context context, Resources resources, int id) {
        File tmpFile = createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!copyResource(tmpFile, resources, id)) {
                return null;
            }
            return mapFile(tmpFile);
        } finally {
            tmpFile.delete();
        }
    }

    public static boolean copyResource(File destination, Resources res, int id) {
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            return writeStream(destination, is);
        } finally {
            closeQuietly(is);
        }
    }

    public static boolean writeStream(File destination, InputStream is) {
        // Disk writes are allowed on this thread only for the copy; the old StrictMode policy is
        // restored in finally, on success or failure.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(destination, false);
            byte[] buffer = new byte[1024];
            int readLen;
            // Copies 1 KB at a time until read returns -1, so a zero-length resource still
            // succeeds with an empty file.
            while ((readLen = is.read(buffer)) != -1) {
                os.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(os);
            StrictMode.setThreadPolicy(old);
        }
    }

    public static File createTempFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Names are this prefix plus a counter from 0 to 99; for example, pid 1234 and tid 1240
        // give ".font1234-1240-0" on the first try. createNewFile fails on an existing name, so
        // each call gets a file it created itself, or null after 100 misses.
        final String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";  // 点号是隐藏前缀
        for (int i = 0; i < 100; ++i) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException ignored) {}
        }
        return null;
    }

    private static ByteBuffer mapFile(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            FileChannel channel = inputStream.getChannel();
            long size = channel.size();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (IOException e) {
            return null;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore the exception
            }
        }
    }
}
