/*
 * Shows the organizer name and, when the URL is non-empty and valid, a link row whose tap opens
 * the URL in another app through an ACTION_VIEW intent; otherwise the link row is hidden.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

public class WidgetOrganizer extends EventLinearLayoutWidget {
    private TextView nameView, urlView;
    private View linkView;

    public WidgetOrganizer(Context context) {
        this(context, null);
    }

    public static WidgetOrganizer create(Context context, ViewGroup parent, String orgName, String orgUrl) {
        WidgetOrganizer widgetOrg = new WidgetOrganizer(context);
        parent.addView(widgetOrg);

        widgetOrg.bindContent(orgName, orgUrl);

        return widgetOrg;
    }

    @Override
    protected void setCustomizePadding(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        int padding18 = dpToPx(scale, 18);
        // Base padding with a 31dp bottom; at density 2.0 that is 36px sides, 30px top and 62px
        // bottom.
        this.setPadding(padding18, dpToPx(scale, 15), padding18, dpToPx(scale, 31));
    }

    public WidgetOrganizer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetOrganizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        inflate(context, R.layout.widget_event_organizer, this);
        nameView = findViewById(R.id.tv_name);
        urlView = findViewById(R.id.tv_url);
        linkView = findViewById(R.id.view_org_link);
    }

    private void bindContent(String name, String url) {
        // nameView and linkView are used without null checks, so the inflated layout must contain
        // tv_name and view_org_link, and tv_url whenever a link is shown.
        nameView.setText(name);
        // URLUtil.isValidUrl accepts only strings that start with a recognized scheme, so a bare
        // host name without a scheme hides the link row.
        if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url)) {
            linkView.setVisibility(VISIBLE);
            urlView.setText(url);
            // The lambda captures url from this call, so each click opens the URL bound here.
            urlView.setOnClickListener((view) -> onOrgUrlClick(url));
        } else {
            linkView.setVisibility(GONE);
        }
    }

    private void onOrgUrlClick(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The click is ignored if no app handles the URL, and a non-Activity context
        // may need FLAG_ACTIVITY_NEW_TASK.
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can open this URL.
        }
    }
}
