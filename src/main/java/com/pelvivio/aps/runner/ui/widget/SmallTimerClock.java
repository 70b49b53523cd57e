/*
 * Compact TimerClock: it narrows the per-cell padding and maps each digit to one small image set,
 * ignoring the alternate and middle flags, so colour and mode change only cell count and spacing.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvivio.aps.c25k.R;

public class SmallTimerClock extends TimerClock {

    public SmallTimerClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallTimerClock(Context context) {
        super(context);
    }

    @Override
    protected float getPadding() {
        return 0.75f;
    }

    /**
     * -1 selects the separator; any value outside 0 to 9 falls back to the zero image.
     */
    @Override
    protected int digitResource(int digit, boolean alternate, boolean middle) {
        switch (digit) {
            case 0: return R.drawable.timer_digit_small_0;
            case 1: return R.drawable.timer_digit_small_1;
            case 2: return R.drawable.timer_digit_small_2;
            case 3: return R.drawable.timer_digit_small_3;
            case 4: return R.drawable.timer_digit_small_4;
            case 5: return R.drawable.timer_digit_small_5;
            case 6: return R.drawable.timer_digit_small_6;
            case 7: return R.drawable.timer_digit_small_7;
            case 8: return R.drawable.timer_digit_small_8;
            case 9: return R.drawable.timer_digit_small_9;
            case -1: return R.drawable.timer_digit_small_separator;
            default: return R.drawable.timer_digit_small_0;
        }
    }
}
