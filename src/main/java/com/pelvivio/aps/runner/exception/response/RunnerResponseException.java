/*
 * Base for failures in reading a response, with a service title and a default response message
 * taken from string resources. The caller's parameter is formatted into the message.
 */
package com.pelvivio.aps.runner.exception.response;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.RunnerException;

public class RunnerResponseException extends RunnerException {

    /**
     * RunnerResponseFailedResultException and RunnerResponseUnexpectedFormatException do not
     * override this, so both show this service title.
     */
    @Override
    public String getCustomerFriendlyTitle() {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_title_service);
    }

    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_response, param);
    }

    public RunnerResponseException() {
    }

    public RunnerResponseException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerResponseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerResponseException(Throwable throwable) {
        super(throwable);
    }
}
