/*
 * Shows a fixed array of values on the wheel, one item per element.
 */
package wheeladapter;

import android.content.Context;

/**
 * Wheel items are the given values, shown by their toString.
 */
public class StringWheelAdapter<T> extends BaseWheelTextAdapter {
    private final T[] items;

    public StringWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // An index outside the array gives null text; a null element shows as "null" through
        // String.valueOf.
        return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
    }
}
