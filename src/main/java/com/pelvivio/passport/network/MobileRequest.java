/*
 * Base for requests to the mobile API. The given path is appended to the environment's mobile URL,
 * the default retry policy is set, and getHeaders supplies a JSON UTF-8 Content-Type.
 */
package com.pelvivio.passport.network;

import com.pelvivio.passport.ActivePassport;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public abstract class MobileRequest<T> extends Request<T>
{
    private static final String TAG = MobileRequest.class.getSimpleName();

    public MobileRequest(int method, String url, Response.ErrorListener errorListener)
    {
        super(method, ActivePassport.getEnvironment().getMobileUrl() + url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy());
    }

    /**
     * A new mutable map is returned on each call so subclasses can add their own headers to it.
     */
    @Override
    public Map<String, String> getHeaders()
    {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        return headers;
    }
}
