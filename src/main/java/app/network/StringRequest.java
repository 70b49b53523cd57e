/*
 * Sends a request of any method with no body of its own and parses the reply as a JSON object,
 * decoded with the charset named in the response headers. On success the listener receives both
 * the JSON and the raw response headers, so callers can read header values as well as the body.
 * Decoding or JSON failures become a ParseError.
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StringRequest extends Request<StringRequest.StringResponse> {
    private Response.Listener<StringResponse> listener;

    public StringRequest(int method, String url, Response.Listener<StringResponse> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<StringResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject json = new JSONObject(jsonString);
            // The headers travel with the JSON because the parsed body alone does not carry them;
            // cache headers are taken from the same response.
            return Response.success(new StringResponse(json, response.headers), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(StringResponse response) {
        listener.onResponse(response);
    }

    /**
     * As a non-static inner class, each StringResponse holds a reference to the StringRequest that
     * created it and can only be built through an instance of it.
     */
    public class StringResponse {
        private Map<String, String> headers; private JSONObject json;
        public StringResponse(JSONObject json, Map<String, String> headers) {
            this.json = json;
            this.headers = headers;
        }
        public Map<String, String> getHeaders() { return headers; }
        public JSONObject getJson() { return json; }
    }
}
