/*
 * App error whose message comes from the session-missed string resource with the caller's
 * parameter formatted in. It keeps RunnerAppException's title.
 */
package com.pelvivio.aps.runner.exception.app;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerSessionMissedException extends RunnerAppException {

    /**
     * Only the message is overridden. The constructors simply forward detail text and cause to the
     * parent.
     */
    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_session_missed, param);
    }

    public RunnerSessionMissedException() {
    }

    public RunnerSessionMissedException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerSessionMissedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerSessionMissedException(Throwable throwable) {
        super(throwable);
    }
}
