// Stand-in for the helper class of the Fabric SDK (io.fabric.sdk.android.services.common.CommonUtils),
// which no registry serves. It keeps the members io.store calls: a stream copy, a close that logs
// its failure instead of throwing, and the SDK's log lines, written to the device log.
package io.fabric.sdk.android.services.common;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonUtils {

    private static final String TAG = "Fabric";

    private CommonUtils() {
    }

    /**
     * Copies everything from in to out, through the given buffer.
     */
    public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Closes the closeable, if any; a failure is logged with the given message, not thrown.
     */
    public static void closeOrLog(Closeable closeable, String message) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e(TAG, message, e);
        }
    }

    /**
     * Writes a debug line of the SDK to the device log.
     */
    public static void logControlled(Context context, String message) {
        // The context is ignored and both this and the error line are always written, unlike the
        // SDK, which writes controlled lines only when its trace setting is on.
        Log.d(TAG, message);
    }

    /**
     * Writes an error of the SDK, with its cause, to the device log.
     */
    public static void logControlledError(Context context, String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
