/*
 * Resolves colors from theme attributes and blends colors with alpha. The resolveOrThrow helpers
 * fail when the attribute is missing, while the resolveAttr methods fall back to a default color.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeColors {
    public static int resolveThemeColor(View view, int themeAttr) {
        return MaterialAttributes.resolveOrThrow(view, themeAttr);
    }

    public static int resolveColorRes(Context context, int colorRes, String string) {
        return MaterialAttributes.resolveOrThrow(context, colorRes, string);
    }

    public static int resolveAttrOrDefault(View view, int themeAttr, int defaultColor) {
        return resolveAttrValue(view.getContext(), themeAttr, defaultColor);
    }

    public static int resolveAttrValue(Context context, int themeAttr, int defaultColor) {
        TypedValue tv = MaterialAttributes.resolve(context, themeAttr);
        if(tv != null) {
            // tv.data holds the resolved value; for a color attribute that is the packed ARGB
            // color.
            return tv.data;
        }
        return defaultColor;
    }

    public static int withScaledAlpha(int background, int foreground, float alphaToUse) {
        int foregroundAlpha = Color.alpha(foreground);
        // Scales the foreground's existing alpha: alpha 200 with 0.5 becomes 100, and that color
        // is then composited over the background.
        int proposedAlpha = Math.round(foregroundAlpha * alphaToUse);
        return overlayColor(background, ColorUtils.setAlphaComponent(foreground, proposedAlpha));
    }

    public static int overlayColor(int destination, int source) {
        // ColorUtils takes the top color first, so source is drawn over destination.
        return ColorUtils.compositeColors(source, destination);
    }
}
