/*
 * Starts a community popup screen carrying a list of badges; the class itself adds only this
 * launcher.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.content.Context;
import android.content.Intent;

import com.pelvivio.aps.runner.ui.view.community.CommunityPopupBaseActivity;
import com.pelvivio.runner.dataset.badge.Badge;

import java.util.ArrayList;

public class EventBadgePopupActivity extends CommunityPopupBaseActivity {

    public static void start(Context context, ArrayList<Badge> badges) {
        Intent intent = new Intent(context, EventBadgePopupActivity.class);
        // The badges travel as a parcelable array-list extra keyed EXTRA_BADGE_LIST.
        intent.putParcelableArrayListExtra("EXTRA_BADGE_LIST", badges);
        context.startActivity(intent);
    }

}
