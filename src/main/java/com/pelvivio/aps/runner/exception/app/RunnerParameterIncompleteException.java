/*
 * App error whose message comes from the parameter-incomplete string resource with the caller's
 * parameter formatted in. Its title is inherited from RunnerAppException.
 */
package com.pelvivio.aps.runner.exception.app;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerParameterIncompleteException extends RunnerAppException {

    /**
     * Only the message is overridden. The constructors pass the detail text and cause up the chain
     * untouched.
     */
    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_parameter_incomplete, param);
    }

    public RunnerParameterIncompleteException() {
    }

    public RunnerParameterIncompleteException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerParameterIncompleteException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerParameterIncompleteException(Throwable throwable) {
        super(throwable);
    }
}
