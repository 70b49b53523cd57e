/*
 * Builds its sheet in code: a white vertical list pinned to the bottom of a half-transparent black
 * frame. The frame's click listener hides the whole view, and the list is clickable too, so only
 * taps outside the sheet close it. show and hide only switch visibility; the options stay until
 * clearOptions, so a screen that reuses the dialog clears it before adding new rows.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Choice sheet placed in a screen's layout: while shown it dims the screen and lists the options
 * the screen added as rows at the bottom. A tap on the dimmed area closes it; an option runs its
 * own action (which usually closes it too). Hidden until {@link #show()}.
 */
public class BottomOptionsDialog extends FrameLayout {

    private LinearLayout optionsLayout;

    public BottomOptionsDialog(Context context) {
        super(context);
        init(context);
    }

    public BottomOptionsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomOptionsDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Black at alpha 128 of 255 dims whatever lies below the view.
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        setClickable(true);
        // Any tap that reaches the frame, which means one outside the sheet, closes the dialog.
        setOnClickListener(v -> hide());

        optionsLayout = new LinearLayout(context);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        optionsLayout.setBackgroundColor(Color.WHITE);
        // Taps on the sheet itself do not reach the dimmed area behind it.
        optionsLayout.setClickable(true);
        addView(optionsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        // Starts hidden, so placing it in a layout shows nothing until show is called.
        setVisibility(GONE);
    }

    /**
     * Removes all options.
     */
    public void clearOptions() {
        // Rows are only removed here; show and hide keep them.
        optionsLayout.removeAllViews();
    }

    /**
     * Adds an option row at the end of the list.
     */
    public void addOption(String label, OnClickListener listener) {
        TextView option = new TextView(getContext());
        option.setText(label);
        option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        option.setTextColor(Color.BLACK);
        option.setGravity(Gravity.CENTER);
        // 16 dp of padding on every side, converted to pixels and rounded.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        option.setPadding(padding, padding, padding, padding);
        // The row runs only the caller's listener; the dialog stays open unless that listener
        // hides it.
        option.setOnClickListener(listener);
        optionsLayout.addView(option, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        setVisibility(VISIBLE);
        // Raised above its siblings so the dim frame covers the rest of the screen.
        bringToFront();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void dismiss() {
        hide();
    }
}
