package com.pelvivio.aps.runner.ui.view.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Fragment for the about page
 */
public class AboutFragment extends BaseFragment2 {

	public AboutFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about_layout, root, false);

		// getArguments() must be non-null; this fragment cannot be created without arguments.
		String page = getArguments().getString("EXTRA_PAGE_URL");
		String label = getArguments().getString("EXTRA_LABEL");
		getArguments().getString("EXTRA_BACK_LABEL");

		// add entries from HTML file
		if (page != null) {
			String licensesOSS = readAsset(page);
			// When the asset contains the placeholder, it is replaced with the Google Play
			// services license text.
			if (licensesOSS.contains("$GOOGLE_LICENSES$")) {
				// The served Play services no longer hand out their licence text (AboutActivity
				// inserts none either), so the placeholder is replaced with nothing.
				String license = "";
				// convert newlines and divider lines to HTML and shorten long runs of asterisks
				String newlineReplaced = license.replaceAll("\n", "<br />");
				// Any run of two or more '=' becomes a horizontal rule.
				String dividerLinesReplaced = newlineReplaced.replaceAll(
						"=(=*)=", "<hr />");
				// Any run of ten or more '*' is collapsed to a fixed run of asterisks.
				String starsRemoved = dividerLinesReplaced.replaceAll(
						"\\*\\*\\*\\*\\*(\\**)\\*\\*\\*\\*\\*",
						"*******************");
				licensesOSS = licensesOSS.replace("$GOOGLE_LICENSES$",
						starsRemoved);
			}

        WebView htmlView = v.findViewById(R.id.htmlView);
        htmlView.setHorizontalScrollBarEnabled(false);
        // A null base URL means relative links in the HTML do not resolve against any page.
        htmlView.loadDataWithBaseURL(null, licensesOSS, "text/html", "utf-8", null);
      }

        // The title falls back to empty when no label was passed. The action bar is optional in
        // the host activity.
        TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setTitle(label != null ? label : "", true);
            actionBar.show();
        }

		return v;
	}

	/**
	 * Reads an asset file as UTF-8 text; returns an empty string if reading fails.
	 *
	 * @param filename
	 */
	private String readAsset(String filename) {

		String contents = "";

		InputStream is = null;
		BufferedReader reader = null;
		Writer writer = new StringWriter();
		// On an IOException, any text read so far is discarded and "" is returned.
		try {
			is = getActivity().getAssets().open(filename);
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			char[] buffer = new char[1024];
			int n = 0;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			contents = writer.toString();
		} catch (IOException ex) {
			Log.e("AboutActivity", "readAsset(\"" + filename + "\")", ex);
		} finally {
			// If is.close() throws, the reader and writer are not closed; the error is only
			// logged.
			try {
				if (is != null) {
					is.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ex2) {
				Log.e("AboutActivity", "failure in finally block", ex2);
			}
		}
		return contents;
	}
}
