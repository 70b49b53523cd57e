/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. The data payload of each push is
 * copied into a Bundle, and when it is not empty it is shown as one notification that opens the
 * splash screen. Comment, high-five and friend pushes are shown only when the session has a
 * current user. Unless the body is a share invitation, those pushes are also recorded locally and
 * announced on the event bus. A refreshed token is registered with the server and then stored on
 * the device.
 */
package com.pelvivio.aps.runner.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.content.RegistrationStore;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.eventbus.HighFiveCommentNotificationEvent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.ui.view.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.runner.db.LocalDataCleaner;

import java.util.Map;
import java.util.Set;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = MessagingService.class.getSimpleName();

    /**
     * Package-visible so other classes in this package can post on the same channel that
     * createNotificationChannel creates.
     */
    static final String NOTIFICATION_CHANNEL_ID = "messages";

    /**
     * Names must match the push's "type" value exactly, because valueOfName uses the
     * case-sensitive valueOf.
     */
    private enum NotificationType {
        UNKNOWN,
        COMMENT,
        HIGH_FIVE,
        FRIEND,
        NOTIFICATION_NEVER_USE,
        NOTIFICATION_INACTIVE_3,
        NOTIFICATION_INACTIVE_7,
        NOTIFICATION_INACTIVE_14;

        /**
         * Only these three types need a logged-in user; UNKNOWN and the inactivity reminders are
         * shown to anyone.
         */
        boolean needVerifyUser() {
            switch (this) {
                case COMMENT:
                case HIGH_FIVE:
                case FRIEND:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Never throws: null or "" gives UNKNOWN, and so does "comment" in lower case, because
         * valueOf throws and the exception is ignored.
         */
        static NotificationType valueOfName(String notificationType) {

            NotificationType result = UNKNOWN;

            if (!TextUtils.isEmpty(notificationType))
                try {
                    result = NotificationType.valueOf(notificationType);
                } catch (Exception ignored) {

                }

            return result;
        }

    }

    /**
     * Creates the channel that push notifications are posted on; from Android 8 on, a
     * notification without a created channel is not shown.
     */
    static void createNotificationChannel(Context context, NotificationManager notificationManager) {
        // The channel is created on every notification; creating a channel whose id already exists
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification(String message) {

        // Without a notification manager the message is silently dropped.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        createNotificationChannel(this, notificationManager);

        // The extra tells SplashActivity it was opened from a notification, and SINGLE_TOP reuses
        // that activity if it is already on top.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("EXTRA_FROM_NOTIFICATION", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 makes every notification reuse the same PendingIntent; it is immutable, as
        // Android 12 and later require one of the mutability flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // BigTextStyle lets a long body expand, while the content text is the collapsed
        // single-line version.
        NotificationCompat.Builder mBuilderIcon = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        mBuilderIcon.setSmallIcon(R.drawable.ic_notification);
        mBuilderIcon.setContentTitle(getString(R.string.app_name));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        mBuilderIcon.setStyle(bigTextStyle);
        mBuilderIcon.setContentText(message);
        mBuilderIcon.setAutoCancel(true);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // A sound is set only when the device has a default notification ringtone.
        if (defaultSoundUri != null) {
            mBuilderIcon.setSound(defaultSoundUri);
        }

        // The fixed id 1 in notify below means each new push replaces the previous notification
        // instead of stacking.
        mBuilderIcon.setContentIntent(pendingIntent);

        //show notification
        notificationManager.notify(1, mBuilderIcon.build());

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A null message is ignored.
        if (remoteMessage == null)
            return;

        String from = remoteMessage.getFrom();

        Bundle data = new Bundle();
        // Check if message contains a data payload.
        Map mapData = remoteMessage.getData();
        // Every data entry is copied as a string; a push with no data leaves the Bundle empty, so
        // handleIncomingMessage shows nothing.
        if (mapData != null && mapData.size() > 0) {
            Set<Map.Entry<String, String>> entrySet = mapData.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                data.putString(entry.getKey(), entry.getValue());
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String bodyMessage = "Message EventNotification Body: " + remoteMessage.getNotification().getBody();
        }

        // Only the data payload reaches the handler; the notification payload's body is not passed
        // on.
        handleIncomingMessage(from, data);


    }

    /**
     * Called when the registration token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        // Runs whenever Firebase issues a new token, including on first install.
        sendRegistrationToServer(token);

    }

    /**
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The token is sent to the server first and then saved on the device.
        RegistrationStore.registerNotifications(token);

        RegistrationStore.saveRegistrationId(getApplicationContext(), token);
    }

    private void handleIncomingMessage(String from, Bundle data) {

        if (!data.isEmpty()) {
            String message = data.getString("body");

            // A missing body becomes "", so the contains check cannot fail on null, and the
            // notification is shown with empty text.
            if (message == null)
                message = "";
            String notificationType = data.getString("type");

            // For example, type "COMMENT" with no current user shows nothing, while
            // "NOTIFICATION_INACTIVE_7" is shown whether or not anyone is logged in.
            if (NotificationType.valueOfName(notificationType).needVerifyUser()) {
                CurrentUser currentUser = UserSession.load().getCurrentUser();

                if (currentUser != null) {
                    // Bodies containing "wants to share" are still shown but are neither recorded
                    // nor posted.
                    if (!message.contains("wants to share")) {
                        LocalDataCleaner.addHighFiveCommentNotification(currentUser.getUserIdString());
                        HighFiveCommentNotificationEvent.postOwnerId(currentUser.getUserIdString());
                    }
                    showNotification(message);
                }
            } else {
                showNotification(message);
            }

            // The whole payload is logged after handling, including pushes that were not shown.
            Log.i(TAG, "Received: " + data.toString());
        }


    }


}
