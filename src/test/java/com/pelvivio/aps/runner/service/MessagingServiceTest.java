package com.pelvivio.aps.runner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvivio.aps.runner.ui.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message becomes a notification that opens the launcher; social messages wait for a
 * signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void aMessageBecomesANotificationThatOpensTheLauncher() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // a comment on a run is social: nobody is signed in, so nothing shows
        service.onMessageReceived(new RemoteMessage.Builder("runner").addData("type", "COMMENT")
                .addData("body", "Ann commented on your run").build());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        service.onMessageReceived(new RemoteMessage.Builder("runner").addData("type", "NOTIFICATION_INACTIVE_3")
                .addData("body", "Time for your next run").build());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Time for your next run", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("EXTRA_FROM_NOTIFICATION", false));
    }
}
