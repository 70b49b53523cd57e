/*
 * Styles a TextView as a small rounded button whose fill, border and text colour come from one of
 * three ButtonType values. Every constructor runs init, which centres a single line, sets dp-based
 * padding and applies BLUE_BORDER, so a new button has a look before the screen picks one. Each
 * setType call builds a fresh GradientDrawable with 4dp corners and a 1dp stroke and replaces the
 * background; the label text is left to the caller.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

/**
 * Button that shows the follow state between the signed-in user and another user
 * ("Follow", "Following", "Requested", "Edit profile"); its look follows the {@link ButtonType}
 * the screen sets.
 */
public class ShareStatusButton extends TextView {

    /**
     * Looks of the button.
     */
    public enum ButtonType {
        /** Outlined in blue, blue text: an action the user can take (follow, edit). */
        BLUE_BORDER,
        /** Filled green, white text: the user is followed. */
        GREEN,
        /** Filled grey, white text: a follow request waits for approval. */
        GREY
    }

    private ButtonType type;

    public ShareStatusButton(Context context) {
        super(context);
        init();
    }

    public ShareStatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareStatusButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // The padding is 12dp at the sides and 6dp above and below, converted to pixels once per
        // construction.
        int horizontal = dp(12);
        int vertical = dp(6);
        setPadding(horizontal, vertical, horizontal, vertical);
        setType(ButtonType.BLUE_BORDER);
    }

    /**
     * Applies the background and text colour of the given type.
     */
    public void setType(ButtonType type) {
        this.type = type;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(4));
        // Read up front because the outlined look uses it for both the stroke and the text.
        int blue = getResources().getColor(R.color.link_color);
        // type must not be null, because switching on a null enum throws NullPointerException
        // before default is reached.
        switch (type) {
            case GREEN:
                int green = getResources().getColor(R.color.bgreen);
                background.setColor(green);
                // The stroke has the fill colour, so the filled looks show no separate outline
                // while keeping the same 1dp edge as the outlined look.
                background.setStroke(dp(1), green);
                setTextColor(Color.WHITE);
                break;
            case GREY:
                int grey = getResources().getColor(R.color.grey);
                background.setColor(grey);
                background.setStroke(dp(1), grey);
                setTextColor(Color.WHITE);
                break;
            case BLUE_BORDER:
            default:
                // Transparent inside, so only the blue border and text show over whatever is
                // behind.
                background.setColor(Color.TRANSPARENT);
                background.setStroke(dp(1), blue);
                setTextColor(blue);
                break;
        }
        setBackground(background);
    }

    private int dp(int value) {
        // Converts dp to the nearest whole pixel. For example, 12dp at density 2.0 gives 24 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
