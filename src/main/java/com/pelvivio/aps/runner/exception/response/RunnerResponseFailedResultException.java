/*
 * Response error that keeps the service title from RunnerResponseException. It replaces only the
 * message, using the failed-result string resource with the caller's parameter formatted in.
 */
package com.pelvivio.aps.runner.exception.response;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerResponseFailedResultException extends RunnerResponseException {

    /**
     * The constructors forward detail text and cause unchanged.
     */
    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_response_fail_result, param);
    }

    public RunnerResponseFailedResultException() {
    }

    public RunnerResponseFailedResultException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerResponseFailedResultException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerResponseFailedResultException(Throwable throwable) {
        super(throwable);
    }
}
