/*
 * Shows an HTML page read from the app's assets in a WebView, with the asset path taken from the
 * "EXTRA_PAGE_URL" fragment argument. If the page contains the placeholder $GOOGLE_LICENSES$, the
 * placeholder is replaced with the Google Play services open source license text, turned into
 * rough HTML first. The action bar title comes from "EXTRA_LABEL" and a back button is shown. The
 * asset reader returns an empty string on failure, so a missing asset shows a blank page.
 */
package com.pelvivio.aps.runner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.views.TransparentActionBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class AboutFragment extends RunnerBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.about_layout, container, false);
        final String pageUrl = getArguments().getString("EXTRA_PAGE_URL");
        final String label = getArguments().getString("EXTRA_LABEL");
        final String backLabel = getArguments().getString("EXTRA_BACK_LABEL");

        if (pageUrl != null) {
            // readAsset2 never returns null; when the asset can't be read it returns "", so the
            // contains check below runs on an empty page.
            String htmlData = readAsset2(pageUrl);

            // make the Google licensing available
            if (htmlData.contains("$GOOGLE_LICENSES$")) {
                Context context = getActivity();
                String licenseData = com.google.android.gms.common.GooglePlayServicesUtil
                        .getOpenSourceSoftwareLicenseInfo(context);
                // A null license text becomes "", so the placeholder is still removed from the
                // page.
                if (licenseData == null) {
                    licenseData = "";
                }
                // Plain text becomes HTML: each newline becomes a line break, so the license
                // layout survives in the WebView.
                licenseData = licenseData.replaceAll("\n", "<br />");
                // Any run of two or more '=' characters, for example "=====", becomes one
                // horizontal rule. A single '=' is left as it is.
                licenseData = licenseData.replaceAll("=(=*)=", "<hr />");
                // Any run of ten or more asterisks is replaced with a fixed-length row of
                // asterisks, so long separator lines can't push the page wider than the screen.
                licenseData = licenseData.replaceAll("\\*\\*\\*\\*\\*(\\**)\\*\\*\\*\\*\\*", "*******************");

                // String.replace swaps every occurrence literally. This matters because '$' would
                // be special in replaceAll.
                htmlData = htmlData.replace("$GOOGLE_LICENSES$", licenseData);
            }

            WebView webView = (WebView) view.findViewById(R.id.htmlView);
            webView.setHorizontalScrollBarEnabled(false);
            // The HTML is passed as a string rather than a URL. With a null base URL the page is
            // given about:blank as its origin.
            webView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
        }

        TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setTitle((label != null) ? label : "", true);
            actionBar.showBackButton();
        }

        return view;
    }

    /**
     * Read the contents of an Asset text file
     *
     * @param file - the name of the Asset in String format
     * @return Contents of the Asset
     */
    private String readAsset2(String file) {
        StringWriter output = null;
        InputStream inputStream = null;
        Reader reader = null;
        String str = "";
        char[] buffer = null;

        try {
            output = new StringWriter();
            buffer = new char[1024];
            inputStream = getActivity().getAssets().open(file);
            // Bytes are decoded as UTF-8 regardless of the device's default charset.
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n = 0;
            // Copies up to 1024 characters at a time until read returns -1 at the end of the
            // asset.
            while ((n = reader.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            str = output.toString();
        } catch (IOException e) {
            // On any read error the error is logged and str keeps its initial "", which is what
            // the caller gets back.
            Log.e("AboutActivity", "readAsset(\"" + file + "\")", e);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (reader != null)
                    reader.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                Log.e("AboutActivity", "failure in finally block", e);
            }
        }
        return str;
    }
}
