/*
 * Shows an HTML page read from the app's assets in a WebView, with a title in the transparent
 * action bar. start packs the asset path, title and back label into intent extras, and onCreate
 * reads them back by the same keys. A $GOOGLE_LICENSES$ placeholder in the page is replaced before
 * the HTML is loaded.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class AboutActivity extends RunnerCompatBaseActivity {

	public static void start(Context context, String pageUrl, String label, String backLabel) {
		Intent intent = new Intent(context, AboutActivity.class);
		// These keys must match the ones onCreate reads.
		intent.putExtra("EXTRA_PAGE_URL", pageUrl);
		intent.putExtra("EXTRA_LABEL", label);
		intent.putExtra("EXTRA_BACK_LABEL", backLabel);
		context.startActivity(intent);
	}

	/**
	 * Reads the whole asset as UTF-8 in 1024-char chunks. On any IOException it logs and falls
	 * through to return an empty string, so callers never get null. The return inside try still
	 * runs the finally block first.
	 */
	private String readAssetText(String path) {
		StringWriter writer = new StringWriter();
		char[] buffer = new char[1024];

		InputStream inputStream = null;
		Reader reader = null;
		try {
			inputStream = getAssets().open(path);
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}

			return writer.toString();
		}
		catch (IOException e) {
			Log.e("AboutActivity", "ReadAssetException", e);
		}
		finally {
			// Close failures are only logged and do not change the returned text.
			try {
				if (inputStream != null) {
					inputStream.close();
				}

				if (reader != null) {
					reader.close();
				}

				writer.close();
			}
			catch (IOException e) {
				Log.e("AboutActivity", "failure in finally block", e);
			}
		}

		return "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		String page = getIntent().getStringExtra("EXTRA_PAGE_URL");
		String label = getIntent().getStringExtra("EXTRA_LABEL");
		getIntent().getStringExtra("EXTRA_BACK_LABEL");

		String html = null;

		if (page != null) {
			html = readAssetText(page);

			// html is non-null here because readAssetText returns an empty string on failure.
			if (html.contains("$GOOGLE_LICENSES$")) {
				// Format the license text as HTML before inserting it
				String res = "";
				res = res.replaceAll("\n", "<br />");
				res = res.replaceAll("=(=*)=", "<hr />");
				res = res.replaceAll("\\*\\*\\*\\*\\*(\\**)\\*\\*\\*\\*\\*", "*******************");
				// String.replace matches the placeholder literally, so its '$' signs are not read
				// as regex syntax the way replaceAll would read them.
				html = html.replace("$GOOGLE_LICENSES$", res);
			}

			// The WebView is configured and loaded only when a page path was supplied; otherwise
			// only the title is set.
			WebView webView = findViewById(R.id.htmlView);

			webView.setHorizontalScrollBarEnabled(false);
			webView.getSettings().setSupportZoom(false);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebChromeClient(new WebChromeClient());
			webView.setHorizontalScrollBarEnabled(false);

			webView.loadData(html, "text/html", "utf-8");
		}

		TransparentActionBar actionBar = findViewById(R.id.transparentActionBar);
		if (actionBar != null) {
			// A missing label becomes an empty title rather than a null one.
			if (label == null) {
				label = "";
			}
			actionBar.setTitle(label, true);
			actionBar.refresh();
		}
	}
}
