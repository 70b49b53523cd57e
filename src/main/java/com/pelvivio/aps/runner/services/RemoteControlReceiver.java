/*
 * Turns media-button broadcasts into numeric player commands for RunnerBackgroundService, and
 * sends none while RunnerBackgroundService.isRunning() reports false. Two statics carry state
 * between broadcasts: the newest accepted event time, used to drop stale events, and the key code
 * of the last recorded press, which a release must match before it acts. Releases of play/pause or
 * headset hook send 10, previous sends 3 and next sends 4. Reaching the tenth repeat of a held
 * headset hook also sends 4.
 */
package com.pelvivio.aps.runner.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import junit.framework.Assert;

public class RemoteControlReceiver extends BroadcastReceiver {
    private static final String TAG = "RemoteControlReceiver";

    private void sendPlayerCommand(final Context context, final int command) {
        if (!RunnerBackgroundService.isRunning()) {
            // If player is not running, don't send any commands.
            Log.v(TAG, "ignoring sendPlayerCommandToService cmd=" + command);
            return;
        }

        Log.v(TAG, "sendPlayerCommandToService cmd=" + command);
        final Intent cmdIntent = new Intent(context, RunnerBackgroundService.class);
        cmdIntent.putExtra("EXTRA_PLAYER_COMMAND", command);
        // startService returns null when no matching service is found, and the assertion then
        // throws rather than dropping the command without notice.
        Assert.assertNotNull("Cannot run background service", context.startService(cmdIntent));
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.v(TAG, "Received intent=" + intent.toString());

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                Log.v(TAG,
                        "KeyEvent @" + event.getEventTime() + " down=" + event.getDownTime() + " event=" + event.toString());
                // Only handle the newest remote command, if the new command results in state change,
                // the receivers of that state change will see the changes.
                if (event.getEventTime() <= lastEventTime) {
                    Log.v(TAG, "Skipping outdated media button event");
                    return;
                }
                // Set only after the staleness check: with a mark of 5000, an event timed 5000 is
                // dropped, while one at 5001 is handled and becomes the new mark.
                lastEventTime = event.getEventTime();

                // Remote control buttons send a down, repeated, and an up event on release.
                // Only handle the down and up events.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // A hold past ten repeats clears the recorded key, so its later release sends
                    // nothing.
                    if (event.getRepeatCount() > 10) {
                        // Max repeat count has been set
                        lastKeyCode = 0;
                    } else {
                        lastKeyCode = event.getKeyCode();
                        // Headset hook held: repeat 10 sends 4 and keeps the key recorded, then
                        // repeat 11 clears it, so a long hold ends with 4 instead of 10.
                        if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()
                                && event.getRepeatCount() == 10) {
                            sendPlayerCommand(context, 4);
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP && lastKeyCode == event.getKeyCode()) {
                    // Cleared before dispatch, so only the first matching release after a press
                    // acts.
                    lastKeyCode = 0;

                    if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE != event.getKeyCode()
                            && KeyEvent.KEYCODE_HEADSETHOOK != event.getKeyCode()) {

                        if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
                            sendPlayerCommand(context, 3);
                        } else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
                            sendPlayerCommand(context, 4);
                        }
                    } else {
                        sendPlayerCommand(context, 10);
                    }
                }
            }
        }
    }

    /**
     * Static, so the values outlive a single receiver object and are shared by all of them.
     */
    private static int lastKeyCode = 0;
    private static long lastEventTime = 0;
}
