/*
 * Exercises MobileUserRequest without a network. The test builds the NetworkResponse itself,
 * passes it through parseNetworkResponse, and hands the parsed result to deliverResponse, the
 * steps Volley takes on a successful response. Errors are collected through the listener passed to
 * the constructor. The user is checked in the session's saved preferences.
 */
package com.pelvivio.passport.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.pelvivio.passport.data.PassportSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The passport's follow-up request for the signed-in user: it is sent with the session's cookies,
 * and the user of a successful answer is kept with the session (saved with it).
 */
@RunWith(RobolectricTestRunner.class)
public class MobileUserRequestTest {

    @Test
    public void theUserOfASuccessfulAnswerIsKeptWithTheSession() throws Exception {
        PassportSession session = new PassportSession(new JSONObject()
                .put("ACTIVEPASSPORTID", "pp-42").put("ACTIVEWORKSCOOKIE", "aw-7"));
        List<VolleyError> errors = new ArrayList<>();
        // errors::add is the error listener, so an empty list afterwards means the answer was
        // accepted.
        MobileUserRequest request = new MobileUserRequest(session, errors::add);
        // The Cookie header is built from the session's two cookie fields, in the same form
        // PassportSession itself produces.
        assertEquals("ACTIVEPASSPORTID=pp-42;ACTIVEWORKSCOOKIE=aw-7", request.getHeaders().get("Cookie"));

        String answer = "{\"success\":true,\"results\":{\"user\":{\"userId\":1042,\"displayName\":\"Sam R\"}}}";
        // .result is the parsed value carried by the Response. Delivering it stands for Volley's
        // dispatch on success.
        request.deliverResponse(request.parseNetworkResponse(
                new NetworkResponse(answer.getBytes(StandardCharsets.UTF_8))).result);

        assertTrue(errors.isEmpty());
        Context context = RuntimeEnvironment.getApplication();
        // The user reaches preferences only through saveSession, which writes it as JSON under
        // MOBILE_USER. The saved object is the answer's results.user.
        session.saveSession(context);
        JSONObject saved = new JSONObject(context.getSharedPreferences("cache_passport_session", Context.MODE_PRIVATE)
                .getString("MOBILE_USER", "{}"));
        assertEquals(1042, saved.getLong("userId"));
        assertEquals("Sam R", saved.getString("displayName"));
    }

    @Test
    public void anAnswerOfNullIsReportedAsAnError() throws Exception {
        List<VolleyError> errors = new ArrayList<>();
        MobileUserRequest request = new MobileUserRequest(new PassportSession(new JSONObject()), errors::add);
        // The text "null" reaches deliverResponse without throwing, and the delivery then reports
        // it through the error listener.
        request.deliverResponse(request.parseNetworkResponse(
                new NetworkResponse("null".getBytes(StandardCharsets.UTF_8))).result);
        assertEquals(1, errors.size());
    }
}
