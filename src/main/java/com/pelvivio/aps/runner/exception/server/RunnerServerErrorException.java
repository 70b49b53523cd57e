/*
 * Server exception that both factories in RunnerServerException create for status codes 500 to
 * 599. It keeps the connection title and replaces only the message, using the service-error string
 * resource.
 */
package com.pelvivio.aps.runner.exception.server;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerServerErrorException extends RunnerServerException {

    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_service_error, param);
    }

    public RunnerServerErrorException() {
    }

    public RunnerServerErrorException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerServerErrorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerServerErrorException(Throwable throwable) {
        super(throwable);
    }
}
