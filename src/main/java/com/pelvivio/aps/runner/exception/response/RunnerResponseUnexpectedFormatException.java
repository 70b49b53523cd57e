/*
 * Response error that keeps the service title from RunnerResponseException. It replaces only the
 * message, using the unexpected-format string resource with the caller's parameter formatted in.
 */
package com.pelvivio.aps.runner.exception.response;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerResponseUnexpectedFormatException extends RunnerResponseException {
    /**
     * The constructors forward detail text and cause, so getSystemDetailedMessage can still report
     * the underlying parse failure.
     */
    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_response_unexpected_format, param);
    }

    public RunnerResponseUnexpectedFormatException() {
    }

    public RunnerResponseUnexpectedFormatException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerResponseUnexpectedFormatException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerResponseUnexpectedFormatException(Throwable throwable) {
        super(throwable);
    }
}
