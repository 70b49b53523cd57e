/*
 * Extends Volley's JsonObjectRequest with a Cookie header and its own retry policy, leaving body
 * encoding and JSON parsing to the parent.
 */
package app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JsonObjectRequest that sends a cookie header and sets the retry timeout to 10 seconds
 */
public class JsonPostRequest extends JsonObjectRequest {
    String cookie;
    public JsonPostRequest(final int method, final String url, final JSONObject request,
                           final Response.Listener<JSONObject> listener,
                           final Response.ErrorListener errorListener, final String cookie) {
        super(method, url, request, listener, errorListener);
        this.cookie = cookie;
        // Allows one retry, and with multiplier 1 the retry's timeout grows to 20000 ms.
        this.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns a new map holding only Cookie, in place of the parent's headers.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        return headers;
    }
}
