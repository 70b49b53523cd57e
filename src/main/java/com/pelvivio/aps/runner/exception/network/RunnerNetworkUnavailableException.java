/*
 * Network error that keeps the network title from RunnerNetworkException. It swaps in the
 * network-unavailable message with the caller's parameter formatted in.
 */
package com.pelvivio.aps.runner.exception.network;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerNetworkUnavailableException extends RunnerNetworkException {
    /**
     * Only the message differs from the parent. The constructors forward detail text and cause
     * unchanged.
     */
    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_network_unavailable, param);
    }

    public RunnerNetworkUnavailableException() {
    }

    public RunnerNetworkUnavailableException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerNetworkUnavailableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerNetworkUnavailableException(Throwable throwable) {
        super(throwable);
    }
}
