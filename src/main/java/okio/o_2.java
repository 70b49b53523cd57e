package okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

/**
 * Static entry points that forward every call unchanged to p_2 or q_2; they add no checks or state
 * of their own.
 */
public final class o_2 {
    @NotNull
    public static final x_2 a(@NotNull File file) throws FileNotFoundException {
        return p_2.a(file);
    }

    @NotNull
    public static final z_2 b(@NotNull Socket socket) throws IOException {
        return p_2.b(socket);
    }

    @NotNull
    public static final z_2 c(@NotNull File file) throws FileNotFoundException {
        return p_2.b(file);
    }

    @NotNull
    public static final f_2 a(@NotNull x_2 sink) {
        return q_2.a(sink);
    }

    @NotNull
    public static final g_2 a(@NotNull z_2 source) {
        return q_2.a(source);
    }

    public static final boolean a(@NotNull AssertionError assertionError) {
        return p_2.a(assertionError);
    }

    @NotNull
    public static final x_2 a(@NotNull File file, boolean append) throws FileNotFoundException {
        return p_2.a(file, append);
    }

    @NotNull
    public static final x_2 a(@NotNull OutputStream outputStream) {
        return p_2.a(outputStream);
    }

    @NotNull
    public static final x_2 a(@NotNull Socket socket) throws IOException {
        return p_2.a(socket);
    }

    /**
     * Four-argument overload whose extra int and Object are passed through to p_2 as given.
     */
    public static x_2 a(File file, boolean append, int i, Object o) throws FileNotFoundException {
        return p_2.a(file, append, i, o);
    }

    @NotNull
    public static final z_2 a(@NotNull InputStream inputStream) {
        return p_2.a(inputStream);
    }

    @NotNull
    public static final x_2 b(@NotNull File file) throws FileNotFoundException {
        // Passes append as false and 1 for the int argument, so the result comes from the
        // four-argument path rather than the two-argument one.
        return a(file, false, 1, null);
    }
}
