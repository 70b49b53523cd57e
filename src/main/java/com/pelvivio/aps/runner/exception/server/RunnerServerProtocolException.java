/*
 * Server exception that both factories create when the HTTP status is 200 but the response data is
 * still wrong. It keeps the connection title and uses the service-protocol message resource.
 */
package com.pelvivio.aps.runner.exception.server;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerServerProtocolException extends RunnerServerException {

    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_service_protocol, param);
    }

    public RunnerServerProtocolException() {
    }

    public RunnerServerProtocolException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerServerProtocolException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerServerProtocolException(Throwable throwable) {
        super(throwable);
    }
}
