/*
 * Reads the common status fields of a server JSON reply into plain values. Absent keys, or a null
 * JSON object, leave success false and the strings null.
 */
package com.pelvivio.passport.server;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {

    private boolean success;
    private String errorDescription;
    private String accountPending;
    private String error;

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public boolean isAccountPending() {
        // True only for the exact lowercase string "true"; a missing key gives false.
        return accountPending != null && accountPending.equals("true");
    }

    public boolean isSuccess() {
        return success;
    }

    public ServerResponse(JSONObject json) throws JSONException {
        if (null == json) return;

        if (json.has("success")) {
            // Only a value whose text is exactly "true" sets success; values such as "1" or "TRUE"
            // leave it false.
            success = json.getString("success").equals("true");
        }

        if (json.has("error")) {
            error = json.getString("error");
        }

        if  (json.has("error_description")) {
            errorDescription = json.getString("error_description");
        }

        if (json.has("account_pending")){
            accountPending = json.getString("account_pending");
        }

        if ( json.has("pendingKey") ) {
            String pendingKey = json.getString("pendingKey");
        }
    }

}
