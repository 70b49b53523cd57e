package okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

/**
 * Static entry points that forward every call unchanged to {@link Okio}; they add no checks or
 * state of their own.
 */
public final class o_2 {
    @NotNull
    public static final Sink a(@NotNull File file) throws FileNotFoundException {
        return Okio.appendingSink(file);
    }

    @NotNull
    public static final Source b(@NotNull Socket socket) throws IOException {
        return Okio.source(socket);
    }

    @NotNull
    public static final Source c(@NotNull File file) throws FileNotFoundException {
        return Okio.source(file);
    }

    @NotNull
    public static final BufferedSink a(@NotNull Sink sink) {
        return Okio.buffer(sink);
    }

    @NotNull
    public static final BufferedSource a(@NotNull Source source) {
        return Okio.buffer(source);
    }

    public static final boolean a(@NotNull AssertionError assertionError) {
        return Okio.isAndroidGetsocknameError(assertionError);
    }

    @NotNull
    public static final Sink a(@NotNull File file, boolean append) throws FileNotFoundException {
        return append ? Okio.appendingSink(file) : Okio.sink(file);
    }

    @NotNull
    public static final Sink a(@NotNull OutputStream outputStream) {
        return Okio.sink(outputStream);
    }

    @NotNull
    public static final Sink a(@NotNull Socket socket) throws IOException {
        return Okio.sink(socket);
    }

    /**
     * Four-argument overload: the int is the mask of arguments left to their default (bit 1 set
     * means append takes its default, false); the Object is not used.
     */
    public static Sink a(File file, boolean append, int i, Object o) throws FileNotFoundException {
        return a(file, (i & 1) == 0 && append);
    }

    @NotNull
    public static final Source a(@NotNull InputStream inputStream) {
        return Okio.source(inputStream);
    }

    @NotNull
    public static final Sink b(@NotNull File file) throws FileNotFoundException {
        // Passes append as false and 1 for the int argument, so the result comes from the
        // four-argument path rather than the two-argument one.
        return a(file, false, 1, null);
    }
}
