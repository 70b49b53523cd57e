/*
 * Static factory for the workout service's notification: each call builds a new Notification on
 * the channel "workout", creating that channel first on Android O and later if it is missing. The
 * content intent reopens WorkoutActivity, and the progress bar appears only for a positive step
 * length. The one-argument form is the startup placeholder and calls the full form with no
 * progress.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.workout.WorkoutActivity;

/**
 * Builds the foreground notification of the workout run service. Tapping it brings the workout
 * screen back with "START_FROM_NOTIFICATIN" set.
 */
public class WorkoutNotification {

    private static final String CHANNEL_ID = "workout";

    private WorkoutNotification() {
    }

    /**
     * The placeholder shown while the service starts up, before a workout sends its first step.
     */
    public static Notification build(Context context) {
        // Zero maximum means the placeholder has no progress bar.
        return build(context.getString(R.string.workout_get_ready), 0, 0, false, context);
    }

    /**
     * @param contentText     the current step or cue text
     * @param contentMax      the length of the current step; 0 shows no progress bar
     * @param contentProgress how far the current step has gone
     * @param freeRun         free runs show an indeterminate progress bar
     */
    public static Notification build(String contentText, int contentMax, int contentProgress, boolean freeRun, Context context) {
        Intent intent = new Intent(context, WorkoutActivity.class);
        intent.putExtra("START_FROM_NOTIFICATIN", true);
        // CLEAR_TOP with SINGLE_TOP brings the existing workout screen forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT with request code 0 replaces the previous pending intent on every
        // build; FLAG_IMMUTABLE is added from Android M, where it exists.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flags);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once, when the manager is available and has none with this
            // id.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getText(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            }
        }

        // Ongoing keeps the notification from being swiped away while the service runs; the title
        // is always the app name.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Example: contentMax 60 with contentProgress 15 shows a quarter-filled bar; a free run
        // with a positive maximum shows an indeterminate bar instead.
        if (contentMax > 0) {
            builder.setProgress(contentMax, contentProgress, freeRun);
        }
        return builder.build();
    }
}
