/*
 * Logs in through /api/fblogin with a Facebook token and turns the reply into a PassportSession. A
 * plain "login successfully!" body means success, and the Set-Cookie header is split into a
 * name-to-value map. Any other body is read as a JSON ServerResponse and reported as a
 * PassportError. deliverResponse adds the expiry, login type and external token to that map,
 * builds the session, attaches the Facebook user and passes it to TokenListener.onTokenReceived.
 */
package com.pelvivio.passport.network;

import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.FacebookUser;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.ServerResponse;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import app.auth.request.RequestParams;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginRequest extends BaseServerRequest<JSONObject>
{
    private FacebookUser facebookUser;

    private String externalToken = "";

    public FacebookLoginRequest(RequestParams params, String token, TokenRequest.TokenListener listener, FacebookUser facebookUser)
    {
        super(params, listener, "/api/fblogin");
        this.externalToken = token;
        this.facebookUser = facebookUser;
    }

    /**
     * Fallback expiry of one calendar month from now, in the same format as the parsed expiries.
     */
    private static String defaultExpirationDate()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        return PassportSession.dateFormat.format(calendar.getTime());
    }

    /**
     * Converts a cookie-style expiry into PassportSession.dateFormat. It returns null for empty or
     * unparseable input so the caller can fall back.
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
                Log.w("FacebookLoginRequest", "Expires format error", e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Map<String, String> map = new HashMap<>();
            if ("login successfully!".equals(jsonString))
            {
                String cookie = response.headers.get("Set-Cookie");
                String[] cookies = cookie.split(";");

                // Each ";"-separated piece is split at its first "=", and prefixes such as
                // "Secure,, " left by the combined header are removed from the name. For "A=1;
                // Path=/; Secure,, B=2" the map becomes A=1, Path=/, B=2. A piece without "=" maps
                // to an empty string.
                for (String cook : cookies)
                {
                    String[] cookArr = cook.split("=", 2);
                    if (cookArr.length >= 1)
                    {
                        map.put(cookArr[0].replace("Secure,, ", "").replace("HttpOnly,, ", "").replace("HTTPOnly,, ", "")
                                .replace("HTTPonly,, ", "").replace("Httponly,, ", "").trim(), cookArr.length >= 2 ? cookArr[1] : "");
                    }
                }

                return Response.success(new JSONObject(map), HttpHeaderParser.parseCacheHeaders(response));
            } else
            {
                // A body that is neither the success text nor JSON fails here and becomes a
                // ParseError through the generic catch.
                ServerResponse serverResponse = new ServerResponse(new JSONObject(jsonString));
                if ("EMAIL_CANNOT_BE_EMPTY".equalsIgnoreCase(serverResponse.getError()))
                {
                    return Response.error(new PassportError("EMAIL_CANNOT_BE_EMPTY",
                            R.string.passport_error_fb_email_cannot_empty));
                }
                return Response.error(new PassportError(serverResponse.getError(),
                        R.string.passport_service_unavailable));
            }
        } catch (UnsupportedEncodingException e)
        {
            return Response.error(new ParseError(e));
        } catch (Exception e)
        {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject)
    {
        PassportSession session;
        try
        {
            ServerResponse serverResponse = new ServerResponse(jsonObject);
            // When ServerResponse reports an error, a PassportError is thrown into the catch
            // below. The listener gets it and no session is built.
            if (serverResponse.getError() != null)
                throw new PassportError(serverResponse.getError(), R.string.passport_error_request_reject_by_service);

            // The Expires cookie attribute becomes the session expiry under both
            // active_expired_datetime and AUTH_EXPIRE, and the one-month default is used if it
            // cannot be parsed. Without an Expires key neither field is added.
            if (jsonObject.has("Expires"))
            {
                String expires = parseExpires(jsonObject.getString("Expires"));
                if (TextUtils.isEmpty(expires)) expires = defaultExpirationDate();
                jsonObject.put("active_expired_datetime", expires);
                jsonObject.put("AUTH_EXPIRE", expires);
            }

            // These fields are added before PassportSession is constructed, so the session is
            // built with them.
            jsonObject.put("LOGIN_BY", 1);
            jsonObject.put("EXTERNAL_TOKEN", externalToken);
            session = new PassportSession(jsonObject);

            session.setFacebookUser(facebookUser);
        } catch (JSONException e)
        {
            listener.onErrorResponse(new ParseError(e));
            return;
        } catch (PassportError e)
        {
            listener.onErrorResponse(e);
            return;
        }

        ((TokenRequest.TokenListener) listener).onTokenReceived(session);
    }
}
