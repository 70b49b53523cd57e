/*
 * Base for app-side failures, with a title and a default message both read from string resources
 * through RunnerAndroidApplication. The caller's parameter is formatted into the message.
 */
package com.pelvivio.aps.runner.exception.app;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.RunnerException;

public class RunnerAppException extends RunnerException {

    /**
     * RunnerParameterIncompleteException, RunnerSessionExpiredException and
     * RunnerSessionMissedException inherit this title unchanged, so all three show the same
     * heading.
     */
    @Override
    public String getCustomerFriendlyTitle() {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_title_app);
    }

    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_app, param);
    }

    public RunnerAppException() {
    }

    public RunnerAppException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerAppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerAppException(Throwable throwable) {
        super(throwable);
    }
}
