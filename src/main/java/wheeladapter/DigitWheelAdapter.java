/*
 * Adds nothing to NumberWheelAdapter; a 0 to 9 wheel has ten items whose indexes equal the digits.
 */
package wheeladapter;

import android.content.Context;

/**
 * Wheel of single digits from minValue to maxValue, one wheel per digit of a number.
 */
public class DigitWheelAdapter extends NumberWheelAdapter {

    public DigitWheelAdapter(Context context, int minValue, int maxValue) {
        super(context, minValue, maxValue);
    }
}
