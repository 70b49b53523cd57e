/*
 * Shows the remind-account layout as an education popup and supplies a single-item queue for it;
 * the item builds the dialog with its own request code and a default RulesPlacement.
 */
package app.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.education.EducationItem;
import com.pelvivio.aps.runner.ui.view.education.EducationPopup;
import com.pelvivio.aps.runner.ui.view.education.EducationQueue;

import java.util.ArrayList;
import java.util.List;

import app.overlay.Placement;
import app.overlay.RulesPlacement;

public class RemindAccountDialog extends EducationPopup<Void> {
    public RemindAccountDialog(Activity activity, int requestCode, Placement placement) {
        super(activity, requestCode, R.layout.dialog_remind_account, R.id.btn_close, placement, null);
    }

    public static EducationQueue createQueue() {
        List<EducationItem> items = new ArrayList<>(1);
        items.add(new RemindAccountDialogItem());
        return new EducationQueue(items);
    }

    @Override
    public void onContentReady(View contentView) {
        // Tapping got_it only dismisses; the close button id goes to the superclass instead.
        contentView.findViewById(R.id.got_it).setOnClickListener(v -> dismiss());
    }

    public static class RemindAccountDialogItem extends EducationItem {
        public RemindAccountDialogItem() {
            // The key is a fixed literal set independently of the class name, so renaming the
            // class leaves it unchanged.
            key = "RemindAccountDialog";
        }

        @Override
        public EducationPopup createPopup(Activity activity) {
            return new RemindAccountDialog(
                    activity,
                    requestCode,
                    new RulesPlacement.RulesBuilder().build());
        }
    }
}
