/*
 * Base for network-level failures, giving them a network title and a default network message read
 * from string resources. The caller's parameter is formatted into the message.
 */
package com.pelvivio.aps.runner.exception.network;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.RunnerException;

public class RunnerNetworkException extends RunnerException {

    /**
     * RunnerNetworkUnavailableException does not override this, so it shows the same network
     * title.
     */
    @Override
    public String getCustomerFriendlyTitle() {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_title_network);
    }

    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_network, param);
    }

    public RunnerNetworkException() {
    }

    public RunnerNetworkException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerNetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerNetworkException(Throwable throwable) {
        super(throwable);
    }
}
