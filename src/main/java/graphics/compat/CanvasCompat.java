/*
 * Saves an alpha layer on a Canvas and returns the save count to pass to restoreToCount. API
 * levels strictly above Lollipop use the overload without flags, and Lollipop itself and below
 * pass ALL_SAVE_FLAG.
 */
package graphics.compat;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat {

    public static int saveLayerAlphaCompat(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? canvas.saveLayerAlpha(left, top, right, bottom, alpha) : canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
    }

}
