/*
 * A checked RequestException subtype whose four constructors only forward to the parent's, giving
 * callers a distinct type to catch.
 */
package com.pelvivio.runner.dataset.retrofit.exception;

public class MissCookieException extends RequestException {

    public MissCookieException() {
    }

    public MissCookieException(String message) {
        super(message);
    }

    public MissCookieException(String message, Throwable cause) {
        super(message, cause);
    }

    public MissCookieException(Throwable cause) {
        super(cause);
    }
}
