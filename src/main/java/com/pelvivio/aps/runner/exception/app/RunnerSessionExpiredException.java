/*
 * App error whose message comes from the session-expired string resource with the caller's
 * parameter formatted in. It keeps RunnerAppException's title.
 */
package com.pelvivio.aps.runner.exception.app;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerSessionExpiredException extends RunnerAppException {

    /**
     * Only the message changes. Detail text and cause still feed getSystemDetailedMessage through
     * the base class.
     */
    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_session_expired, param);
    }

    public RunnerSessionExpiredException() {
    }

    public RunnerSessionExpiredException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerSessionExpiredException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerSessionExpiredException(Throwable throwable) {
        super(throwable);
    }
}
