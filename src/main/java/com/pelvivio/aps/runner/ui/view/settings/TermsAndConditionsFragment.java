/*
 * Loads the terms page into a WebView and shows an error dialog when the page cannot be loaded.
 * The cache mode starts as LOAD_DEFAULT when online and LOAD_CACHE_ELSE_NETWORK when offline. A
 * load error under LOAD_DEFAULT switches to the cache mode and reloads once. An error under the
 * cache mode hides the WebView and shows the dialog. Links with http or https schemes open in an
 * external activity rather than inside the WebView.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

public class TermsAndConditionsFragment extends BaseFragment2 {

    private WebView webView;
    private String termsUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.about_layout, container, false);
        // The title is set here, during view creation, so this step needs the fragment to already
        // be attached to its activity.
        TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_legal, true);
            actionBar.refresh();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Plain concatenation of the base URL and the path resource, so any separating slash must
        // already be in one of the two parts.
        termsUrl = String.format("%s%s", RunnerAndroidApplication.getBaseUrl(), getString(R.string.terms_and_conditions_url));
        webView = view.findViewById(R.id.htmlView);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress indicator spans from page start until onPageFinished or
                // onReceivedError hides it.
                showProgress(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgress();
            }

            @Override
            public void onReceivedError(WebView view, int error, String description, String reason) {

                super.onReceivedError(view,error, description, reason);

                hideProgress();

                // retry from the cache once before reporting the error
                if (webView.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT) {
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    webView.loadUrl(termsUrl);
                } else {
                    startRefreshing();
                    // INVISIBLE rather than GONE, so the WebView keeps its space in the layout.
                    webView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // Returning true stops the WebView from loading the link itself. A null URL and
                // any other scheme return false and load inside the WebView.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });
        // Offline, this tries the cache first. When that fails, onReceivedError goes straight to
        // the error dialog instead of retrying.
        if (RunnerAndroidApplication.isNetworkConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl(termsUrl);
    }

    /**
     * Shows the load-error dialog, whose OK button only dismisses it. Nothing is shown if the
     * fragment is detached, because the builder needs the activity.
     */
    private void startRefreshing() {

        if (getActivity() != null) {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.settings_terms_and_conditions_error_title)
                    .setMessage(R.string.settings_terms_and_conditions_error_message)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create();

            alertDialog.show();
        }
    }
}
