/*
 * Another checked RequestException subtype: each constructor passes its message and cause straight
 * to the parent, so only the type itself differs.
 */
package com.pelvivio.runner.dataset.retrofit.exception;

public class ParameterException extends RequestException {

    public ParameterException() {
    }

    public ParameterException(String message) {
        super(message);
    }

    public ParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParameterException(Throwable cause) {
        super(cause);
    }
}
