/*
 * Uploads a file together with text fields as a multipart POST and parses the JSON reply. The
 * constructor adds the parts and builds one entity; getBody serializes that entity and
 * getBodyContentType reads its boundary-bearing type from it, so both describe the same body. The
 * map passed in as headers becomes form fields, and the only HTTP header sent is Cookie.
 */
package app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multipart POST request that uploads a file together with text form fields
 */
public class WorkoutUploadRequest extends Request<JSONObject> {
    /**
     * Used only during construction; parts added after the entity is built never reach the
     * request.
     */
    private MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
    /** Built once: each build draws a new boundary, and the body and its Content-Type must name the same. */
    private final HttpEntity entity;

    @SuppressWarnings("FieldCanBeLocal")
    private final Response.Listener<JSONObject> listener;
    private final File file;
    /**
     * Sent as text form parts, not as HTTP headers. It must be non-null because addFormParts
     * iterates over it.
     */
    private final Map<String, String> headers;
    private final String cookie;

    public WorkoutUploadRequest(String url, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener, File file, Map<String, String> headers,
                                String cookie) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.file = file;
        this.headers = headers;
        this.cookie = cookie;
        // Form parts are added once, here, before the entity that getBody and getBodyContentType read is built.
        addFormParts();
        entity = entityBuilder.build();
    }

    private void addFormParts() {
        // Each entry becomes one text part named by its key, e.g. {"title": "Run"} yields a part
        // named title whose body is Run.
        for (Map.Entry<String, String> item : headers.entrySet()) {
            entityBuilder.addTextBody(item.getKey(), item.getValue());
        }
        // The file is optional; with a null file only the text parts are sent.
        if (file != null) {
            entityBuilder.addPart("Upload", new FileBody(file));
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole entity, file included, is written into memory each time Volley asks for the
        // body.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Only Cookie is sent; the headers field is not merged in here.
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject json = new JSONObject(jsonString);
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

}
