/*
 * Shows a rate-us popup. Its positive button records a rated flag in the default shared
 * preferences, logs an analytics event, opens an app detail page for this app and dismisses; the
 * negative button only dismisses. isRated and setRated read and write that same preference key, so
 * the flag persists across launches independently of any queue built by createQueue.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.education.EducationItem;
import com.pelvivio.aps.runner.ui.view.education.EducationPopup;
import com.pelvivio.aps.runner.ui.view.education.EducationQueue;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import app.overlay.Placement;
import app.overlay.RulesPlacement;

public class RateUsDialog extends EducationPopup<Void> {
    public RateUsDialog(
            Activity activity,
            int activityRequestCode,
            Placement placement)
    {
        super(
                activity,
                activityRequestCode,
                R.layout.dialog_rate_5star,
                R.id.btn_close,
                placement,
                null);
    }

    public static EducationQueue createQueue() {
        List<EducationItem> items = new ArrayList<>(1);
        items.add(new RateUsDialogItem());
        return new EducationQueue(items);
    }

    @Override
    public void onContentReady(View root) {
        root.findViewById(R.id.no_thanks).setOnClickListener(v -> dismiss());

        // The flag is written before the page is opened, so isRated returns true as soon as the
        // button is tapped, whatever happens on the page.
        root.findViewById(R.id.rate_now).setOnClickListener(v -> {
            setRated(root.getContext(), true);
            FlurryAgent.logEvent("INTERSTITIAL_RATE_US", true);
            // The URI is the active_app_detail_page string resource with this app's own package
            // name appended.
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(root.getContext().getString(R.string.active_app_detail_page) + root.getContext().getPackageName()));
            root.getContext().startActivity(intent);
            dismiss();
        });
    }

    public static boolean isRated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key reads as false, so a fresh install counts as not rated.
        return prefs.getBoolean("PREFERENCE_RATE_US", false);
    }

    public static void setRated(Context context, boolean rated) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFERENCE_RATE_US", rated);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate isRated call already sees the new value.
        editor.apply();
    }

    public static class RateUsDialogItem extends EducationItem {
        public RateUsDialogItem() {
            key = "RateUsDialog";
        }

        @Override
        public EducationPopup createPopup(Activity activity) {
            return new RateUsDialog(activity, requestCode, new RulesPlacement.RulesBuilder().build());
        }
    }
}
