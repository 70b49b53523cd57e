/*
 * Checked exception that the request-error types here extend; because it derives from Exception,
 * callers must catch or declare it, and each constructor forwards to Exception.
 */
package com.pelvivio.runner.dataset.retrofit.exception;

public class RequestException extends Exception {

    public RequestException() {
    }

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestException(Throwable cause) {
        super(cause);
    }
}
