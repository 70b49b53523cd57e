/*
 * Target a shadow is applied to: takes a drawable and padding, reports enabled.
 */
package shadow;

import android.graphics.drawable.Drawable;

public interface ShadowHost {

    void setDrawable(Drawable drawable);

    void setPadding(int left, int top, int right, int bottom);

    boolean isEnabled();
}
