/*
 * Sync listener that maps the boolean result onto one of two bus posts. It keeps no state, so one
 * instance can serve any number of syncs.
 */
package badges;

import com.pelvivio.aps.runner.eventbus.StateChangedEvent;
import com.pelvivio.runner.dataset.badge.BadgeManager;

/**
 * Reports the end of the badge sync started at app start on the event bus, as Initializer does
 * for later syncs: STATE_TWO when it succeeded, STATE_ONE when it did not, so an open badge screen
 * reloads its badges.
 */
public class BadgeSyncCallback implements BadgeManager.SyncListener {

    @Override
    public void onSyncResult(boolean success) {
        if (success) {
            StateChangedEvent.postTwo();
        } else {
            StateChangedEvent.postOne();
        }
    }
}
