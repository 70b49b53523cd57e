/*
 * Handles incoming cloud messaging intents on the IntentService worker thread. Send errors and
 * deleted-message notices are only logged. A regular message shows a notification whose text is
 * the "body" extra. For comment, high-five and friend messages, the notification appears only
 * while a user is in the session, and unless the body contains "wants to share", the user's bubble
 * count is incremented and a community-state event is posted. Every intent ends by releasing the
 * wake lock held by the broadcast receiver, including one with empty extras.
 */
package com.pelvivio.aps.runner.service;

import ag.BubbleCounter;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.eventbus.CommunityStateEvent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.receiver.GcmBroadcastReceiver;
import com.pelvivio.aps.runner.ui.view.SplashActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import com.pelvivio.aps.runner.config.UserSession;

public class GcmIntentService extends IntentService {


    /**
     * Reassigned from the system service on each showNotification call.
     */
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String gcmMsgType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(gcmMsgType)) {
                Log.i("GcmIntentService", "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(gcmMsgType)) {
                Log.i("GcmIntentService", "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(gcmMsgType)) {
                // A missing "body" extra becomes an empty string, so the notification and the
                // contains check below never see null.
                final String body = extras.getString("body") == null ? "" : extras.getString("body");
                // A missing or unrecognised type becomes UNKNOWN, which needs no user check, so
                // its notification is shown unconditionally.
                NotificationType type = NotificationType.valueOfName(extras.getString("type"));
                if (type.needVerifyUser()) {
                    String localFacebookId = extras.getString("facebookId");
                    CurrentUser currentUser = UserSession.load().getCurrentUser();
                    // With no current user, a user-bound message is dropped: no notification and
                    // no bubble change.
                    if (currentUser != null) {
                        // Messages whose body contains "wants to share" still notify but do not
                        // raise the community badge.
                        if (!body.contains("wants to share")) {
                            BubbleCounter.increment(currentUser.getUserIdString());
                            CommunityStateEvent.post(currentUser.getUserIdString());
                        }
                        showNotification(body);
                    }
                } else {
                    showNotification(body);
                }

                Log.i("GcmIntentService", "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String msg) {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification opens the splash activity with "EXTRA_FROM_NOTIFICATION" set.
        // SINGLE_TOP reuses the splash screen if it is already on top.
        Intent intent2 = new Intent(this, SplashActivity.class);
        intent2.putExtra("EXTRA_FROM_NOTIFICATION", true);
        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_IMMUTABLE);

        // The notification channel is set up before the builder below uses MessagingService's
        // channel id.
        MessagingService.createNotificationChannel(this, notificationManager);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, MessagingService.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true);

        // The default notification sound can be null, for example when none is configured, so
        // sound is set only when present.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (notification != null) {
            mBuilder.setSound(notification);
        }

        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * The message "type" extra is mapped to these constants by name.
     */
    enum NotificationType {
        UNKNOWN,
        COMMENT,
        HIGH_FIVE,
        FRIEND,
        NOTIFICATION_NEVER_USE,
        NOTIFICATION_INACTIVE_3,
        NOTIFICATION_INACTIVE_7,
        NOTIFICATION_INACTIVE_14;

        /**
         * Enum.valueOf throws for names that are not constants, and that is caught here. For
         * example "COMMENT" gives COMMENT, while "LIKE", null or "" all give UNKNOWN.
         */
        static NotificationType valueOfName(String name) {
            NotificationType to = UNKNOWN;
            if (!TextUtils.isEmpty(name)) {
                try {
                    to = NotificationType.valueOf(name);
                } catch (Exception ignore) {
                }
            }
            return to;
        }

        /**
         * Only COMMENT, HIGH_FIVE and FRIEND return true. Every other type, UNKNOWN included, is
         * shown without looking at the session.
         */
        boolean needVerifyUser() {
            boolean need = false;
            switch (this) {
                case COMMENT:
                case HIGH_FIVE:
                case FRIEND:
                    need = true;
                    break;
            }
            return need;
        }
    }

}
