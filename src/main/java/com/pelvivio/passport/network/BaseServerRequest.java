/*
 * Base for the passport server's GET requests. The URL is the environment base URL plus the
 * endpoint, a "?" and the encoded params. Each request is tagged with an id from a static counter,
 * keeps its callback for subclasses, and has caching turned off.
 */
package com.pelvivio.passport.network;

import com.pelvivio.passport.ActivePassport;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import app.auth.request.RequestParams;

public abstract class BaseServerRequest<T> extends Request<T>
{
    private static int requestCounter = 0;

    protected ServerCallback listener;

    private int requestId;

    public BaseServerRequest(RequestParams params, ServerCallback listener, String endpoint)
    {
        super(Request.Method.GET, ActivePassport.getEnvironment().getUrl() + endpoint + "?" + params.toEncodedString(), listener);

        this.requestId = BaseServerRequest.requestCounter++;
        setTag(this.requestId);

        this.listener = listener;

        setRetryPolicy(new DefaultRetryPolicy());

        setShouldCache(false);
    }

    public interface ServerCallback extends Response.ErrorListener
    {
    }

}
