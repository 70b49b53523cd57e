/*
 * Fetches the logged-in user from /fitness/getLoggedInUser with a POST whose JSON body is the
 * serialized Params and whose Cookie header comes from the session. Jackson maps the reply into
 * MobileUserResults. On success the user is stored on the PassportSession passed in, and on
 * failure an error goes to UserCallback. Success is signalled only through that session change,
 * since UserCallback has a single error method.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.results.MobileUserResults;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class UserRequest extends MobileRequest<MobileUserResults>
{
    private static final String TAG = UserRequest.class.getSimpleName();

    private Params params;
    private PassportSession session;
    private UserCallback callback;
    /**
     * The cookie string is built once in the constructor, so later changes to the session do not
     * reach the header.
     */
    private String cookie;

    public UserRequest(Params params, PassportSession session, final UserCallback callback)
    {
        // Volley errors are forwarded to the same callback that receives result errors.
        super(Request.Method.POST, "/fitness/getLoggedInUser", new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                callback.onErrorResponse(error);
            }
        });
        this.params = params;
        this.cookie = session.buildCookieString();
        this.session = session;
        this.callback = callback;
    }

    @Override
    protected void deliverResponse(MobileUserResults mobileUserResults)
    {
        if (mobileUserResults != null && mobileUserResults.isSuccess())
        {
            session.setMobileUser(mobileUserResults.getResults().getUser());
        } else
        {
            // Reached when the results are null too, in which case no error string is available.
            callback.onErrorResponse(new PassportError("-1",
                    mobileUserResults != null ? mobileUserResults.getErrorString() : null));
        }
    }

    /**
     * Jackson maps the decoded body into MobileUserResults. Parse, mapping and I/O failures are
     * logged, and null is returned instead of an error response.
     */
    @Override
    protected Response<MobileUserResults> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new ObjectMapper().readValue(json, MobileUserResults.class),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e)
        {
            Log.e(TAG, "JsonParseException", e);
        } catch (JsonMappingException e)
        {
            Log.e(TAG, "JsonMappingException", e);
        } catch (IOException e)
        {
            Log.e(TAG, "IOException", e);
        }
        return null;
    }

    /**
     * Params is serialized with Jackson into the JSON body that matches the Content-Type header.
     * If serialization fails, null is returned after logging.
     */
    @Override
    public byte[] getBody()
    {
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            String body = mapper.writeValueAsString(params);
            return mapper.writeValueAsBytes(params);
        } catch (JsonProcessingException e)
        {
            Log.e(TAG, "JsonProcessingException", e);
        }
        return null;
    }

    /**
     * Adds the session cookie to the JSON content-type header from MobileRequest.
     */
    @Override
    public Map<String, String> getHeaders()
    {
        Map<String, String> headers = super.getHeaders();
        headers.put("Cookie", cookie);
        return headers;
    }

    public interface UserCallback
    {
        void onErrorResponse(VolleyError error);
    }

    /**
     * Request body fields that Jackson serializes through the getters, so apiVersion 2 and appName
     * "x" give {"apiVersion":2,"appName":"x"}.
     */
    public static class Params implements Serializable
    {
        private Integer apiVersion;
        private String appName;

        public Integer getApiVersion()
        {
            return apiVersion;
        }

        public String getAppName()
        {
            return appName;
        }

        public void setApiVersion(Integer apiVersion)
        {
            this.apiVersion = apiVersion;
        }

        public void setAppName(String appName)
        {
            this.appName = appName;
        }
    }
}
