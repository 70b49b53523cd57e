/*
 * Sends a POST with a UTF-8 JSON body and a Cookie header, then turns the reply into a
 * RouteDataResult chosen by the response Content-Type. Volley calls getBody, getBodyContentType
 * and getHeaders to build the request, parseNetworkResponse on the reply, and deliverResponse to
 * hand the parsed result to the listener. JSON replies fill only the JSON part, while octet-stream
 * replies get a generated success object plus the raw bytes.
 */
package app.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST request with a JSON body and a cookie header. The response is either JSON or binary
 * data. The retry timeout is 60 seconds.
 */
public class BinaryRouteDataRequest extends Request<RouteDataResult> {
    private static final String TAG = BinaryRouteDataRequest.class.getSimpleName();
    /**
     * Evaluates to "application/json; charset=utf-8", matching the encoding getBody uses.
     */
    private static final String CONTENT_TYPE =
            String.format("application/json; charset=%s", "utf-8");

    @SuppressWarnings("FieldCanBeLocal")
    private final Response.Listener<RouteDataResult> listener;
    private final String body;
    private final String cookie;

    public BinaryRouteDataRequest(final String url, Response.Listener<RouteDataResult> listener, final String body,
                                  Response.ErrorListener errorListener, final String cookie) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.cookie = cookie;
        this.body = body;
        // Volley's DefaultRetryPolicy allows one retry here, and the multiplier of 1 adds the
        // current timeout to itself, so the retry waits 60000 + 60000 × 1 = 120000 ms.
        this.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body returns null, so no body bytes are sent.
            return body == null ? null : body.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, String.format("Unsupported Encoding while trying to get " +
                    "the bytes of %s using %s", body, "utf-8"));
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        return headers;
    }

    @Override
    protected Response<RouteDataResult> parseNetworkResponse(NetworkResponse response) {
        JSONObject op = null;
        ByteBuffer bb = null;

        // Any missing piece, including a reply without a Content-Type header, is reported as a
        // parse failure rather than guessed.
        if (response == null
                || response.headers == null
                || response.data == null
                || response.headers.get("Content-Type") == null) {
            return Response.error(new ParseError());
        }

        String ct = response.headers.get("Content-Type");

        // Substring matching accepts parameters such as "; charset=utf-8". JSON is tested first,
        // so a value that contains both types takes this branch.
        if (ct.contains("application/json")){
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                op = new JSONObject(jsonString);
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }

            return Response.success(new RouteDataResult(op, null),
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        if (ct.contains("application/octet-stream")){
            try {
                // Binary replies carry no JSON, so a {"success": true} object is built to keep
                // getJson non-null for callers.
                op = new JSONObject();
                op.put("success", true);
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }

            // wrap shares response.data instead of copying it.
            bb = ByteBuffer.wrap(response.data);
            return Response.success(new RouteDataResult(op, bb),
                    HttpHeaderParser.parseCacheHeaders(response));
        }
        // Any other content type is rejected.
        return Response.error(new ParseError());
    }

    @Override
    protected void deliverResponse(RouteDataResult response){
        listener.onResponse(response);
    }
}
