/*
 * Requests an OAuth authorization code from the passport server and turns the JSONP-style reply
 * into session data. parseNetworkResponse unwraps the handleCallback(...) body and rejects FAILURE
 * and PSW_NOT_QUALFIED statuses. It then pulls the code query parameter out of loginURL, and the
 * session cookie values out of Set-Cookie, into a flat JSONObject. deliverResponse builds a
 * PassportSession from that object and hands it to the AuthCodeCallback, or reports an error to
 * the same listener.
 */
package com.pelvivio.passport.network;

import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import app.auth.request.RequestParams;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthCodeRequest extends BaseServerRequest<JSONObject>
{

    public AuthCodeRequest(RequestParams params, AuthCodeCallback listener)
    {
        super(params, listener, "/oauth2/authorize");
    }

    /**
     * Converts a cookie-style expiry date into PassportSession.dateFormat. Empty input gives null,
     * and text that does not match the pattern gives null after a logged warning.
     */
    private static String parseExpires(String expires)
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
        if (!TextUtils.isEmpty(expires))
        {
            try
            {
                Date date = format.parse(expires);
                return PassportSession.dateFormat.format(date);
            } catch (ParseException e)
            {
                Log.w("AuthCodeRequest", "Expires format error", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Strips the JSONP wrapper by taking the text between the first "handleCallback(" and the last
     * ");". For example, handleCallback({"status":"OK"}); yields {"status":"OK"}. If the marker is
     * missing, or ");" does not come after it, the body is returned unchanged.
     */
    private String extractJsonFromCallback(String callbackBody)
    {
        String jsonString = callbackBody;
        int startIndex = callbackBody.indexOf("handleCallback(");
        int endIndex = callbackBody.lastIndexOf(");");
        if (startIndex >= 0)
        {
            if (endIndex > startIndex)
            {
                jsonString = callbackBody.substring(startIndex + "handleCallback(".length(), endIndex);
            }
        }
        return jsonString;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        Map<String, String> map = new HashMap<>();
        try
        {
            String callbackBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            if (!callbackBody.isEmpty() && callbackBody.contains("handleCallback"))
            {
                String json = extractJsonFromCallback(callbackBody);
                JSONObject jsonObject = new JSONObject(json);
                // A reply without a status field is treated as malformed. Only FAILURE and
                // PSW_NOT_QUALFIED are rejected here, and any other status goes on to the code
                // lookup.
                if (jsonObject.has("status"))
                {
                    if (jsonObject.getString("status").equalsIgnoreCase("FAILURE"))
                    {
                        return Response.error(new PassportError("FAILURE", jsonObject.getString("message")));
                    } else if (jsonObject.getString("status").equalsIgnoreCase("PSW_NOT_QUALFIED"))
                    {
                        return Response.error(new PassportError("PSW_NOT_QUALFIED", ""));
                    }

                    String loginURL = jsonObject.getString("loginURL");
                    String auth_code = null;
                    // The code is the first "code" query parameter of loginURL; for a URL ending
                    // in "?state=x&code=abc" the result is "abc".
                    List<NameValuePair> params = URLEncodedUtils.parse(new URI(loginURL), "UTF-8");
                    for (NameValuePair param : params)
                    {
                        if (param.getName().equals("code"))
                        {
                            auth_code = param.getValue();
                            break;
                        }
                    }

                    if (auth_code != null && auth_code.length() > 0)
                    {
                        map.put("authCode", auth_code);

                        String expires;
                        // Cookie values are cut out of the combined Set-Cookie header text:
                        // everything after "ACTIVEPASSPORTID=" up to the next ";". If the header
                        // or either cookie name is missing, the resulting exception is caught
                        // below and reported as a ParseError.
                        String phpSession, cookieString = response.headers.get("Set-Cookie");

                        String phpString = cookieString.split("ACTIVEPASSPORTID=")[1];
                        phpSession = phpString.split(";")[0];

                        String actWorkString = cookieString.split("ACTIVEWORKSCOOKIE=")[1];
                        String[] actWorkStrings = actWorkString.split(";");
                        String activeWorkSession = actWorkStrings[0];
                        // The fourth ";"-separated piece after the ACTIVEWORKSCOOKIE value is read
                        // as a name=value expiry attribute. With "v; Path=/; Domain=d;
                        // Expires=..." that piece is " Expires=...". With three or fewer pieces,
                        // AUTH_EXPIRE is not set.
                        if (actWorkStrings.length > 3)
                        {
                            String[] expiresString = actWorkStrings[3].split("=");
                            expires = parseExpires(expiresString[1]);
                            map.put("AUTH_EXPIRE", expires);
                        }

                        map.put("ACTIVEPASSPORTID", phpSession);
                        map.put("ACTIVEWORKSCOOKIE", activeWorkSession);
                    } else
                    {
                        return Response.error(new PassportError("ERROR_AUTHCODE_NOT_FOUND", R.string.passport_error_missing_auth_code));
                    }
                } else
                {
                    return Response.error(new ParseError());
                }
            } else
            {
                return Response.error(new ParseError());
            }
        } catch (Exception je)
        {
            return Response.error(new ParseError(je));
        }
        return Response.success(new JSONObject(map), HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Any JSONException while building the session or the error is reported as a ParseError, and
     * onSessionReceived is not called.
     */
    @Override
    protected void deliverResponse(JSONObject jsonObject)
    {
        try
        {
            if (jsonObject.has("error"))
            {
                listener.onErrorResponse(new PassportError(jsonObject));
            } else
            {
                ((AuthCodeCallback) listener).onSessionReceived(new PassportSession(jsonObject));
            }
        } catch (JSONException e)
        {
            listener.onErrorResponse(new ParseError(e));
        }
    }

    public interface AuthCodeCallback extends ServerCallback
    {
        public void onSessionReceived(PassportSession session);
    }
}
