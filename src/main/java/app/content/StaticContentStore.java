/*
 * Keeps the app's search messages as a serialized object in the app's files directory, and falls
 * back to built-in defaults when no file can be read. The one shared instance is first given a
 * request queue and URL. synchronizeContent then checks how old the local copy is and downloads
 * the JSON. It compares the server's Last-Modified time with the stored one and, when the server
 * copy is newer or its date is unknown, parses it with ContentParser and overwrites the file
 * through saveStaticContent. configure must run before synchronizeContent, because the request
 * uses both of its values.
 */
package app.content;

import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.AppStaticContent;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.StringRequest;

/** Stores the app's static content in persistent storage, the file system. */
public class StaticContentStore {
	private static final String TAG = StaticContentStore.class.getSimpleName();
	
	    /** Queue that the download request is added to. */
    private RequestQueue requestQueue;

    // Lazy singleton pattern: Initialization On Demand Holder
    private static class SingletonHolder {
        /**
         * The JVM initializes this holder class once, on the first getInstance call, so the single
         * instance is created lazily without explicit locking.
         */
        static final StaticContentStore INSTANCE = new StaticContentStore();
    }
    
    /** The URL the content JSON is downloaded from. */
    private String url;

    /** Parses the 'Last-Modified' response header. */
    private static SimpleDateFormat dateFormat;

	/** Constructor */
    private StaticContentStore() {
        // The pattern matches HTTP dates such as "Sun, 06 Nov 1994 08:49:37 GMT". Locale.US keeps
        // the day and month names in English whatever the device locale is.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    }
    
    public static StaticContentStore getInstance() {
        return StaticContentStore.SingletonHolder.INSTANCE;
    }

    /** Sets the queue and the URL used by {@link #synchronizeContent()}.
     *
     * @param requestQueue the RequestQueue
     * @param url the URL of the app_content json file
     */
    public void configure(RequestQueue requestQueue, String url) {
        // Nothing checks these values here; a null queue fails only when synchronizeContent adds
        // its request.
        this.requestQueue = requestQueue;
        this.url = url;
    }

    /** Load content stored in the persistent storage and return the AppStaticContent.
     * If it doesn't exist, initialize with a default values and return it.
     *
     * @return the AppStaticContent java object */
    public AppStaticContent loadStaticContent() {
        // The defaults are built first so that the fallback returned at the end of this method is
        // never null.
        ensureDefaults();

        String baseDirName = RunnerAndroidApplication.getInstance().getFilesDir().getPath();
        ObjectInputStream ois = null;
        AppStaticContent staticContent = null;
        File file;
        try {
            // This is the same path saveStaticContent writes to, so the two must stay in step.
            file = new File(baseDirName + "/app_content.ser");
            ois = new ObjectInputStream(new FileInputStream(file));
            staticContent = (AppStaticContent) ois.readObject();
        } catch (IOException e) {
            // A missing file, as before the first save, lands here and leads to the defaults being
            // returned.
            Log.e(TAG, "IOException loadStaticContent");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException", e);
        } finally {
            closeQuietly(ois);
        }
        return (staticContent == null) ? cachedContent : staticContent;
    }


    private static AppStaticContent cachedContent;
    /**
     * Synchronized so that concurrent first loads build the defaults once; after that, calls only
     * see a non-null cache and return.
     */
    private synchronized void ensureDefaults() {
        if (cachedContent == null) {
            cachedContent = new AppStaticContent();
            cachedContent.setVersion(1);
            final AppStaticContent.SearchContent sc = new AppStaticContent.SearchContent();
            sc.setGuidanceMsg("Search by display name");
            sc.setPlaceholderMsg("Don't know your friend's display name? Ask them to look in Settings > Edit Profile.");
            cachedContent.setSearchContent(sc);
        }
    }

    /** Parses the given server content and stores it on the file system.
     * @param jsonString the whole server content
     * @return the parsed content */
    public AppStaticContent initializeStaticContent(String jsonString) throws JSONException {
        // new JSONObject throws JSONException on malformed text, and that propagates to the caller
        // before anything is written.
        final AppStaticContent content = ContentParser.parseContent(new JSONObject(jsonString));
        content.setVersion(1);
        // With no stored server date, the comparison in the next synchronizeContent response
        // leaves needsUpdate true.
        content.setUpdatedDate(null);
        saveStaticContent(content);
        Log.i(TAG, " initializeStaticContent " + content);

        return content;
    }

    /** Downloads the content unless the local copy was updated within the last 24 hours,
     * and stores it when the server copy is newer than the local one.
     */
    public void synchronizeContent() {
    	Log.i(TAG, " synchronizeTheContent " + this.url);
        
        AppStaticContent localContent = getInstance().loadStaticContent();
        // The method returns early only when a local update date exists and is at most 86,400,000
        // ms (24 hours) old. For example, 23 hours gives 82,800,000, so no request is sent; 25
        // hours gives 90,000,000 and a download starts.
        Date currentDate = new Date();
        
        // check if needs updating
        if (localContent == null || localContent.getLocalUpdateDate() == null 
                || (currentDate.getTime() - localContent.getLocalUpdateDate().getTime() > 
                86400000L)) {
        } else {
        	Log.w(TAG, " localContent updateDate=" + localContent.getLocalUpdateDate() + " updated less than 24 hours, stop");
        	return;
        }
        
        // 0 is the GET request method
        StringRequest strReq = new StringRequest(0, url,
        	new Response.Listener<StringRequest.StringResponse>() {
                @Override
                public void onResponse(final StringRequest.StringResponse response) {
                	Log.i(TAG, " synchronizeTheContent onResponse json " + response.getJson());
                	final Map<String, String> headers = response.getHeaders();
                	Date lastModifiedDate = null;
                	// A missing header leaves lastModifiedDate null, and an unparsable one (see
                	// the catch below) does the same; a null date forces an update further down.
                	if (headers != null && headers.get("Last-Modified") != null) {
                		final String lastModified = headers.get("Last-Modified");
                    	Log.d(TAG, " synchronizeTheContent last-modified: " + lastModified);
                    	
                    	try {
							lastModifiedDate = dateFormat.parse(lastModified);
							Log.d(TAG, " synchronizeTheContent last-modified-date: " + lastModifiedDate);
						} catch (ParseException e) {
							Log.e(TAG, "ParseException", e);
						}
                	}
                	
                	// The file is read again when the response arrives, rather than reusing
                	// localContent, so the comparison uses whatever is stored at that moment.
                	final AppStaticContent localServerContent = 
                			StaticContentStore.getInstance().loadStaticContent();
                	
                	boolean needsUpdate = true;
                	// check if needs updating
                	if (localServerContent != null && localServerContent.getUpdatedDate() != null
                			&& lastModifiedDate != null) {
                		Log.v(TAG, " synchronizeTheContent compare date: " + lastModifiedDate +
                				" after " + localServerContent.getUpdatedDate());
                		// The update is skipped only when the stored server date is the same as or
                		// later than Last-Modified. For example, stored 10:00 with a header of
                		// 09:00 keeps the file, while a header of 11:00 replaces it.
                		if (localServerContent.getUpdatedDate().getTime() >= lastModifiedDate.getTime()) {
                        	needsUpdate = false;
                    	}
                	}

                	if (needsUpdate) {
                		try {
                			final AppStaticContent updatedContent = 
                					ContentParser.parseContent(response.getJson());
                			updatedContent.setVersion(1);
                			// This may be null when the header was missing or unparsable, and then
                			// the next response updates again.
                			updatedContent.setUpdatedDate(lastModifiedDate);
                			// This date starts the 24-hour window that is checked at the top of
                			// synchronizeContent.
                			updatedContent.setLocalUpdateDate(new Date());
                			StaticContentStore.getInstance().saveStaticContent(updatedContent);
                			Log.i(TAG, " update local StaticContent=" + updatedContent);
                		} catch (JSONException e) {
                			// A parse failure keeps the old file and its local update date
                			// unchanged.
                			Log.e(TAG, "JSONException", e);
                		}
                	}
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	// Network and HTTP errors are only logged; the stored content stays as it was.
                	Log.w(TAG, " synchronizeTheContent onErrorResponse " + error);
                	Log.e(TAG, "VolleyError", error);
                }
            }
        );

        // Adding request to request queue
        requestQueue.add(strReq);
    }

    /** @param content the AppStaticContent java object (contains app messages) */
    public void saveStaticContent(AppStaticContent content) {
        final String baseDirName = RunnerAndroidApplication.getInstance().getFilesDir().getPath();
        ObjectOutputStream oos = null;
        try {
            final File file = new File(baseDirName + "/app_content.ser");
            // FileOutputStream without append truncates the file, so each save replaces the whole
            // previous object.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(content);
            Log.i(TAG, " saveStaticContent successful.");
        } catch (IOException e) {
            // Write failures are logged, not thrown, so callers cannot tell that a save failed.
            Log.e(TAG, "IOException", e);
        } finally {
            closeQuietly(oos);
        }
    }

    /**
     * Accepts null because the stream constructor may have thrown before the variable was
     * assigned. Close errors are logged so that they don't replace the outcome of the read or
     * write.
     */
    private void closeQuietly(Closeable input){
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            Log.e(TAG, "SafeCloseException", ioe); // supressed throwable
        }
    }


    /**
     * Helper class to parse content jsonObject.
     * Expected json:
     {
         "Search": {
             "searchPlaceholderMsg": "...",
             "searchGuidanceMsg": "..."
         }
     }
     */
    public static class ContentParser {
        /**
         * Returns null when the object is null or has no "Search" key. Absent message keys are
         * left unset on the SearchContent, and version and dates are left for the callers to set.
         */
        public static AppStaticContent parseContent(final JSONObject jsonObject) throws JSONException {
            if (jsonObject == null) {
                return null;
            }

            if (!jsonObject.has("Search")) {
                return null;
            }

            final JSONObject contentJson = jsonObject.getJSONObject("Search");
            if (contentJson == null) {
                return null;
            }

            final AppStaticContent input = new AppStaticContent();

            final AppStaticContent.SearchContent searchContent = new AppStaticContent.SearchContent();
            if (contentJson.has("searchPlaceholderMsg")) {
                searchContent.setPlaceholderMsg(contentJson.getString("searchPlaceholderMsg"));
            }

            if (contentJson.has("searchGuidanceMsg")) {
                searchContent.setGuidanceMsg(contentJson.getString("searchGuidanceMsg"));
            }

            input.setSearchContent(searchContent);
            return input;
        }

    }



}
