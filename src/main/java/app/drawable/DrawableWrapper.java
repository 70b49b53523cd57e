/*
 * Wraps one Drawable and forwards drawing, sizing, padding, state, level, alpha, color filter,
 * tint, hotspot and visibility calls to it, so the wrapper looks and behaves like the inner
 * drawable. The wrapper registers itself as the inner drawable's callback, so invalidate and
 * schedule requests from inside are raised again as the wrapper's own and reach whatever holds the
 * wrapper. Bounds and level reach the inner drawable through the onBoundsChange and onLevelChange
 * hooks that Drawable calls. Most methods use the field without a null check, so a drawable must
 * be set before the wrapper is drawn or queried.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableWrapper extends Drawable implements Drawable.Callback {
    /**
     * Receives every forwarded call; while it is held, its callback points at this wrapper.
     */
    private Drawable wrappedDrawable;

    public DrawableWrapper(Drawable drawable) {
        // Goes through the setter rather than a plain assignment, so the callback link exists from
        // construction.
        this.setWrappedDrawable(drawable);
    }

    public Drawable getWrappedDrawable() {
        return this.wrappedDrawable;
    }

    public void draw(Canvas canvas) {
        this.wrappedDrawable.draw(canvas);
    }

    public int getChangingConfigurations() {
        return this.wrappedDrawable.getChangingConfigurations();
    }

    /**
     * Returns what the inner drawable reports as current, not this wrapper.
     */
    public Drawable getCurrent() {
        return this.wrappedDrawable.getCurrent();
    }

    public int getIntrinsicHeight() {
        return this.wrappedDrawable.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        return this.wrappedDrawable.getIntrinsicWidth();
    }

    public int getMinimumHeight() {
        return this.wrappedDrawable.getMinimumHeight();
    }

    public int getMinimumWidth() {
        return this.wrappedDrawable.getMinimumWidth();
    }

    public int getOpacity() {
        return this.wrappedDrawable.getOpacity();
    }

    public boolean getPadding(Rect padding) {
        return this.wrappedDrawable.getPadding(padding);
    }

    public int[] getState() {
        return this.wrappedDrawable.getState();
    }

    public Region getTransparentRegion() {
        return this.wrappedDrawable.getTransparentRegion();
    }

    /**
     * Raises the inner drawable's invalidation again as this wrapper's own; who is not checked.
     */
    public void invalidateDrawable(Drawable who) {
        this.invalidateSelf();
    }

    public boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(this.wrappedDrawable);
    }

    public boolean isStateful() {
        return this.wrappedDrawable.isStateful();
    }

    public void jumpToCurrentState() {
        DrawableCompat.jumpToCurrentState(this.wrappedDrawable);
    }

    /**
     * Drawable.setBounds calls this when the bounds change, and passing them on keeps the inner
     * drawable drawing in the same rectangle as the wrapper.
     */
    protected void onBoundsChange(Rect bounds) {
        this.wrappedDrawable.setBounds(bounds);
    }

    /**
     * Returns the inner drawable's answer, so a level change counts as needing a redraw only when
     * the inner drawable says so.
     */
    protected boolean onLevelChange(int level) {
        return this.wrappedDrawable.setLevel(level);
    }

    /**
     * Scheduling is done again with this wrapper as the scheduling drawable, and the same holds
     * for unscheduleDrawable below.
     */
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        this.scheduleSelf(what, when);
    }

    public void setAlpha(int alpha) {
        this.wrappedDrawable.setAlpha(alpha);
    }

    public void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(this.wrappedDrawable, mirrored);
    }

    public void setChangingConfigurations(int configs) {
        this.wrappedDrawable.setChangingConfigurations(configs);
    }

    public void setColorFilter(ColorFilter filter) {
        this.wrappedDrawable.setColorFilter(filter);
    }

    public void setDither(boolean dither) {
        this.wrappedDrawable.setDither(dither);
    }

    public void setFilterBitmap(boolean filter) {
        this.wrappedDrawable.setFilterBitmap(filter);
    }

    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(this.wrappedDrawable, x, y);
    }

    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(this.wrappedDrawable, left, top, right, bottom);
    }

    public boolean setState(int[] stateSet) {
        return this.wrappedDrawable.setState(stateSet);
    }

    /**
     * Tint calls go through DrawableCompat, which applies them across platform levels instead of
     * calling Drawable directly.
     */
    public void setTint(int tint) {
        DrawableCompat.setTint(this.wrappedDrawable, tint);
    }

    public void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(this.wrappedDrawable, tint);
    }

    public void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(this.wrappedDrawable, tintMode);
    }

    public boolean setVisible(boolean visible, boolean restart) {
        // The non-short-circuit | updates the inner drawable even when super already reports a
        // change. For example, an already visible wrapper (false) over a hidden inner drawable
        // (true) returns true.
        return super.setVisible(visible, restart) | this.wrappedDrawable.setVisible(visible, restart);
    }

    public void unscheduleDrawable(Drawable who, Runnable what) {
        this.unscheduleSelf(what);
    }

    public void setWrappedDrawable(Drawable drawable) {
        // The old drawable's callback is cleared first, so it can no longer invalidate or schedule
        // on this wrapper. A null argument leaves the wrapper with no drawable.
        Drawable previous = this.wrappedDrawable;
        if (previous != null) {
            previous.setCallback(null);
        }

        this.wrappedDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }

    }
}
