/*
 * Offers a popup promoting a separate 10K app. The install button logs an analytics event, opens
 * an app detail page for that app's fixed package name and dismisses, while no_thanks only
 * dismisses. createQueue wraps a single item that builds the dialog with a default RulesPlacement.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

public class TenKChallengeDialog extends EducationPopup<Void> {
    public TenKChallengeDialog(
            Activity activity,
            int activityRequestCode,
            Placement placement)
    {
        super(
                activity,
                activityRequestCode,
                R.layout.dialog_10k_challenge,
                R.id.btn_close,
                placement,
                null);
    }

    public static EducationQueue createQueue() {
        List<EducationItem> items = new ArrayList<>(1);
        items.add(new TenKChallengeDialogItem());
        return new EducationQueue(items);
    }

    @Override
    public void onContentReady(View root) {
        root.findViewById(R.id.no_thanks).setOnClickListener(v -> dismiss());

        root.findViewById(R.id.install_10k).setOnClickListener(v -> {
            FlurryAgent.logEvent("INTERSTITIAL_10K_APP", true);
            // Unlike the rate-us dialog, the package name here is a literal, so the page shown
            // does not depend on which app is running.
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(root.getContext().getString(R.string.active_app_detail_page) + "com.pelvivio.aps.tenk"));
            root.getContext().startActivity(intent);
            // Dismissal comes after startActivity, so the popup closes once the page has been
            // requested.
            dismiss();
        });
    }

    public static class TenKChallengeDialogItem extends EducationItem {
        public TenKChallengeDialogItem() {
            // The key string differs from the class name and is set independently of it, so
            // renaming the class leaves the key unchanged.
            key = "Get10KDialog";
        }

        @Override
        public EducationPopup createPopup(Activity activity) {
            return new TenKChallengeDialog(activity, requestCode, new RulesPlacement.RulesBuilder().build());
        }
    }
}
