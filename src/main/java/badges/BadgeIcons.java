/*
 * Maps a key to a drawable resource id by looking the name up at run time.
 */
package badges;

import android.content.Context;
import android.text.TextUtils;

/**
 * Finds the drawable of a badge icon. The icons are drawables named after the badges: the icon
 * key of badges.json, which is the badge id with '_' for '-' (badge-distance-3-miles is drawn by
 * badge_distance_3_miles).
 */
public class BadgeIcons {

    private BadgeIcons() {
    }

    /**
     * @param iconKey the badge's icon key, or its id
     * @return the drawable's resource id, or 0 when the app has no such icon
     */
    public static int getIconResId(Context context, String iconKey) {
        if (TextUtils.isEmpty(iconKey)) {
            return 0;
        }
        String name = iconKey.replace('-', '_');
        // getIdentifier returns 0 when no drawable has that name, which covers keys with no icon.
        // Resource names cannot hold '-', so the dashes are replaced first.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
