/*
 * Forward-geocodes a free-text address by sending a Volley request to the geocode JSON endpoint at
 * the current environment's base URL. The outcome goes to a caller-supplied Handler. Success sends
 * what=1 with a Bundle holding an ArrayList of GeoLocation under "MSG_DATA_KEY_LOCATIONS". Blank
 * input, a null response, a JSON parse error and a Volley error each send an empty message with
 * what=2. The request is added to the application's shared request queue, so the reply arrives
 * asynchronously; only blank input is answered before the method returns.
 */
package com.pelvivio.aps.runner.model.location;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.GeoLocation;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeHelper {

    public static void geocodeAddress(String location, final Handler handler) {
        // Null, empty and whitespace-only input fail at once with what=2, and no request is made.
        if (location != null && location.trim().length() != 0) {
            // The address is trimmed and then URI-encoded, so " New York " is sent as
            // "New%20York".
            final String url = RunnerAndroidApplication.getEnvironmentManager().getCurrent().getGeocodeBaseUrl()
                               + "/maps/api/geocode/json?sensor=true&address="
                               + Uri.encode(location.trim());

            // A null request body makes this a GET request in Volley.
            final JsonObjectRequest request = new JsonObjectRequest(url,
                                             null,
                                             new Response.Listener<JSONObject>() {
                                                 @Override
                                                 public void onResponse(JSONObject response) {
                                                     if (response != null) {
                                                         try {
                                                             ArrayList<GeoLocation> geolocations = new ArrayList<>();
                                                             // A missing "results" key throws JSONException and
                                                             // leads to what=2. An empty array still yields
                                                             // what=1 with an empty list.
                                                             final JSONArray array = response.getJSONArray("results");
                                                             for (int i = 0; i < array.length(); i++) {
                                                                 GeoLocation geoLocation = new GeoLocation(array.getJSONObject(i));
                                                                 geolocations.add(geoLocation);
                                                             }
                                                             final Message message = new Message();
                                                             final Bundle bundle = new Bundle();
                                                             bundle.putSerializable("MSG_DATA_KEY_LOCATIONS", geolocations);
                                                             message.setData(bundle);
                                                             message.what = 1;
                                                             // The receiver must read the list back from the
                                                             // Bundle under the same "MSG_DATA_KEY_LOCATIONS"
                                                             // key.
                                                             handler.sendMessage(message);
                                                         } catch (JSONException e) {
                                                             Log.e("GeoLocationHelper", "Parse result error", e);
                                                             handler.sendEmptyMessage(2);
                                                         }
                                                     } else {
                                                         // what=2 carries no data, so the receiver learns
                                                         // only that the lookup failed.
                                                         handler.sendEmptyMessage(2);
                                                     }
                                                 }
                                             },
                                             new Response.ErrorListener() {
                                                 @Override
                                                 public void onErrorResponse(VolleyError error) {
                                                     // Network and HTTP errors are not told apart from
                                                     // other failures; all of them arrive as what=2.
                                                     handler.sendEmptyMessage(2);
                                                 }
                                             });

            RunnerAndroidApplication.getRequestQueue().add(request);
        } else {
            handler.sendEmptyMessage(2);
        }
    }
}
