/*
 * Shows the remind-community layout as an education popup and provides a single-item queue for it,
 * plus a boolean flag kept under one key in the default shared preferences. The dialog's own
 * buttons only dismiss it; the flag changes only through setCommunityReminded, and
 * isCommunityReminded reads it back.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.education.EducationItem;
import com.pelvivio.aps.runner.ui.view.education.EducationPopup;
import com.pelvivio.aps.runner.ui.view.education.EducationQueue;

import java.util.ArrayList;
import java.util.List;

import app.overlay.Placement;
import app.overlay.RulesPlacement;

public class RemindCommunityDialog extends EducationPopup<Void> {
    public RemindCommunityDialog(Activity activity, int requestCode, Placement placement) {
        super(activity, requestCode, R.layout.dialog_remind_community, R.id.btn_close, placement, null);
    }

    public static boolean isCommunityReminded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false when the key was never written.
        return prefs.getBoolean("PREFERENCE_REMIND_COMMUNITY", false);
    }

    public static EducationQueue createQueue() {
        List<EducationItem> items = new ArrayList<>(1);
        items.add(new RemindCommunityDialogItem());
        return new EducationQueue(items);
    }

    @Override
    public void onContentReady(View contentView) {
        // Dismissing here does not touch the reminded flag.
        contentView.findViewById(R.id.got_it).setOnClickListener(v -> dismiss());
    }

    public static void setCommunityReminded(Context context, boolean reminded) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFERENCE_REMIND_COMMUNITY", reminded);
        // apply makes the new value visible to isCommunityReminded at once, while the disk write
        // happens in the background.
        editor.apply();
    }

    public static class RemindCommunityDialogItem extends EducationItem {
        public RemindCommunityDialogItem() {
            key = "RemindCommunityDialog";
        }

        @Override
        public EducationPopup createPopup(Activity activity) {
            // Each call builds a new dialog positioned by a RulesPlacement with no builder
            // settings.
            return new RemindCommunityDialog(
                    activity,
                    requestCode,
                    new RulesPlacement.RulesBuilder().build());
        }
    }
}
