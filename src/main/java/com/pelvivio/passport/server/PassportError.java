/*
 * A VolleyError subclass that carries a server error code and a description, held either as text
 * or as an Android string resource id. It can be built from an error JSON body, from a
 * ServerResponse or from explicit values. Callers turn it into display text with
 * getErrorDescription and getErrorCodeRes, which need a Context for resource lookup.
 */
package com.pelvivio.passport.server;

import android.content.Context;

import com.pelvivio.passport.R;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportError extends VolleyError {

    public static final String ERROR_LOGIN = "Login";

    public static final String ERROR_EMAIL_NOT_FOUND = "EMAIL_ADDRESS_NOT_FOUND";
    public static final String ERROR_AUTHCODE_NOT_FOUND = "ERROR_AUTHCODE_NOT_FOUND";
    public static final String ERROR_DATEISINVALID = "DATE_IS_INVALID";
    public static final String WAIVER_EXPIRED = "WAIVER_EXPIRED";
    public static final String PWD_NOT_QUALIFIED = "PSW_NOT_QUALFIED";
    public static final String SUCCESS = "SUCCESS";
    public static final String ERROR_FB_EMAIL_CANNOT_BE_EMPTY = "EMAIL_CANNOT_BE_EMPTY";
    public static final String ERROR_DECLINE_EMAIL_PERMISSION = "decline_email";

    public static final String ERROR_FAILURE = "FAILURE";
    public static final String ERROR_CANCEL = "cancel";


    private String errorCode;
    private String errorDescription;
    /**
     * Positive only when the error is built with a resource id. The String constructor sets it to
     * -1 and the JSON constructor leaves it at 0, and in both cases getErrorDescription returns
     * the text field.
     */
    private int errorDescriptionRes;

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Maps only PWD_NOT_QUALIFIED, compared ignoring case, to a localized message; any other code,
     * a null code or a null context gives null.
     */
    public String getErrorCodeRes(Context context) {
        if (null != context && null != errorCode) {
            if (errorCode.equalsIgnoreCase(PWD_NOT_QUALIFIED)) {
                return context.getString(R.string.signup_insufficient_pwd_strength);
            }
        }
        return null;
    }

    public String getErrorDescription(Context context) {
        // The resource wins over the text when a context and a positive id are both present;
        // without a context, a resource-built error returns null because its text is null.
        if (null != context && 0 < errorDescriptionRes) {
            return context.getString(errorDescriptionRes);
        }
        return errorDescription;
    }

    @Override
    public String toString() {
        // An error built from a resource id shows a null description here, since only the id was
        // stored.
        return super.toString() + " : "
            + "server_error_code = " + errorCode
            + ", error_description = " + errorDescription;
    }

    /**
     * Transports error values returned from the server.
     * @param json body from failed request
     */
    public PassportError(JSONObject json) throws JSONException {
        // A missing key leaves the matching field null, and the resource id stays 0.
        if (json.has("error")) {
            errorCode = json.getString("error");
        }

        if (json.has("error_description")) {
            errorDescription = json.getString("error_description");
        }
    }

    /**
     * Constructs an error object from an error result instance.
     *
     * @param result In memory representation of a server response.
     */
    public PassportError(ServerResponse result) {
        this(result.getError(), result.getErrorDescription());
    }

    /**
     * @param errorCode Error code enum from the server.
     * @param errorDescription Description returned from the server.
     */
    public PassportError(String errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDescriptionRes = -1;
    }

    public PassportError(String errorCode, int errorRsId) {
        this.errorCode = errorCode;
        this.errorDescription = null;
        this.errorDescriptionRes = errorRsId;
    }

}
