/*
 * Fetches the logged-in user with a GET to /api?action=getLoggedInUser, sending the session's
 * cookie string as the Cookie header. Jackson maps the JSON body into MobileUserResults. A
 * successful result stores its user on the PassportSession. A non-success body, a null result or a
 * Volley transport error each end in listener.onErrorResponse. The cookie is captured once in the
 * constructor, so later changes to the session's cookies do not reach a request that is already
 * built.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.results.MobileUserResults;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * custom request for mobile get user
 */
public class MobileUserRequest extends MobileRequest<MobileUserResults> {

    private static final String TAG = MobileUserRequest.class.getSimpleName();

    private String cookie;
    private PassportSession session;
    private UserRequest.UserCallback listener;

    public MobileUserRequest(PassportSession session, UserRequest.UserCallback listener) {
        super(Method.GET,
                "/api?action=getLoggedInUser",
                new Response.ErrorListener() {
                    // need to override to call the listener in case error occurs
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley transport errors are routed to onErrorResponse, the same
                        // callback used for server-side failures in deliverResponse.
                        listener.onErrorResponse(error);
                    }
                });
        // session must be non-null; its cookie string is built here, once, and reused by every
        // getHeaders call.
        this.cookie = session.buildCookieString();
        this.session = session;
        this.listener = listener;
    }

    /**
     * Pass the cookies
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // Replaces any Cookie entry already present in the map returned by MobileRequest.
        headers.put("Cookie", cookie);
        return headers;
    }

    /**
     * Parses the network response into mobile user results.
     *
     * @param response network response
     * @return mobile user results
     */
    @Override
    protected Response<MobileUserResults> parseNetworkResponse(NetworkResponse response) {
        MobileUserResults results = null;
        try {
            // The charset comes from the Content-Type header; Volley's HttpHeaderParser falls back
            // to ISO-8859-1 when none is given.
            final String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // Create the mapper
            ObjectMapper mapper = new ObjectMapper();
            results = mapper.readValue(jsonString, MobileUserResults.class);
            return Response.success(results,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e) {
            // JsonParseException and JsonMappingException both extend IOException, which is why
            // they are caught first; each branch only logs, and control falls through to the null
            // return.
            Log.e(TAG, "JsonParseException", e);
        } catch (JsonMappingException e) {
            Log.e(TAG, "JsonMappingException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        // Reached only after a parse failure; no ParseError is built, and the method returns null.
        return null;
    }

    @Override
    protected void deliverResponse(MobileUserResults response) {
        // 1. success
        if (response != null && response.isSuccess()) {
            // When isSuccess() is true, response.getResults() must be non-null here. On this path
            // only the session is updated; this method makes no call to the listener.
            session.setMobileUser(response.getResults().getUser());
        } else {
            // error returned
            listener.onErrorResponse(new PassportError("-1",
                    response != null ? response.getErrorString() : null));
        }
    }
}
