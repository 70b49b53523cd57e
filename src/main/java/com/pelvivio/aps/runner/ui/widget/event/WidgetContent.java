/*
 * Shows a labeled block of HTML text: create attaches the widget to the parent, then bindText sets
 * the label and renders the text as HTML with tappable links.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

public class WidgetContent extends EventLinearLayoutWidget {
    private TextView labelView, contentView;

    public WidgetContent(Context context) {
        this(context, null);
    }

    public static WidgetContent create(Context context, ViewGroup parent, String label, String text) {
        WidgetContent widgetContent = new WidgetContent(context);
        parent.addView(widgetContent);
        widgetContent.bindText(label, text);
        return widgetContent;
    }

    @Override
    protected void setCustomizePadding(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        int padding18 = dpToPx(scale, 18);
        // Matches the base padding except for 20dp at the bottom instead of 15dp; at density 2.0
        // that is 36px sides, 30px top and 40px bottom.
        this.setPadding(padding18, dpToPx(scale, 15), padding18, dpToPx(scale, 20));
    }

    public WidgetContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        inflate(context, R.layout.widget_event_content, this);
        labelView = findViewById(R.id.tv_label_name);
        contentView = findViewById(R.id.tv_content);
    }

    private void bindText(String label, String text) {
        Spanned spanned;
        // The overload that takes a mode flag exists from API 24 (N); older devices use the
        // single-argument form. EventDetailView only passes non-empty text here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text,  Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(text);
        }

        if (labelView != null) {
            labelView.setText(label);
        }
        if (contentView != null) {
            contentView.setText(spanned);
            // Without LinkMovementMethod, links in the rendered HTML would show but not respond to
            // taps.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
