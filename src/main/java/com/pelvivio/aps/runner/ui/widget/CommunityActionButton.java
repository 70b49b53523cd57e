/*
 * Styles a text view as one of the community actions: init gives every button centred single-line
 * text with padding and starts it as NORMAL. setType then picks a fill, a border and a text colour
 * for the chosen action, and a label for the fixed actions. Each call builds a fresh rounded
 * background with a one-dp border, so calling setType again restyles the button in place.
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
 * Action button of the community screens (connection rows, list headers, the user summary). Its
 * {@link Type} sets the look and, for the fixed actions, the label.
 */
public class CommunityActionButton extends TextView {

    /**
     * What the button offers.
     */
    public enum Type {
        /** A plain action whose label the screen sets (e.g. edit profile). */
        NORMAL,
        /** The row is the signed-in user: nothing to offer. */
        SELF,
        /**
         * Drawn outlined in the link colour with blue text, the same look as INVITE and NORMAL.
         */
        FOLLOW,
        /**
         * Drawn filled in green with white text, so an existing follow stands apart from the
         * outlined offer to follow.
         */
        FOLLOWING,
        /** A follow request waits for approval. */
        REQUEST,
        INVITE,
        INVITE_ALL,
        FOLLOW_ALL
    }

    /**
     * Last type applied by setType; every call writes it, starting with NORMAL from init.
     */
    private Type type;

    public CommunityActionButton(Context context) {
        super(context);
        init();
    }

    public CommunityActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommunityActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, so buttons inflated from XML get the same padding and NORMAL
     * look as buttons built in code.
     */
    private void init() {
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // At a density of 2.0 this gives 24 by 12 pixels of padding.
        int horizontal = dp(12);
        int vertical = dp(6);
        setPadding(horizontal, vertical, horizontal, vertical);
        setType(Type.NORMAL);
    }

    /**
     * Applies the look of the given type, and its label for the fixed actions.
     */
    public void setType(Type type) {
        this.type = type;
        // Read from resources on each call: blue draws the outlined actions, green marks an
        // accepted follow and grey a pending request.
        int blue = getResources().getColor(R.color.link_color);
        int green = getResources().getColor(R.color.bgreen);
        int grey = getResources().getColor(R.color.grey);
        switch (type) {
            case SELF:
                // Cleared so no label from an earlier type stays on a row that offers nothing; the
                // transparent border leaves no visible frame either.
                setText("");
                applyColors(Color.TRANSPARENT, Color.TRANSPARENT, blue);
                break;
            case FOLLOW:
                setText(R.string.share_status_follow);
                applyColors(Color.TRANSPARENT, blue, blue);
                break;
            case FOLLOWING:
                setText(R.string.share_status_following);
                applyColors(green, green, Color.WHITE);
                break;
            case REQUEST:
                setText(R.string.share_status_requested);
                applyColors(grey, grey, Color.WHITE);
                break;
            case INVITE:
                setText(R.string.share_status_invite);
                applyColors(Color.TRANSPARENT, blue, blue);
                break;
            case INVITE_ALL:
                setText(R.string.share_status_invite_all);
                applyColors(Color.TRANSPARENT, blue, blue);
                break;
            case FOLLOW_ALL:
                setText(R.string.share_status_follow_all);
                applyColors(Color.TRANSPARENT, blue, blue);
                break;
            // NORMAL never touches the text, so a label the screen set before or after this call
            // stays; only the outlined link look is applied.
            case NORMAL:
            default:
                applyColors(Color.TRANSPARENT, blue, blue);
                break;
        }
    }

    /**
     * Builds a new drawable on every call so no two buttons share one background; the 4 dp radius
     * and 1 dp stroke go through dp.
     */
    private void applyColors(int fill, int border, int text) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(4));
        background.setColor(fill);
        background.setStroke(dp(1), border);
        setBackground(background);
        setTextColor(text);
    }

    /**
     * Converts density-independent pixels to pixels for the current screen and rounds, e.g. 4 dp
     * at density 1.5 gives 6.0 and so 6 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
