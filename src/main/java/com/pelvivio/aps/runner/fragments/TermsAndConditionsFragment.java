/*
 * Shows the terms and conditions page in a WebView. onCreateView inflates the about layout and
 * sets the host's action bar title and back button; onViewCreated then builds the URL from two
 * string resources, picks a cache mode from connectivity and loads the page. TermsWebViewClient
 * receives this fragment, and showLoadError is package-private so it can be called from within
 * this package.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.views.TransparentActionBar;

public class TermsAndConditionsFragment extends RunnerBaseFragment
{


    WebView webView;
    String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
       View rootView = inflater.inflate(R.layout.about_layout, container, false);
        // The action bar is looked up in the host activity, not in the inflated layout; a host
        // without it skips the title and back button.
        TransparentActionBar transparentActionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (transparentActionBar != null)
        {
            transparentActionBar.setTitle(R.string.settings_legal, true);
            transparentActionBar.showBackButton();
        }
        return rootView;
    } // onCreateView()


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The base URL and the path are joined with no separator, so one of the two resources must
        // supply the slash between them.
        url = String.format("%s%s", getString(R.string.fnd_webserver_mobile_base_url), getString(R.string.terms_and_conditions_url));
        webView = (WebView) getView().findViewById(R.id.htmlView);

        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new TermsWebViewClient(this));

        // Offline, the WebView serves a cached copy even if stale and falls back to the network
        // only when nothing is cached; online, the usual cache rules apply.
        if(RunnerAndroidApplication.isOnline())
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        else
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.loadUrl(url);

    } // onViewCreated()


    final void showLoadError()
    {
        // A load error reported after the fragment is detached has no activity to build a dialog
        // with, so it is dropped silently.
        if(getActivity() != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            AlertDialog alert = builder
                    .setTitle(R.string.settings_terms_and_conditions_error_title)
                    .setMessage(R.string.settings_terms_and_conditions_error_message)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create();

            alert.show();
        }
    }


} // TermsAndConditionsFragment
