/*
 * Calls the server's /logout endpoint and reports the redirect target from the Location header to
 * LogoutCallback.onLogoutSuccess; the response body is ignored.
 */
package com.pelvivio.passport.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import app.auth.request.RequestParams;

public class LogoutRequest extends BaseServerRequest<String>
{

    public LogoutRequest(RequestParams params, LogoutCallback listener)
    {
        super(params, listener, "/logout");
    }

    @Override
    protected void deliverResponse(String response)
    {
        ((LogoutCallback) listener).onLogoutSuccess(response);
    }

    /**
     * A reply without a Location header still succeeds, passing a null URL to the callback. Only
     * an exception while reading the headers becomes a ParseError.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        String url;
        try
        {
            url = response.headers.get("Location");
        } catch (Exception e)
        {
            return Response.error(new ParseError(e));
        }
        return Response.success(url, HttpHeaderParser.parseCacheHeaders(response));
    }

    public interface LogoutCallback extends BaseServerRequest.ServerCallback
    {
        public void onLogoutSuccess(String response);
    }
}
