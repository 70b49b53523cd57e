/*
 * Starts the upgrade check once the main screen is ready.
 */
package y;

import android.app.Activity;

import com.pelvivio.aps.runner.utils.UpgradeHelper;

/**
 * Work started once the main screen is up. It asks the upgrade reminder service whether a newer
 * version is out; the answer sets the application's message-updated flag, and the main screen shows
 * the upgrade prompt on its next resume.
 */
public class ActivityInitializer {

    private ActivityInitializer() {
    }

    public static void init(Activity activity) {
        // A missing or finishing activity skips the check, so a closing screen starts none.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        UpgradeHelper.checkForUpgrade();
    }
}
