/*
 * Sends the given parameters to /oauth2/token through BaseServerRequest, parses the reply into a
 * JSONObject and hands it to deliverResponse. A body with an "error" key becomes a PassportError
 * for the listener. Any other body is loaded into the PassportSession, and then onTokenReceived is
 * called with that same session.
 */
package com.pelvivio.passport.network;

import app.auth.request.RequestParams;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequest extends BaseServerRequest<JSONObject> {

    public interface TokenListener extends BaseServerRequest.ServerCallback {
        void onTokenReceived(PassportSession session);
    }

    private PassportSession session;

    /**
     * Accepting only a TokenListener here is what makes the cast in deliverResponse hold.
     */
    public TokenRequest(PassportSession session, RequestParams params, TokenListener listener) {
        super(params, listener, "/oauth2/token");

        this.session = session;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            final String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // A bad charset and invalid JSON both become Volley ParseError responses, so they go
            // to the error path rather than to deliverResponse.
            return Response.error(new com.android.volley.ParseError(e));
        } catch (JSONException je) {
            return Response.error(new com.android.volley.ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            if (response.has("error")) {
                listener.onErrorResponse(new PassportError(response));
            } else {
                // The session is filled before the listener runs, so onTokenReceived sees the
                // fields just read from this response.
                session.readFromJson(response);
                ((TokenListener) listener).onTokenReceived(session);
            }
        } catch (JSONException e) {
            // A JSONException from readFromJson, or from building the PassportError, is reported
            // to the listener as a ParseError.
            listener.onErrorResponse(new ParseError(e));
        }
    }
}
