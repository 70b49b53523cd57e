/*
 * Maps wheel indexes to consecutive integers shown as text.
 */
package wheeladapter;

import android.content.Context;

/**
 * Wheel items are the whole numbers from minValue to maxValue; item index 0 is minValue.
 */
public class NumberWheelAdapter extends BaseWheelTextAdapter {
    private final int minValue;
    private final int maxValue;

    public NumberWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // Counts both ends: 5 to 9 gives 5 items.
        return maxValue - minValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // For example, index 2 with minValue 5 shows "7".
        return String.valueOf(minValue + index);
    }
}
