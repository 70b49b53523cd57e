/*
 * Asks /api/forgotPassword to start a password reset for the given params and reports the outcome
 * to ForgotPasswordCallback. Success calls onPasswordResetRequested, and everything else goes to
 * onErrorResponse.
 */
package com.pelvivio.passport.network;

import com.pelvivio.passport.R;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.ServerResponse;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import app.auth.request.RequestParams;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordRequest extends BaseServerRequest<JSONObject>
{
    public ForgotPasswordRequest(RequestParams params, ForgotPasswordCallback listener)
    {
        super(params, listener, "/api/forgotPassword");
    }

    /**
     * The body is decoded with the charset named in the headers and parsed as JSON. An unknown
     * charset or invalid JSON becomes a ParseError before deliverResponse runs.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e)
        {
            return Response.error(new ParseError(e));
        } catch (JSONException je)
        {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject)
    {
        ServerResponse serverResponse;
        try
        {
            // A reply that cannot be read as a ServerResponse is reported as a ParseError.
            serverResponse = new ServerResponse(jsonObject);
        } catch (JSONException e)
        {
            listener.onErrorResponse(new ParseError(e));
            return;
        }

        if (serverResponse.isSuccess())
        {
            ((ForgotPasswordCallback) listener).onPasswordResetRequested();
        } else
        {
            // An unknown email gets its own user-facing message, and any other error code is
            // wrapped from the server response as is. The comparison is case-sensitive, so
            // "email_address_not_found" takes the generic path.
            if ("EMAIL_ADDRESS_NOT_FOUND".equals(serverResponse.getError()))
                listener.onErrorResponse(new PassportError("EMAIL_ADDRESS_NOT_FOUND", R.string.passport_error_email_address_not_found));
            else
                listener.onErrorResponse(new PassportError(serverResponse));
        }
    }

    public interface ForgotPasswordCallback extends ServerCallback
    {
        public void onPasswordResetRequested();
    }
}
