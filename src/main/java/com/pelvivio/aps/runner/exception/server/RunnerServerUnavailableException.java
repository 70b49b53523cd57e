/*
 * Server exception that both factories create for status codes 400 to 499. It keeps the connection
 * title and swaps in the service-unavailable message with the caller's parameter formatted in.
 */
package com.pelvivio.aps.runner.exception.server;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerServerUnavailableException extends RunnerServerException {

    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_service_unavailable, param);
    }

    public RunnerServerUnavailableException() {
    }

    public RunnerServerUnavailableException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerServerUnavailableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerServerUnavailableException(Throwable throwable) {
        super(throwable);
    }
}
