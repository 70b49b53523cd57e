/*
 * Exercises MessagingService and the older GCM broadcast path under Robolectric. A RemoteMessage's
 * "type" and "body" data decide whether a notification goes through the system NotificationManager
 * and whether a social message is counted for the signed-in user. A new push token must reach the
 * test server with the device and account ids. Robolectrics helpers sign a user in, with or
 * without the server, and poll for results that arrive off the calling thread. The test that
 * starts the server stops it in finally, so a failed assertion does not leave it running.
 */
package com.pelvivio.aps.runner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvivio.aps.runner.ui.view.SplashActivity;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.content.RegistrationStore;
import app.runner.db.LocalDataCleaner;
import standin.Accounts;
import standin.StandInServer;

/**
 * A push message becomes a notification that opens the launcher; social messages wait for a
 * signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void aMessageBecomesANotificationThatOpensTheLauncher() {
        // The service is created through Robolectric and its callbacks are called directly; no
        // Firebase delivery takes part.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // a comment on a run is social: nobody is signed in, so nothing shows
        service.onMessageReceived(new RemoteMessage.Builder("runner").addData("type", "COMMENT")
                .addData("body", "Ann commented on your run").build());
        // With nobody signed in, the social message posts nothing.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // This message type is posted even though nobody is signed in.
        service.onMessageReceived(new RemoteMessage.Builder("runner").addData("type", "NOTIFICATION_INACTIVE_3")
                .addData("body", "Time for your next run").build());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Time for your next run", shadowOf(notification).getContentText().toString());
        // from Android 8 on, a notification without a created channel is not shown
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // getSavedIntent gives the Intent wrapped by the PendingIntent, that is, what a tap on the
        // notification would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("EXTRA_FROM_NOTIFICATION", false));
    }

    @Test
    public void aSocialMessageCountsOnceInTheCommunityBubble() throws Exception {
        // Signs in user 1234 without a server; counts are kept per user id string, so the check
        // below uses "1234".
        Robolectrics.signIn(1234, null, null, "token");
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("runner").addData("type", "HIGH_FIVE")
                .addData("body", "Ann gave you a high five").build());

        // One HIGH_FIVE message gives exactly one unread entry.
        assertEquals(1, LocalDataCleaner.countUnreadHighFiveNotifications("1234"));
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() throws Exception {
        // The server starts before sign-in, since signIn(server, account) signs in against it.
        StandInServer server = Robolectrics.startServer();
        try {
            Accounts.Account account = server.accounts().create("runner@example.com", "secret");
            Robolectrics.signIn(server, account);
            MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

            // The registration reaches the server off the calling thread, so the result is polled
            // for below.
            service.onNewToken("push-token-1");

            // await calls the lambda until it returns something other than null; an empty
            // registration list returns null and keeps it waiting.
            List<Map<String, String>> registrations = Robolectrics.await(
                    () -> server.app().registrations().isEmpty() ? null : server.app().registrations());
            assertEquals(1, registrations.size());
            assertEquals("push-token-1", registrations.get(0).get("registrationId"));
            assertEquals(RunnerAndroidApplication.getEnvironmentManager().getDeviceId(), registrations.get(0).get("deviceId"));
            // The account id is sent as a string, so the expected value is converted to match.
            assertEquals(String.valueOf(account.id), registrations.get(0).get("accountId"));
            // kept, so that the next sign-in registers it again
            assertEquals("push-token-1", RegistrationStore.getRegistrationId(RuntimeEnvironment.getApplication()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anOlderGcmPushGoesThroughItsReceiverToANotification() throws Exception {
        Robolectrics.signIn(1234, null, null, "token");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // An ordered broadcast with the GCM receive action and the package as category; its extras
        // carry the same type and body as the data of a RemoteMessage.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message_type", "gcm").putExtra("type", "COMMENT").putExtra("body", "Ann commented on your run"), null);
        // Idling the main looper delivers the broadcast, and the receiver answers by starting
        // GcmIntentService.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent handed = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the handed intent is given to a
        // service built here.
        Robolectric.buildService(GcmIntentService.class, handed).create().startCommand(0, 1);

        // The notification is posted off the main thread, so it is polled for.
        Notification shown = Robolectrics.await(() -> shadowOf(manager).getAllNotifications().isEmpty()
                ? null : shadowOf(manager).getAllNotifications().get(0));
        assertEquals("Ann commented on your run", shadowOf(shown).getContentText().toString());
        // The single comment counts once for user "1234".
        assertEquals(1, ag.BubbleCounter.getCount("1234"));
    }
}
