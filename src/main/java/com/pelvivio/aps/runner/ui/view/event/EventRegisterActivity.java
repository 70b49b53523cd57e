/*
 * Opens the shared web view screen for an event registration page, passing the URL and a cookie
 * under the extra.web.url and extra.web.cookie keys.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.app.Activity;
import android.content.Intent;

import com.pelvivio.aps.runner.ui.view.base.AbsWebViewActivity;

public class EventRegisterActivity extends AbsWebViewActivity{

    public static void start(final Activity activity, final String url, final String cookie) {
        final Intent intent = new Intent(activity, EventRegisterActivity.class);
        intent.putExtra("extra.web.url", url);
        intent.putExtra("extra.web.cookie", cookie);
        activity.startActivity(intent);
    }
}
