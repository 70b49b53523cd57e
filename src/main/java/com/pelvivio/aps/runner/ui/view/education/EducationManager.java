package com.pelvivio.aps.runner.ui.view.education;

import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.community.TabBuddiesActivity;
import com.pelvivio.aps.runner.ui.view.settings.EditWeightActivity;
import com.pelvivio.aps.runner.ui.view.workout.WorkoutSummaryActivity;

import java.util.HashMap;
import java.util.Map;

import app.ui.dialog.KeyFeaturesDialog;
import app.ui.dialog.RateUsDialog;
import app.ui.dialog.RemindAccountDialog;
import app.ui.dialog.RemindCommunityDialog;
import app.ui.dialog.SignUpEventDialog;
import app.ui.dialog.TenKChallengeDialog;

/**
 * Holds one education queue per screen class name and at most one showing popup per host key.
 */
public class EducationManager {

    private static Map<String, EducationPopup> popups = new HashMap<>();
    private static Map<String, EducationQueue> queues = new HashMap<>();

    static {
        // Screens not registered here have no queue, and advance or markCompleted on them throws a
        // NullPointerException.
        queues.put(EditWeightActivity.class.getName(), RemindAccountDialog.createQueue());

        // main activity
        String mainScreen = RunnerAndroidMainActivity.class.getName();
        EducationQueue queue = RemindAccountDialog.createQueue();
        queue.append(RemindCommunityDialog.createQueue());
        queue.append(SignUpEventDialog.buildDialogs());
        queue.append(RateUsDialog.createQueue());
        queue.append(TenKChallengeDialog.createQueue());

        queues.put(mainScreen, queue);
        // the main screen's community tab (its CommunityFragment keys by its host activity) walks
        // the same queue
        queues.put(TabBuddiesActivity.class.getName(), queue);

        queues.put(WorkoutSummaryActivity.class.getName(), KeyFeaturesDialog.createQueue());
    }

    private static void showItem(EducationHost host, int requestCode, EducationItem item) {

        // Only items flagged done are shown; the flag is cleared after showing so each flag shows
        // its popup once.
        if (item.isDone()) {
            EducationPopup popup = item.createPopup(host.getHostActivity());
            popups.put(host.getKey(), popup);
            // On dismissal the entry is removed, then the next item is tried, so a popup that the
            // next item shows keeps its entry.
            popup.setDismissListener(() -> {
                popups.remove(host.getKey());
                advance(host, requestCode);
            });
            popup.fadeIn();
            item.setDone(false);
        } else {
            // Skipping recurses into the next item, so a long run of skipped items costs one stack
            // frame each.
            advance(host, requestCode);
        }

    }

    public static void advance(EducationHost host, int requestCode) {

        String hostKey = host.getKey();

        EducationQueue queue = queues.get(hostKey);

        // An exhausted queue does nothing; the cursor only returns to the start through
        // markCompleted.
        if (queue.hasNext()) {
            // show directly
            EducationItem item = queue.next();
            item.requestCode = requestCode;
            EducationManager.showItem(host, requestCode, item);
        }
    }

    public static boolean isPopupShowing(String hostKey) {
        EducationPopup popup = popups.get(hostKey);
        return popup == null || popup.isHidden() ? false : true;
    }

    public static void markCompleted(String hostKey, String itemKey) {
        queues.get(hostKey).markCompleted(itemKey);
    }

    /**
     * Hiding the popup fires its dismiss listener, which already advances once the fade is over;
     * only with no popup showing does this advance itself.
     */
    public static void dismissAndAdvance(int requestCode, EducationHost host) {
        final String hostKey = host.getKey();
        EducationPopup popup = popups.get(hostKey);
        if (popup != null && !popup.isHidden()) {
            popup.dismiss();
        } else {
            EducationManager.advance(host,requestCode);
        }
    }

}
