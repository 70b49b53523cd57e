/*
 * Shows the event name and, when the image URL is non-empty and valid, loads it into a network
 * image view with the application's shared image loader; create attaches the widget to the parent
 * before binding.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.widget.NetworkLoadingImageLayout;

public class WidgetHeader extends EventLinearLayoutWidget {
    private TextView nameView;
    private NetworkLoadingImageLayout iconView;

    public WidgetHeader(Context context) {
        this(context, null);
    }

    public static WidgetHeader create(Context context, ViewGroup parent, String name, String imageUrl) {
        WidgetHeader widgetHeader = new WidgetHeader(context);
        parent.addView(widgetHeader);

        widgetHeader.bindContent(name, imageUrl);

        return widgetHeader;
    }

    public WidgetHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // Inflating with this as root adds the layout's views as children of this LinearLayout, so
        // they keep the base padding and vertical orientation.
        inflate(context, R.layout.widget_event_header, this);
        nameView = findViewById(R.id.tv_name);
        iconView = findViewById(R.id.iv_icon);
    }

    private void bindContent(String name, String imageUrl) {
        // The null checks cover a layout without these ids; an empty or invalid URL leaves the
        // image view as inflated and makes no request.
        if (nameView != null) {
            nameView.setText(name);
        }
        if (iconView != null && !TextUtils.isEmpty(imageUrl) && URLUtil.isValidUrl(imageUrl)) {
            iconView.setImageUrl(imageUrl, RunnerAndroidApplication.getInstance().getImageLoader());
        }
    }
}
