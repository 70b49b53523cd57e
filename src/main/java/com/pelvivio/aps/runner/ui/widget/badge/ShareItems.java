/*
 * Builds a horizontal row of two equal-width text items and hands a click on either one to a
 * single ShareListener. Both items start hidden; show() makes them visible, and a click first
 * hides them again and only then calls the matching listener method, so the row is already folded
 * when the listener runs. The listener is read at click time, so it may be set or replaced after
 * construction, and with a null listener a click just folds the row.
 */
package com.pelvivio.aps.runner.ui.widget.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

/**
 * Row of the places a congratulation can be shared to (Facebook, the community). The row stays
 * folded until show() is called; picking a place folds it again and tells the listener.
 */
public class ShareItems extends LinearLayout {

    /**
     * Told which place the user picked.
     */
    public interface ShareListener {
        void onFacebookShare();

        void onCommunityShare();
    }

    /**
     * Null until setShareListener is called; the click handlers check it on every click.
     */
    private ShareListener shareListener;
    private TextView facebookItem;
    private TextView communityItem;

    public ShareItems(Context context) {
        super(context);
        init(context);
    }

    public ShareItems(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        facebookItem = createItem(context, R.string.share_items_facebook);
        facebookItem.setOnClickListener(v -> {
            hide();
            if (shareListener != null) {
                shareListener.onFacebookShare();
            }
        });
        communityItem = createItem(context, R.string.tab_community);
        communityItem.setOnClickListener(v -> {
            hide();
            if (shareListener != null) {
                shareListener.onCommunityShare();
            }
        });
        // Starts folded, so nothing shows until show() is called.
        hide();
    }

    private TextView createItem(Context context, int textRes) {
        TextView item = new TextView(context);
        item.setText(textRes);
        item.setGravity(Gravity.CENTER);
        // Converts 12 dp to pixels for all four sides; at a density of 2.0 this gives 24 px.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        item.setPadding(padding, padding, padding, padding);
        // Width 0 with weight 1 gives each item an equal share of the row, whatever the length of
        // its text.
        addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return item;
    }

    public void setShareListener(ShareListener listener) {
        this.shareListener = listener;
    }

    /**
     * Unfolds the row of share places.
     */
    public void show() {
        facebookItem.setVisibility(View.VISIBLE);
        communityItem.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden items take no space in the row.
     */
    private void hide() {
        facebookItem.setVisibility(View.GONE);
        communityItem.setVisibility(View.GONE);
    }
}
