/*
 * Handles pushed messages on the service's worker thread, choosing by the message type that
 * PlayServicesBridge reports. Send errors and deleted-message notices are only logged. A "gcm"
 * message with a current user from CurrentUserHolder refreshes that user's BubbleCounter, posts a
 * NetworkStateEvent and raises a system notification that opens SplashActivity. Empty extras and
 * other types fall through with no work, and every path ends by handing the intent to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.pelvivio.aps.runner.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.bi;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.activities.SplashActivity;
import com.pelvivio.aps.runner.data.CurrentUser;
import com.pelvivio.aps.runner.data.CurrentUserHolder;

import counter.BubbleCounter;
import messaging.PlayServicesBridge;
import events.NetworkStateEvent;

public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";

    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String messageType = PlayServicesBridge.getInstance(this).getMessageType(intent);

        if (!extras.isEmpty()) {
            if ("send_error".equals(messageType)) {
                Log.i(TAG, "Send error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " + extras.toString());
            } else if ("gcm".equals(messageType)) {
                String body = extras.getString("body");
                if (body == null) {
                    // A missing body becomes the empty string, so neither the contains check nor
                    // the notification text below sees null.
                    body = "";
                }
                String userId = extras.getString("facebookId");

                CurrentUser currentUser = CurrentUserHolder.getInstance().getUser();
                // With no current user the message is only logged: there is no counter update and
                // no notification.
                if (currentUser != null) {
                    // A body containing "wants to share" still raises a notification but skips the
                    // counter refresh and the event.
                    if (!body.contains("wants to share")) {
                        BubbleCounter.update(currentUser.getUserIdString());
                        NetworkStateEvent.post(currentUser.getUserIdString());
                    }

                    showNotification(body);
                }

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // This sits outside every branch, so it runs for empty extras and unrecognised message
        // types too.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Posts under the fixed ID 1, so each new message replaces the previous notification rather
     * than adding a second one.
     */
    private void showNotification(final String message) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create an intent to show UI
        Intent launchIntent = new Intent(this, SplashActivity.class);
        launchIntent.putExtra("EXTRA_FROM_NOTIFICATION", true);
        // SINGLE_TOP delivers the intent to a SplashActivity already on top of the task instead of
        // starting another. The PendingIntent below uses request code 0 and no flags, so an
        // existing match is reused with the same true extra.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Create a PendingIntent to be triggered when the notification is selected
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);

        // Initialize the builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .a(R.drawable.ic_notification)
                .a(getString(R.string.app_name))
                .a(new bi().a(message))
                .b(message)
                .b(true);

        // Add the default notification sound if available
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alarmSound != null) {
            builder.a(alarmSound);
        }

        // Set the intent which fires when the user taps the notification
        builder.a(contentIntent);

        // Show the notification (ID allows for later updates)
        notificationManager.notify(1, builder.a());
    }
}
