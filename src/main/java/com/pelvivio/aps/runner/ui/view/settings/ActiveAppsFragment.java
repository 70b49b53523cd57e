/*
 * Lists other apps fetched from the server. startRefreshing sends a Volley GET for the action
 * getActiveAndroidAppData, and parseResponse turns the reply into ActiveAppInfo entries, leaving
 * out this app's own package. bindAppList then shows them through AppListAdapter, which loads
 * icons and opens an app's detail page on tap. The apps field links these steps: onResume fetches
 * when the list is empty and rebinds otherwise, while onPause cancels a pending request and hides
 * the progress indicator.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.AnimatedNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of all the active other applications
 */
public class ActiveAppsFragment extends BaseFragment2 {

  private static final String TAG = ActiveAppsFragment.class.getSimpleName();

  private ListView listView;

  /**
   * Holds the last queued request so onPause can cancel it.
   */
  private Request<JSONObject> request;

  /**
   * Starts empty in onCreateView and is replaced by each response; an empty list makes the next
   * onResume request again.
   */
  private ArrayList<ActiveAppInfo> apps;

  private ImageLoader imageLoader;

  private AppListAdapter adapter;

  /**
   * Ends with "/misc?" so that startRefreshing can append the encoded query straight after it.
   */
  private String baseUrl;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup root,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.active_apps_layout, root, false);

    listView = v.findViewById(R.id.listViewActiveApps);

    RunnerAndroidApplication application = (RunnerAndroidApplication) getActivity()
        .getApplication();
    // Shared loader from the application, used by getView to fill the icon views.
    imageLoader = RunnerAndroidApplication.getInstance().getImageLoader();

    apps = new ArrayList<>();

    this.baseUrl =
        RunnerAndroidApplication.getBaseUrl() + "/misc?";
    
    TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
    if (actionBar != null) {
      actionBar.setTitle(R.string.settings_other_apps_label, true);
      actionBar.show();
    }

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Failed or empty fetches leave an empty list, so every resume retries until at least one app
    // has been received.
    if (apps == null || apps.size() <= 0) {
      startRefreshing();
    } else {
      bindAppList();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Volley does not deliver callbacks for a cancelled request, so the listeners cannot rebind
    // the list after the fragment has paused.
    if (this.request != null) {
      this.request.cancel();
    }

    hideProgress();
  }

  private void bindAppList() {

    // A new adapter wraps the current apps list each time, and that adapter also serves as the row
    // click listener.
    adapter = new AppListAdapter(getActivity(), R.layout.active_app_item_layout, apps);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(adapter);
  }

  /**
   * Returns true only when there is an active network that is both available and connected; a
   * missing ConnectivityManager counts as offline.
   */
  private boolean isNetworkAvailable() {
    boolean result = false;

    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
        Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
      NetworkInfo networkInfo = cm.getActiveNetworkInfo();
      result = networkInfo != null && networkInfo.isAvailable()
          && networkInfo.isConnected();
    }

    return result;
  }

  /**
   * Parse the list of other apps from the JSON response
   * @return the apps, or null if the response is unexpected
   */
  protected ArrayList<ActiveAppInfo> parseResponse(JSONObject response) {
    // Expects {"results": {"linkedAppInfo": [ ... ]}}. The result is null for a null response, a
    // top level with more than one key, any other key under results, or any parse exception. An
    // empty linkedAppInfo array yields an empty list.
    ArrayList<ActiveAppInfo> output = null;

    if (response != null) {
      try {

        // A top level with zero keys passes this check, but getJSONObject then throws, and the
        // catch below returns null.
        if (response.length() > 1) {
          Log.e(TAG, "Unexpected number of results in response (should be 0 or 1)"
              + response.length());
        } else {

          JSONObject mainObject = response.getJSONObject("results");
          if (mainObject != null) {

            output = new ArrayList<>();

            // iterate the hash map, per class
            Iterator<String> keys = mainObject.keys();
            // while in theory looping, we should find only one class of objects: "linkedAppInfo"
            String currentPackageName = getActivity().getApplication().getPackageName();
            // The current package name is compared case-insensitively with each appID, so the
            // running app never lists itself.
            while (keys.hasNext()) {
              String key = (String) keys.next();
              if ("linkedAppInfo".equals(key)) {
                JSONArray jsonAnswers = mainObject.getJSONArray(key);
                Log.v(TAG,
                    "Found an array of " + jsonAnswers.length()
                        + " JSON objects named " + key);

                // Null array entries are skipped, leaving gaps in answersList but none in output.
                ActiveAppInfo[] answersList = new ActiveAppInfo[jsonAnswers.length()];
                for (int i = 0; i < jsonAnswers.length(); i++) {
                  if (!jsonAnswers.isNull(i)) {
                    answersList[i] = new ActiveAppInfo(jsonAnswers.getJSONObject(i));
                    // skip this application itself
                    if (!answersList[i].getAppId().equalsIgnoreCase(currentPackageName)) {
                      output.add(answersList[i]);
                    }
                  }
                }
              }
              else // unrecognized class
              {
                // Any unknown key discards everything collected so far, including entries read
                // from linkedAppInfo before it, because JSONObject key order is not fixed.
                Log.e(TAG, "Class unknown for JSON object named " + key);
                output = null;
                break;
              }
            }
          } else {
            Log.e(TAG, "Didn't get any expected result from JSON response");
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Error while parsing JSON response", e);
        output = null;
      }
    }

    return output;
  }

  /**
   * Extension of an ArrayAdapter for the other apps
   *
   */
  public class AppListAdapter extends ArrayAdapter<ActiveAppInfo> implements
      AdapterView.OnItemClickListener {

    /**
     * Initialize the adapter
     */
    public AppListAdapter(Context context, int textViewResourceId,
        List<ActiveAppInfo> objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
      // inflated and tagged.
      ViewHolder holder = null;

      if (convertView != null) {
        holder = (ViewHolder) convertView.getTag();
      }
      if (convertView == null || holder == null) {
        // inflate template
        LayoutInflater inflater = getActivity().getLayoutInflater();

        convertView = inflater.inflate(R.layout.active_app_item_layout, parent, false);

        holder = new ViewHolder();
        holder.nameView = convertView.findViewById(R.id.textViewAppName);
        holder.descView = convertView.findViewById(R.id.textViewAppDesc);
        holder.iconView = convertView.findViewById(R.id.imageViewAppIcon);
        convertView.setTag(holder);
      }

      ActiveAppInfo item = getItem(position);

      holder.nameView.setText(item.getAppName());
      holder.descView.setText(item.getShortDesc());
      // The icon path from the server is appended to the same base URL that the requests use, so
      // it is expected to be relative; a missing path leaves only the base URL.
      holder.iconView.setImageUrl(RunnerAndroidApplication.getBaseUrl() + item.getSmallIconUrl(), imageLoader);

      return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ActiveAppInfo item = getItem(position);
      // The detail-page string resource is a prefix, and the appId is concatenated onto it
      // directly with no separator added.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.active_app_detail_page)+item.getAppId()));
      startActivity(intent);
    }
  }

  /**
   * Caches the three child views of a row, so findViewById runs once per inflated row rather than
   * on every bind.
   */
  static class ViewHolder {
    TextView nameView;
    TextView descView;
    AnimatedNetworkImageView iconView;
  }

  /**
   * Request the list of other apps from the server
   * @return false if the network is offline
   */
  public boolean startRefreshing() {
    // When offline, this method shows a toast and returns false without touching apps or the
    // progress indicator.
    boolean result = false;

    List<NameValuePair> nameValuePairs = new ArrayList<>();
    // append action parameter
    nameValuePairs.add(0, new BasicNameValuePair("action", "getActiveAndroidAppData"));

    String fullUrl = this.baseUrl + URLEncodedUtils.format(nameValuePairs, "utf-8");

    String debugMessage = "HTTP GET '" + fullUrl + "'";
    Log.d(TAG, debugMessage);

    if (!isNetworkAvailable()) {
      String offlineText = getString(R.string.network_offline);
      Toast toast = Toast.makeText(getActivity(), offlineText, Toast.LENGTH_SHORT);
      toast.show();
    } else {
      this.request = new JsonObjectRequest(Request.Method.GET, fullUrl, null,
          new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
              handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
              hideProgress();

              // A null parse result is replaced by an empty list, so bindAppList always receives a
              // list and the next resume fetches again.
              apps = parseResponse(response);
              if (apps == null) {
                apps = new ArrayList<>();
              }

              bindAppList();
            }

          }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
              if (getActivity() instanceof RunnerCompatBaseActivity) {
                hideProgress();
              }

              // A failure also binds an empty list, which clears the screen and makes the next
              // resume retry.
              apps = new ArrayList<>();
              bindAppList();
            }
          });
      // The progress indicator is shown before queuing; both listeners and onPause hide it again.
      showProgress(true);

      RunnerAndroidApplication.getRequestQueue().add(request);

      result = true;
    }

    return result;
  }

  private class ActiveAppInfo {

    /**
     * Each of the four fields falls back to "" when its key is absent, so the getters never return
     * null for a missing key. A JSONException thrown here is caught by parseResponse, which then
     * returns null.
     */
    public ActiveAppInfo(JSONObject jsonObject) throws JSONException {
      super();

      if (jsonObject.has("appID")) {
        this.appId = jsonObject.getString("appID");
      } else {
        this.appId = "";
      }

      if (jsonObject.has("appName")) {
        this.appName = jsonObject.getString("appName");
      } else {
        this.appName = "";
      }

      if (jsonObject.has("smallIconURL")) {
        this.smallIconUrl = jsonObject.getString("smallIconURL");
      } else {
        this.smallIconUrl = "";
      }

      if (jsonObject.has("appShortDesc")) {
        this.shortDesc = jsonObject.getString("appShortDesc");
      } else {
        this.shortDesc = "";
      }

    }

    public String getAppId() {
      return appId;
    }

    public String getAppName() {
      return appName;
    }

    public String getSmallIconUrl() {
      return smallIconUrl;
    }

    public String getShortDesc() {
      return shortDesc;
    }

    @Override
    public String toString() {
      return "ActiveApplication [appId=" + appId + ", appName=" + appName
          + ", smallIconURL=" + smallIconUrl + ", appShortDesc=" + shortDesc + "]";
    }

    /**
     * Set only in the constructor and read through the getters and toString.
     */
    String appId;
    String appName;
    String smallIconUrl;
    String shortDesc;
  }
}
