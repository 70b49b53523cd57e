/*
 * Builds a confirm dialog entirely in code: a white vertical panel holds a centred title above a
 * row of two equal-width text buttons. Cancel only dismisses. The positive button dismisses first
 * and then calls the listener stored at the moment of the press, so a listener set or replaced
 * after construction is the one used. The positive button has no label until setPositiveButton is
 * called.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

/**
 * Small dialog asking to confirm an action: a title (which may be styled), a cancel button and a
 * positive button whose label and action the screen sets. Either button closes the dialog.
 */
public class ConfirmDialog extends Dialog {

    /**
     * Built once in the constructor; setTitle writes here because the window's own title bar is
     * removed.
     */
    private final TextView titleView;
    private final TextView positiveButton;
    /**
     * Read at click time; null means a press of the positive button only closes the dialog.
     */
    private View.OnClickListener positiveListener;

    public ConfirmDialog(Context context) {
        super(context);
        // Must come before setContentView, as window features are fixed once content is set; it
        // removes the platform title bar so only titleView shows a title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = dp(16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(Color.DKGRAY);
        titleView.setGravity(Gravity.CENTER);
        content.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, padding, 0, 0);
        content.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView negativeButton = createButton(context);
        negativeButton.setText(R.string.dialog_cancel);
        negativeButton.setOnClickListener(v -> dismiss());
        // Width 0 with weight 1 on both buttons splits the row into two equal halves whatever the
        // lengths of their labels.
        buttons.addView(negativeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        positiveButton = createButton(context);
        positiveButton.setOnClickListener(v -> {
            dismiss();
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        });
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        setContentView(content);
        // A tap outside closes the dialog like cancel, without calling the positive listener.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Shared look of both buttons: centred 16 sp text in the link colour with 12 dp padding on
     * every side.
     */
    private TextView createButton(Context context) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(context.getResources().getColor(R.color.link_color));
        int padding = dp(12);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * @param labelRes label of the positive button
     */
    public void setPositiveButton(int labelRes) {
        positiveButton.setText(labelRes);
    }

    /**
     * @param listener run when the positive button is pressed, after the dialog closed
     */
    public void setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
    }
}
