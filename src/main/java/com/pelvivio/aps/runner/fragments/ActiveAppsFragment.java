/*
 * Lists other apps fetched from a web service and lets the user pick one. onCreateView wires the
 * list view, starts an empty apps list and builds the service URL. onResume shows the cached list
 * if it holds anything, and otherwise calls fetchApps. fetchApps checks connectivity, builds a GET
 * request for action=getActiveAndroidAppData with AppsResponseListener and AppsErrorListener,
 * shows the action-bar progress indicator and queues the request. parseResponse turns the JSON
 * reply into ActiveApp items and leaves out this app's own package. onPause calls d() on the last
 * request and hides the progress indicator.
 */
package com.pelvivio.aps.runner.fragments;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.activities.RunnerBaseActivity;
import com.pelvivio.aps.runner.views.TransparentActionBar;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveAppsFragment extends Fragment {

    private static final String TAG = ActiveAppsFragment.class.getSimpleName();

    private ListView listView;
    com.android.volley.toolbox.n_2 requestQueue;
    private at.p_2<JSONObject> request;

    /**
     * Shared cache of apps. onResume reuses it without a network call whenever it is non-empty.
     */
    ArrayList<ActiveApp> apps;

    /**
     * Ends with "/misc?", so the encoded query string can be appended directly.
     */
    private String baseUrl;

    private ActiveAppsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.active_apps_layout, container, false);
        listView = (ListView) view.findViewById(R.id.listViewActiveApps);

        RunnerAndroidApplication application = (RunnerAndroidApplication)getActivity().getApplication();
        requestQueue = application.getInstance().getImageLoader();

        apps = new ArrayList<ActiveApp>();

        // For example, base + "/misc?" + "action=getActiveAndroidAppData" is the URL that
        // fetchApps requests.
        baseUrl = getString(R.string.fnd_webserver_mobile_base_url) + "/misc?";

        TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_other_apps_label, true);
            actionBar.showBackButton();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView leaves apps empty, so the first resume after the view is created always
        // goes to fetchApps.
        if (apps != null && apps.size() > 0) {
            showList();
        } else {
            fetchApps();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // request stays null until fetchApps has run with a network available.
        if (request != null) {
            request.d();
        }
        hideProgress();
    }

    private void hideProgress() {
        if (getActivity() instanceof RunnerBaseActivity) {
            ((RunnerBaseActivity) getActivity()).hideActionBarProgress();
        }
    }

    /**
     * A new adapter is built on each call over the current apps list. The same adapter object also
     * handles item clicks.
     */
    final void showList() {
        adapter = new ActiveAppsAdapter(this, getActivity(),
                R.layout.active_app_item_layout, apps);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }

    /**
     * Reports true only when there is an active network that is both available and connected.
     * "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
     */
    private boolean isNetworkAvailable() {
        boolean flag = false;
        ConnectivityManager connectivityManager = ((ConnectivityManager) getActivity()
                .getSystemService("connectivity"));
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if ((networkInfo != null) && (networkInfo.isAvailable()) && (networkInfo.isConnected())) {
                flag = true;
            }

        }
        return flag;
    }

    /**
     * Parse the list of linked apps from the JSON response, leaving out this app itself
     *
     * @param jsonResponse - the JSON response
     * @return an ArrayList containing the apps, or null if the response can't be used
     */
    protected ArrayList<ActiveApp> parseResponse(JSONObject jsonResponse) {
        ArrayList<ActiveApp> list = null;

        if (jsonResponse == null) {
            list = null;
        } else {
            try {
                // The top-level object must hold at most one key. Two or more keys reject the
                // whole response with null.
                if (jsonResponse.length() > 1) {
                    Log.e(TAG, "Unexpected number of results in response (should be 0 or 1)"
                            + jsonResponse.length());
                    list = null;
                } else {
                    // getJSONObject throws when "results" is missing, for example on an empty {}
                    // reply. The catch below then returns null.
                    JSONObject json = jsonResponse.getJSONObject("results");

                    if (json != null) {
                        list = new ArrayList<ActiveApp>();
                        Iterator it = json.keys();
                        // Entries whose package name matches this app, ignoring case, are dropped
                        // so the app never lists itself.
                        String myPackageName = getActivity().getApplication().getPackageName();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            // "linkedAppInfo" is the only key accepted under results. Any other
                            // key returns null, even if apps were already collected.
                            if ("linkedAppInfo".equals(key)) {
                                JSONArray array = json.getJSONArray(key);
                                Log.v(TAG, "Found an array of " + array.length() + " JSON objects named " + key);
                                for (int i = 0; i < array.length(); i++) {
                                    // Null array slots are skipped. For example, results
                                    // {"linkedAppInfo":[A, null, self]} yields [A]. An empty
                                    // results object yields an empty list, not null.
                                    if (array.isNull(i))
                                        continue;
                                    ActiveApp item = new ActiveApp(this, array.getJSONObject(i));
                                    if (!item.getPackageName().equalsIgnoreCase(myPackageName)) {
                                        list.add(item);
                                    }
                                }
                            } else {
                                Log.e(TAG, "Class unknown for JSON object named " + key);
                                list = null;
                                break;
                            }
                        }
                    } else {
                        Log.e(TAG, "Didn't get any expected result from JSON response");
                        list = null;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while parsing JSON response", e);
                list = null;
            }
        }
        return list;
    }

    /**
     * Returns true only when a request was queued. When offline it shows a toast and returns false
     * without touching request.
     */
    public boolean fetchApps() {
        boolean success = false;
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // URLEncodedUtils.format encodes the pairs as "action=getActiveAndroidAppData".
        params.add(0, new BasicNameValuePair("action", "getActiveAndroidAppData"));
        final String url = baseUrl + URLEncodedUtils.format(params, "utf-8");
        Log.d(TAG, "HTTP GET '" + url + "'");

        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), getString(R.string.network_offline), Toast.LENGTH_SHORT)
                    .show();
        } else {
            success = true;
            // The first argument 0 matches the GET in the log line above, and no JSON body is
            // sent.
            request = new com.android.volley.toolbox.w_2(0, url,
                    null, new AppsResponseListener(this), new AppsErrorListener(this));

            if (getActivity() instanceof RunnerBaseActivity) {
                ((RunnerBaseActivity) getActivity()).showActionBarProgress();
            }
            // The progress indicator is shown before the request is passed to a() of the
            // application's request queue.
            RunnerAndroidApplication.getRequestQueue().a(request);
        }

        return success;
    }
}
