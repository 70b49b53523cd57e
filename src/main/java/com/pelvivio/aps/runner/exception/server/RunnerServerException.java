/*
 * Base for server-side failures, with a connection title and a default service message. Two static
 * factories turn a Volley or Retrofit error into the right subclass, chosen by HTTP status code.
 * Each factory keeps the library error as the cause, so getSystemDetailedMessage can show it.
 */
package com.pelvivio.aps.runner.exception.server;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.android.volley.VolleyError;

import retrofit.RetrofitError;

public class RunnerServerException extends RunnerException {

    /**
     * Maps a Volley failure by status code: 404 gives RunnerServerUnavailableException, 503 gives
     * RunnerServerErrorException, and 200 gives RunnerServerProtocolException. Any other code,
     * such as 302, falls back to this base class. So does a null error or an error with no network
     * response.
     */
    public static RunnerServerException buildExceptionFormVolleyError(VolleyError error, String msg) {
        RunnerServerException ve = null;
        if (error != null && error.networkResponse != null) {
            int code = error.networkResponse.statusCode;
            // The ranges are half-open: 400 to 499 maps to the unavailable type and 500 to 599 to
            // the error type. Codes outside both ranges, other than 200, leave ve null.
            if (code >= 400 && code < 500) {
                ve = new RunnerServerUnavailableException(msg, error);
            } else if (code >= 500 && code < 600) {
                ve = new RunnerServerErrorException(msg, error);
            } else if (code == 200) {
                // response data error with right http code
                ve = new RunnerServerProtocolException(msg, error);
            }
        }
        // The fallback means the method never returns null, whatever the input.
        if (ve == null) {
            ve = new RunnerServerException(msg, error);
        }
        return ve;
    }

    /**
     * Uses the same status mapping as the Volley variant, reading the code from the Retrofit
     * response. An error with no response gets the base type, with the error kept as its cause.
     */
    public static RunnerServerException buildExceptionFormRetrofitError(RetrofitError error, String msg) {
        RunnerServerException ve = null;
        if (error != null && error.getResponse() != null) {
            int code = error.getResponse().getStatus();
            if (code >= 400 && code < 500) {
                ve = new RunnerServerUnavailableException(msg, error);
            } else if (code >= 500 && code < 600) {
                ve = new RunnerServerErrorException(msg, error);
            } else if (code == 200) {
                // response data error with right http code
                ve = new RunnerServerProtocolException(msg, error);
            }
        }
        if (ve == null) {
            ve = new RunnerServerException(msg, error);
        }
        return ve;
    }

    /**
     * RunnerServerErrorException, RunnerServerProtocolException and
     * RunnerServerUnavailableException inherit this title, so every factory result shows the
     * connection title.
     */
    @Override
    public String getCustomerFriendlyTitle() {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_title_connection);
    }

    @Override
    public String getCustomerFriendlyMessage(String param) {
        return RunnerAndroidApplication.getFormattedString(R.string.exception_message_service, param);
    }

    public RunnerServerException() {
    }

    public RunnerServerException(String detailMessage) {
        super(detailMessage);
    }

    public RunnerServerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RunnerServerException(Throwable throwable) {
        super(throwable);
    }
}
