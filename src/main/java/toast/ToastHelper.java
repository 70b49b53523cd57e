/*
 * Shows toasts that disappear after a number of milliseconds the caller chooses. Both builders
 * pick a system length with lengthFor, then showFor shows the toast and schedules its cancel on
 * the main thread once the time is up. getAccentColor is a separate helper that resolves the
 * current trainer's highlight colour.
 */
package toast;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

/**
 * Shows toasts for a given number of milliseconds: the toast is cancelled once that time has
 * passed, so durations shorter than the system's short toast are honoured.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    /**
     * Shows a text toast for durationMillis.
     */
    public static Toast showToast(Context context, String text, int durationMillis) {
        Toast toast = Toast.makeText(context, text, lengthFor(durationMillis));
        showFor(toast, durationMillis);
        return toast;
    }

    /**
     * Shows a centred toast with the image above the text, for durationMillis.
     */
    public static Toast showImageToast(Context context, String text, Bitmap image, int durationMillis) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(image);
        layout.addView(imageView);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        layout.addView(textView);

        Toast toast = new Toast(context);
        toast.setView(layout);
        // Centres the toast with no offset, unlike the default position of a plain text toast.
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The system length only caps how long the toast can stay; the delayed cancel in showFor
        // ends it at the requested time. For example, 1500 ms gives LENGTH_SHORT, cancelled after
        // 1.5 s.
        toast.setDuration(lengthFor(durationMillis));
        showFor(toast, durationMillis);
        return toast;
    }

    /**
     * The accent colour of the trainer currently selected (its theme's highlight colour), which
     * screens use to mark parts of a title or message.
     */
    public static int getAccentColor(Context context) {
        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        // The theme's highlight colour is a resource id, resolved here through the given context.
        return ContextCompat.getColor(context, trainer.getTheme().getHighlightColor());
    }

    /**
     * The test is strictly greater, so 2000 ms stays LENGTH_SHORT. 2001 ms gets LENGTH_LONG, which
     * showFor then cuts off at 2.001 s.
     */
    private static int lengthFor(int durationMillis) {
        // The system's short toast lasts about two seconds; anything longer needs the long one.
        return durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }

    private static void showFor(final Toast toast, int durationMillis) {
        toast.show();
        // A handler on the main looper runs the cancel on the UI thread, whichever thread called
        // show. The handler keeps the toast referenced until the cancel runs.
        new Handler(Looper.getMainLooper()).postDelayed(toast::cancel, durationMillis);
    }
}
