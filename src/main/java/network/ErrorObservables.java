/*
 * Holds one Throwable and turns it into a failing RxJava Observable.
 */
package network;

import io.reactivex.Observable;

/**
 * Builds the Observable a service returns when a call cannot be made (no session cookie, a bad
 * parameter, a missing file): it fails with the given error when subscribed, and no request is
 * sent.
 */
public final class ErrorObservables<T> {

    private final Throwable error;

    private ErrorObservables(Throwable error) {
        this.error = error;
    }

    public static <T> ErrorObservables<T> forError(Throwable error) {
        return new ErrorObservables<>(error);
    }

    /**
     * The error is an IllegalArgumentException carrying the message.
     */
    public static <T> ErrorObservables<T> withMessage(String message) {
        // Example: withMessage("no file") fails subscribers with IllegalArgumentException("no
        // file").
        return new ErrorObservables<>(new IllegalArgumentException(message));
    }

    /**
     * Each call builds a new Observable, but every subscriber receives the same stored Throwable
     * instance at once.
     */
    public Observable<T> toObservable() {
        return Observable.error(error);
    }
}
