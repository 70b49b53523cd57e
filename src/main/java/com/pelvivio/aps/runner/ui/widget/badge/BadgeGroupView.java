/*
 * Builds its children in code from a BadgeGroup: setBadgeGroup clears the view and rebuilds a
 * title, then rows of equal-width cells, and each cell opens its badge with the username held at
 * click time. Because the click reads the field when tapped, setUsername may be called before or
 * after setBadgeGroup.
 */
package com.pelvivio.aps.runner.ui.widget.badge;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.runner.ui.view.badge.ShowBadgeActivity;
import com.pelvivio.runner.dataset.badge.Badge;
import com.pelvivio.runner.dataset.badge.BadgeGroup;

import java.util.List;

import badges.BadgeIcons;

/**
 * One badge group of a badge list: the group's name over its badges, three to a row. Badges not
 * earned yet are shown faded. Tapping a badge opens it, naming the user whose badges these are.
 */
public class BadgeGroupView extends LinearLayout {

    private static final int BADGES_PER_ROW = 3;
    /**
     * Applied to the whole cell of a badge whose count is 0 or less.
     */
    private static final float UNEARNED_ALPHA = 0.3f;

    private BadgeGroup badgeGroup;
    private String username;

    public BadgeGroupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public BadgeGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setBadgeGroup(BadgeGroup badgeGroup) {
        this.badgeGroup = badgeGroup;
        bind();
    }

    /**
     * The user whose badges these are, or null for the current user.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    private void bind() {
        // Rebuilding from scratch means calling setBadgeGroup twice never stacks views; a null
        // group leaves the view empty.
        removeAllViews();
        if (badgeGroup == null) {
            return;
        }
        Context context = getContext();
        // 8 dp in pixels, used for the title and for every cell.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);

        TextView titleView = new TextView(context);
        titleView.setText(badgeGroup.getGroupName());
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        List<Badge> badges = badgeGroup.getBadges();
        if (badges == null) {
            return;
        }
        LinearLayout row = null;
        for (int i = 0; i < badges.size(); i++) {
            // A new row starts at indices 0, 3, 6 and so on; row is never null inside the loop
            // because i = 0 always creates one.
            if (i % BADGES_PER_ROW == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Width 0 with weight 1 splits the row evenly among its children.
            row.addView(createBadgeCell(context, badges.get(i), padding),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // The last row keeps its cells at a third of the width.
        if (row != null) {
            // Example: 5 badges leave 2 in the second row, so one empty filler makes three and
            // each real cell stays a third wide; a full row gets no filler.
            for (int i = row.getChildCount(); i < BADGES_PER_ROW; i++) {
                row.addView(new LinearLayout(context), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        }
    }

    private LinearLayout createBadgeCell(Context context, final Badge badge, int padding) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(padding, padding, padding, padding);

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(BadgeIcons.getIconResId(context, badge.getIcon()));
        // A 64 dp square icon converted to pixels.
        int iconSize = Math.round(64 * getResources().getDisplayMetrics().density);
        cell.addView(iconView, new LayoutParams(iconSize, iconSize));

        TextView nameView = new TextView(context);
        nameView.setText(badge.getName());
        nameView.setGravity(Gravity.CENTER);
        cell.addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A count of 0 or less counts as not earned.
        if (badge.getCount() <= 0) {
            cell.setAlpha(UNEARNED_ALPHA);
        }
        // username is read at click time, so a later setUsername also applies to cells already
        // built.
        cell.setOnClickListener(v -> ShowBadgeActivity.start(getContext(), badge, username));
        return cell;
    }
}
