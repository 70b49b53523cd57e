/*
 * Image view showing one of two answers to a follow request: showAction stores the action, centres
 * the icon without cropping, picks the accept icon or, for CANCEL, the discard icon, and uses the
 * enum name as the accessibility description.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvivio.aps.c25k.R;

/**
 * Small round action of a connection row that answers a follow request: accept or cancel. The
 * row fixes the action once with {@link #showAction(ActionType)} and handles the click.
 */
public class ConnActionsWidget extends ImageView {

    /**
     * The action shown.
     */
    public enum ActionType {
        ACCEPT,
        CANCEL
    }

    private ActionType actionType;

    public ConnActionsWidget(Context context) {
        super(context);
    }

    public ConnActionsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConnActionsWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the icon of the given action.
     */
    public void showAction(ActionType actionType) {
        this.actionType = actionType;
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageResource(actionType == ActionType.ACCEPT
                ? R.drawable.ic_navigation_accept : R.drawable.ic_content_discard);
        // The description is the raw constant name, ACCEPT or CANCEL, not a translated string.
        setContentDescription(actionType.name());
    }
}
