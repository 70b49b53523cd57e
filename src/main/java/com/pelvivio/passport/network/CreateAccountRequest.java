/*
 * Sends a create-account request to /api/createAccount, parses the body as JSON and maps the
 * resulting ServerResponse onto CreateAccountCallback. Success calls onAccountCreated, while
 * failures, pending accounts and parse problems go to onErrorResponse.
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

public class CreateAccountRequest extends BaseServerRequest<JSONObject>
{
    public CreateAccountRequest(RequestParams params, CreateAccountCallback listener)
    {
        super(params, listener, "/api/createAccount");
    }

    /**
     * Body decoding uses the charset from the response headers; an unknown charset or a non-JSON
     * body becomes a ParseError.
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
            serverResponse = new ServerResponse(jsonObject);
        } catch (JSONException e)
        {
            listener.onErrorResponse(new ParseError(e));
            return;
        }

        // A failed response is wrapped whole into a PassportError for the listener.
        if (!serverResponse.isSuccess())
        {
            listener.onErrorResponse(new PassportError(serverResponse));
        } else
        {
            // Even a successful reply counts as an error when the account is pending. It is
            // reported as DATE_IS_INVALID with the too-young message, and onAccountCreated is not
            // called.
            if (serverResponse.isAccountPending())
                listener.onErrorResponse(new PassportError("DATE_IS_INVALID", R.string.passport_error_too_young));
            else
                ((CreateAccountCallback) listener).onAccountCreated();
        }
    }

    public interface CreateAccountCallback extends ServerCallback
    {
        public void onAccountCreated();
    }
}
