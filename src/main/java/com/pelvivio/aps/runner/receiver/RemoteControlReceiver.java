/*
 * Turns headset and media-button broadcasts into numeric player commands for the background
 * service. Static fields shared by all receiver instances hold the last key pressed down and the
 * newest event time handled. A key-up acts only when it matches the preceding key-down, and
 * holding the headset button fires a separate command once.
 */
package com.pelvivio.aps.runner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.pelvivio.aps.runner.service.RunnerBackgroundService;

import util.ServiceLauncher;

public class RemoteControlReceiver extends BroadcastReceiver {

    private static int lastKeyCode = 0;
    private static long lastEventTime = 0;

    private void sendPlayerCommand(Context context, int command) {
        // Commands are dropped while no service instance is active, so a button press never starts
        // the service on its own.
        if (!RunnerBackgroundService.hasActiveInstances()) {
            return;
        }
        Intent intent = new Intent(context, RunnerBackgroundService.class);
        intent.putExtra("EXTRA_PLAYER_COMMAND", command);
        ServiceLauncher.startService(intent, context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null)
                return;

            // skip events that are not newer than the last handled one
            if (event.getEventTime() <= lastEventTime)
                return;
            else
                lastEventTime = event.getEventTime();

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Holding the headset button gives repeat counts 1, 2, …: at exactly 10 command 4
                // is sent, and from 11 on lastKeyCode is cleared, so the final key-up sends
                // nothing more.
                if (event.getRepeatCount() > 10) {
                    lastKeyCode = 0; // no more short-press action
                } else {
                    lastKeyCode = event.getKeyCode();
                    // long-press of the headset button
                    if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode() && event.getRepeatCount() == 10) {
                        sendPlayerCommand(context, 4);
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // A key-up for a key other than the last one pressed down, or after a long press
                // cleared it, is ignored.
                if (lastKeyCode != event.getKeyCode())
                    return;
                // Clearing here means a second key-up without a new key-down is ignored.
                lastKeyCode = 0;
                // Play/pause and a short headset tap send 10, previous sends 3, and next sends 4,
                // the same code as a headset long press.
                if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() || KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) {
                    sendPlayerCommand(context, 10);
                } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
                    sendPlayerCommand(context, 3);
                } else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
                    sendPlayerCommand(context, 4);
                }
            }
        }
    }
}
