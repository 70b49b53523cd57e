/*
 * Abstract checked base for the app's error types. Each subclass supplies a user-facing title and
 * a message built around a caller-given parameter. The shared method below turns the exception and
 * its cause into a one-line technical summary.
 */
package com.pelvivio.aps.runner.exception;

import android.text.TextUtils;

public abstract class RunnerException extends Exception {

    public abstract String getCustomerFriendlyTitle();

    public abstract String getCustomerFriendlyMessage(String param);

    /**
     * Yields, for example, "RunnerServerException: timeout Cause by VolleyError: refused". The
     * message part is left out when it is null or empty, and the cause part when there is no
     * cause.
     */
    public String getSystemDetailedMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());

        if (!TextUtils.isEmpty(getMessage())) {
            sb.append(": ").append(getMessage());
        }

        if (getCause() != null) {
            sb.append(" Cause by ").append(getCause().getClass().getSimpleName());
            if (!TextUtils.isEmpty(getCause().getMessage())) {
                sb.append(": ").append(getCause().getMessage());
            }
        }

        return sb.toString();
    }

    public RunnerException() {
    }

    public RunnerException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerException(Throwable throwable) {
        super(throwable);
    }
}
