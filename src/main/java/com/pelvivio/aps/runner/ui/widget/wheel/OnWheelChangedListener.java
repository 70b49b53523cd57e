package com.pelvivio.aps.runner.ui.widget.wheel;

/**
 * Told each time the current item of a wheel changes.
 */
public interface OnWheelChangedListener {

    /**
     * @param wheel    the wheel that turned
     * @param oldValue the item index before
     * @param newValue the item index now
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
