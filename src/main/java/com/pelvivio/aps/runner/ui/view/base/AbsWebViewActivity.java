/*
 * Hosts a web page from the launching intent's "extra.web.url" extra in a web view, with back and
 * forward buttons in a transparent action bar and a progress bar tied to page loads. onCreate
 * builds the action bar, the message handler and the web view, then loads the URL.
 * AppWebViewClient handles page events, retries and mailto/tel links. The chrome client stacks
 * script-opened windows as extra web views in the container. Dialogs for form resubmission and SSL
 * errors are built on messageHandler from Messages whose Bundle carries the dialog kind.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.CookieHelper;
import com.pelvivio.aps.runner.utils.TrainerViewUtils;

public abstract class AbsWebViewActivity extends RunnerCompatBaseActivity
{

    private static final String TAG = AbsWebViewActivity.class.getSimpleName();

    /**
     * Dialog kinds are stored under the "WHAT" key of the Message's data Bundle, not in
     * Message.what; the handler switches on that Bundle value.
     */
    private static final int SSL_DIALOG = 1;
    private static final int RESUBMIT_DIALOG = 2;

    /**
     * Bundle keys under which the web view's two reply Messages travel to the resubmission dialog.
     */
    private static final String KEY_DONT_RESEND = "dontResend";
    private static final String KEY_RESEND = "resend";


    /**
     * Set from the action bar buttons; updateNavigationButtons hides each one (GONE) when the main
     * web view has no history in that direction.
     */
    private View backButton;
    private View forwardButton;
    private View progressBar;

    /**
     * Created in onCreate before setupWebView, so client callbacks always have a handler to post
     * to.
     */
    private Handler messageHandler;
    /**
     * Read by the SSL dialog's buttons and cancel listener to proceed with or cancel the pending
     * load.
     */
    private SslErrorHandler sslErrorHandler;
    private RelativeLayout webViewContainer;
    private WebView webView;

    private AlertDialog sslErrorDialog;
    private AlertDialog resubmitDialog;

    // Set once back navigation has decided to leave the activity
    private boolean exiting = false;

    /**
     * Reused when already set at setup time; otherwise setupWebChromeClient creates a plain
     * AppWebViewClient for the main web view.
     */
    protected AppWebViewClient webViewClient;

    protected class AppWebViewClient extends WebViewClient
    {
        /**
         * Last URL that was reloaded after an error. Each failing URL gets one reload: if A fails,
         * A is reloaded; if A fails again, loading stops. If B fails in between, A gets another
         * retry.
         */
        protected String lastErrorUrl = "";

        @Override
        public void onFormResubmission(final WebView view, final Message dontResend, final Message resend)
        {
            // Packs the web view's two reply Messages into a Bundle and posts it to
            // messageHandler, which builds the dialog. The dialog's OK sends resend, and both
            // Cancel and dismissal send dontResend, so one of them always goes back.
            final Message message = new Message();
            final Bundle data = new Bundle();
            data.putInt("WHAT", RESUBMIT_DIALOG);
            data.putParcelable(KEY_DONT_RESEND, dontResend);
            data.putParcelable(KEY_RESEND, resend);
            message.setData(data);

            messageHandler.sendMessage(message);
        }

        @Override
        public void onPageFinished(final WebView view, final String url)
        {
            super.onPageFinished(view, url);
            // Progress is hidden and the buttons refreshed here because a finished load can change
            // back/forward history.
            setProgressVisible(false);
            updateNavigationButtons();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            setProgressVisible(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                                    final String failingUrl)
        {
            // Only codes -9 and -2 are retried, and only once per URL through lastErrorUrl; any
            // other code ends the load at once.
            if (errorCode == -9 || errorCode == -2)
            {
                if (failingUrl != null && !(failingUrl.equals(lastErrorUrl)))
                {
                    lastErrorUrl = failingUrl;
                    view.loadUrl(failingUrl); // try it again
                }
                else
                {
                    stopPageLoading();
                }
            }
            else
            { // all other errors, treat it as a normal load end
                stopPageLoading();
            }
            updateNavigationButtons();
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
        {
            // The base implementation cancels the load; this override then stops loading and
            // refreshes the buttons.
            super.onReceivedSslError(view, handler, error);
            stopPageLoading();
            updateNavigationButtons();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // Returns true only for mailto: and tel: links, which go to external apps; any other
            // URL returns false and loads in this web view.
            boolean launchedUnique = false;

            // Check for email links, and phone links. If it's an email, send it to an email
            // app, not this app's web view.
            if (url.startsWith("mailto:"))
            {
                final Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                intent.putExtra(Intent.EXTRA_TEXT, "Sent from android");
                // A chooser lets the user pick the mail app; the mailto URI is set as the intent
                // data, with a fixed body text extra.
                startActivity(Intent.createChooser(intent, "Send Mail ..."));
                launchedUnique = true;
            }
            else if (url.startsWith("tel:"))
            {
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                launchedUnique = true;
            }

            return launchedUnique;
        }
    }

    private void createMessageHandler()
    {
        // Built with no Looper argument, so it uses the looper of the thread running onCreate.
        messageHandler = new Handler()
        {
            @Override
            public void handleMessage(final Message msg)
            {
                final AlertDialog.Builder b = new AlertDialog.Builder(AbsWebViewActivity.this);

                // Dismiss any current dialogs
                if (sslErrorDialog != null)
                {
                    sslErrorDialog.dismiss();
                }
                if (resubmitDialog != null)
                {
                    resubmitDialog.dismiss();
                }

                // A Bundle with no "WHAT" yields 0, which matches no case, so only the dismissals
                // above happen.
                final int what = msg.getData().getInt("WHAT");
                switch (what)
                {
                    case SSL_DIALOG :
                        final String sslTitle =
                            getResources().getString(R.string.base_webview_sslerror_title);
                        final String sslMessage =
                            getResources().getString(R.string.base_webview_sslerror_message);

                        b.setTitle(sslTitle);
                        b.setMessage(sslMessage);
                        b.setPositiveButton(R.string.base_webview_btn_continue, (dialog, which) ->
                        {

                            if (sslErrorHandler != null)
                            {
                                sslErrorHandler.proceed();
                            }
                        });
                        b.setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        {
                            if (sslErrorHandler != null)
                            {
                                sslErrorHandler.cancel();
                            }
                        });
                        b.setCancelable(true);
                        // A back press or outside touch cancels the dialog, and this listener
                        // cancels the pending SSL load.
                        b.setOnCancelListener(dialog -> sslErrorHandler.cancel());
                        sslErrorDialog = b.create();
                        sslErrorDialog.show();
                        break;
                    case RESUBMIT_DIALOG :
                        final String resubmitTitle =
                            getResources().getString(R.string.base_webview_resubmission_title);
                        final String resubmitMessage =
                            getResources().getString(R.string.base_webview_resubmission_message);
                        final Message dontResend =
                            (Message)msg.getData().getParcelable(KEY_DONT_RESEND);
                        final Message resend = (Message)msg.getData().getParcelable(KEY_RESEND);

                        b.setTitle(resubmitTitle);
                        b.setMessage(resubmitMessage);
                        b.setPositiveButton(android.R.string.ok, (dialog, which) ->
                            resend.sendToTarget());
                        b.setNegativeButton(android.R.string.cancel, (dialog, which) ->
                            dontResend.sendToTarget());
                        b.setCancelable(true);
                        // Cancelling the dialog sends dontResend, so the web view still gets a
                        // reply.
                        b.setOnCancelListener(dialog ->
                        {

                            dontResend.sendToTarget();
                        });
                        resubmitDialog = b.create();
                        resubmitDialog.show();
                        break;
                }
            }
        };
    }

    private void setupActionBar()
    {
        final TransparentActionBar actionBar = findViewById(R.id.actionBar);
        // Unlike onBackPressed, the navigation button always finishes, whatever the web history.
        actionBar.setNavigationClickListener(view ->
        {
            stopPageLoading();
            finish();
        });
        actionBar.setCenterText(R.string.event_web_register);
        backButton = actionBar.addLeftButton(R.drawable.ic_web_backward, view -> navigateBack());
        forwardButton = actionBar.addRightButton(R.drawable.ic_web_forward, view -> navigateForward());
    }

    private void setupWebView()
    {
        // Cleared here so a freshly set up web view starts with its navigation buttons enabled.
        exiting = false;

        webViewContainer = findViewById(R.id.web_view_container);
        webView = findViewById(R.id.web_view);

        final WebSettings mDefaultSettings = webView.getSettings();
        mDefaultSettings.setBuiltInZoomControls(true);

        mDefaultSettings.setSupportZoom(true);
        mDefaultSettings.setUseWideViewPort(true);
        mDefaultSettings.setLoadWithOverviewMode(true);

        // turn on multiple windows
        mDefaultSettings.setJavaScriptEnabled(true);
        mDefaultSettings.setDomStorageEnabled(true);
        // Together with setSupportMultipleWindows, this lets page scripts open windows, which
        // reach onCreateWindow in the chrome client.
        mDefaultSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mDefaultSettings.setSupportMultipleWindows(true);

        // set scrollbars
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        // enable keyboard and focus
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Focus is taken so form fields on the page can receive keyboard input.
        webView.requestFocus(View.FOCUS_DOWN);
        setupWebChromeClient();
    }

    /**
     * Installs the WebViewClient as well as the chrome client for the main web view.
     */
    private void setupWebChromeClient()
    {
        if (webViewClient == null)
        {
            webViewClient = new AppWebViewClient();
        }
        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onCloseWindow(final WebView window)
            {

            // Removes a closed window only if its tag is not "mainWindow" and its parent is
            // webViewContainer. A web view tagged "mainWindow" is never removed here.
            if (window != null && webViewContainer != null)
            {
            final String mainWindowTag = "mainWindow";
            final boolean isNotMainWindow = !mainWindowTag.equals(window.getTag());
            final boolean mainWindowAttachedToActivity =
            window.getParent() == webViewContainer;

            if (isNotMainWindow && mainWindowAttachedToActivity)
            {
            webViewContainer.removeView(window);
            }
            }
            }

            @Override
            public boolean onCreateWindow(final WebView view, final boolean isDialog,
                                          final boolean isUserGesture, final Message resultMsg)
            {

                // The new web view is stacked over the main one at full size, with its own
                // AppWebViewClient and retry state. It is handed to the engine through the
                // WebViewTransport in resultMsg, and returning true reports that a window was
                // created. Navigation buttons and onBackPressed keep acting on the main webView
                // field.
                WebView newWebView = new WebView(AbsWebViewActivity.this);
                final WebSettings mDefaultSettings = newWebView.getSettings();
                // turn on multiple windows
                mDefaultSettings.setJavaScriptEnabled(true);
                // Sharing this chrome client lets the popup open and close further windows the
                // same way.
                newWebView.setWebChromeClient(this);
                mDefaultSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                mDefaultSettings.setSupportMultipleWindows(true);
                mDefaultSettings.setDomStorageEnabled(true);

                // set scrollbars
                newWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                newWebView.setWebViewClient(new AppWebViewClient());

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                newWebView.setLayoutParams(p);
                webViewContainer.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result)
            {
                // The alert is shown, but confirm() runs at once, so the page's script goes on
                // without waiting for the dialog to close. Returning true tells the web view the
                // alert was handled.
                AlertDialog.Builder myBuild = new AlertDialog.Builder(view.getContext());
                myBuild.setMessage(message).setCancelable(true);
                myBuild.show();
                result.confirm();
                return true;
            }
        });
    }

    private void stopPageLoading()
    {
        // Null-checked because it can run before setupWebView has assigned webView.
        if (webView != null)
        {
            webView.stopLoading();
        }
        setProgressVisible(false);
    }

    private void navigateBack()
    {
        // Loading is stopped before going back, so the old page's load events do not touch the
        // progress bar again.
        if (webView.canGoBack())
        {
            stopPageLoading();
            webView.goBack();
        }
        updateNavigationButtons();
    }

    private void navigateForward()
    {
        if (webView.canGoForward())
        {
            stopPageLoading();
            webView.goForward();
        }
        updateNavigationButtons();
    }

    private void setProgressVisible(final boolean visible)
    {
        // progressBar is dereferenced without a check, so this must not run before onCreate has
        // looked it up.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void updateNavigationButtons()
    {
        // Returns early while the action bar buttons are not yet created.
        if (backButton == null || forwardButton == null)
        {
            return;
        }

        boolean backEnable = false;
        boolean forwardEnable = false;

        // Once exiting is set, or with no web view, both buttons are hidden whatever the history.
        boolean disable = (webView == null || exiting);

        if (!disable)
        {
            backEnable = webView.canGoBack();
            forwardEnable = webView.canGoForward();
        }

        backButton.setVisibility(backEnable ? View.VISIBLE : View.GONE);
        forwardButton.setVisibility(forwardEnable ? View.VISIBLE : View.GONE);
    }

    /**
     * 返回WebView
     */
    @Override
    public void onBackPressed()
    {
        // Finishes when there is no back history, and sets exiting so any later press finishes
        // directly and both buttons hide. Otherwise it steps back one page.
        stopPageLoading();
        if (exiting || (!webView.canGoBack()))
        {
            exiting = true;
            finish();
        }
        else
        {
            webView.goBack();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_event_register);

        // Set up the action bar
        setupActionBar();
        TrainerViewUtils.setTrainerBackground(this, RunnerAndroidApplication.getInstance().getTrainer(), findViewById(R.id.view_root));

        // The layout must contain a view with this id, since setProgressVisible uses it without a
        // null check.
        progressBar = findViewById(com.facebook.R.id.progress_bar);

        // The handler and progress bar are set before setupWebView and the first load, because
        // client callbacks use both.
        createMessageHandler();
        setupWebView();

        if (getIntent() != null)
        {
            // A missing extra gives null, which loadUrlIfValid rejects, so nothing loads.
            String url = getIntent().getStringExtra("extra.web.url");
            loadUrlIfValid(url);
        }


    }

    @Override
    public void onDestroy()
    {
        // Stops any pending load before the activity is torn down.
        stopPageLoading();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // History may have changed while paused, so button visibility is recomputed.
        updateNavigationButtons();
    }

    private void trackUrl(final String url)
    {
        // Clears two named cookies for the URL and then sets session cookies, before the URL is
        // loaded.
        CookieHelper.removeCookie(url, this, "stop_mobi");
        CookieHelper.removeCookie(url, this, "mdr_browser");
        CookieHelper.setSessionCookies(this, url);
    }

    private void loadUrlIfValid(final String url)
    {
        stopPageLoading();
        // Empty or malformed URLs are silently ignored; valid ones get their cookies adjusted
        // first, so the first request carries them.
        if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url))
        {
            trackUrl(url);
            webView.loadUrl(url);
        }
    }
}
