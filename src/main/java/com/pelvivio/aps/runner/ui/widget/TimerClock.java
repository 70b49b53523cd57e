/*
 * Draws an elapsed-time clock as one table row of ImageViews, one per digit or separator, each
 * showing a drawable picked by digitResource. Mode 1 shows MM:SS in five cells, and mode 2 shows
 * H:MM:SS in seven cells using the "middle" images. rebuild recreates the row and resets the time
 * to 0 and the colour to normal, so setStyle discards the current time. setTime and
 * setAlternateColor redraw only when the value actually changes. Subclasses override getPadding
 * and digitResource to change spacing and images.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.pelvivio.aps.c25k.R;

public class TimerClock extends TableLayout {

    /**
     * 1 for minutes and seconds, 2 for hours, minutes and seconds; setStyle turns any other value
     * into 1.
     */
    public int mode = 1;
    /**
     * Seconds shown; -1 only until the constructor's rebuild sets it to 0.
     */
    private int time = -1;
    private boolean alternateColor;
    /**
     * Cells in display order, separators included; the length is 5 or 7 depending on mode.
     */
    private ImageView[] digits;

    public TimerClock(Context context, AttributeSet attrs) {
        super(context, attrs);

        rebuild();
    }

    public TimerClock(Context context) {
        super(context);

        rebuild();
    }

    public void setStyle(int newMode) {
        mode = newMode;
        if ((mode != 1) && (mode != 2)) {
            mode = 1;
        }
        rebuild();
    }

    /**
     * Horizontal padding in dp on each side of a cell, doubled for separator cells.
     */
    protected float getPadding() {
        return 3f;
    }
    private void rebuild() {
        removeAllViews();
        TableRow row = new TableRow(getContext());
        addView(row);

        time = 0;
        alternateColor = false;

        if (mode == 2) {
            digits = new ImageView[7];
        } else {
            digits = new ImageView[5];
        }
        for (int i = 0; i < digits.length; i++) {
            ImageView digit = new ImageView(getContext());
            row.addView(digit);

            float padding = getPadding();
            if (mode == 2) {
                // Separators sit at cells 1 and 4 in mode 2 and at cell 2 in mode 1, and get twice
                // the gap.
                if ((i == 1) || (i == 4)) {
                    padding *= 2;
                }
            } else if (i == 2) {
                padding *= 2;
            }

            // dp is converted to px, and adding 0.5 before the int cast rounds: 3 dp at density
            // 1.5 gives 4.5 + 0.5 = 5 px, and a separator's 6 dp gives 9.5 + 0.5 = 10 px.
            padding = padding * getResources().getDisplayMetrics().density + 0.5f;

            digit.setPadding((int) padding, 0, (int) padding, 0);
            digits[i] = digit;
        }
        // Lays the table out again within its current bounds so the new cells get positions.
        layout(getLeft(), getTop(), getRight(), getBottom());

        // Fills the fresh cells with zeros for the reset time.
        updateDigits();
    }

    /**
     * Picks the image for one cell: 0 to 9 are digits, -1 is the separator, and any other value
     * shows zero. middle selects the mode 2 set and alternate the alternate colour set.
     */
    protected int digitResource(int digit, boolean alternate, boolean middle) {
        if (middle) {
            if (alternate) {
                switch (digit) {
                    case 0: return R.drawable.timer_digit_alt_0_middle;
                    case 1: return R.drawable.timer_digit_alt_1_middle;
                    case 2: return R.drawable.timer_digit_alt_2_middle;
                    case 3: return R.drawable.timer_digit_alt_3_middle;
                    case 4: return R.drawable.timer_digit_alt_4_middle;
                    case 5: return R.drawable.timer_digit_alt_5_middle;
                    case 6: return R.drawable.timer_digit_alt_6_middle;
                    case 7: return R.drawable.timer_digit_alt_7_middle;
                    case 8: return R.drawable.timer_digit_alt_8_middle;
                    case 9: return R.drawable.timer_digit_alt_9_middle;
                    case -1: return R.drawable.timer_digit_alt_separator_middle;
                    default: return R.drawable.timer_digit_alt_0_middle;
                }
            } else {
                switch (digit) {
                    case 0: return R.drawable.timer_digit_0_middle;
                    case 1: return R.drawable.timer_digit_1_middle;
                    case 2: return R.drawable.timer_digit_2_middle;
                    case 3: return R.drawable.timer_digit_3_middle;
                    case 4: return R.drawable.timer_digit_4_middle;
                    case 5: return R.drawable.timer_digit_5_middle;
                    case 6: return R.drawable.timer_digit_6_middle;
                    case 7: return R.drawable.timer_digit_7_middle;
                    case 8: return R.drawable.timer_digit_8_middle;
                    case 9: return R.drawable.timer_digit_9_middle;
                    case -1: return R.drawable.timer_digit_separator_middle;
                    default: return R.drawable.timer_digit_0_middle;
                }
            }
        } else if (alternate) {
            switch (digit) {
                case 0: return R.drawable.timer_digit_alt_0;
                case 1: return R.drawable.timer_digit_alt_1;
                case 2: return R.drawable.timer_digit_alt_2;
                case 3: return R.drawable.timer_digit_alt_3;
                case 4: return R.drawable.timer_digit_alt_4;
                case 5: return R.drawable.timer_digit_alt_5;
                case 6: return R.drawable.timer_digit_alt_6;
                case 7: return R.drawable.timer_digit_alt_7;
                case 8: return R.drawable.timer_digit_alt_8;
                case 9: return R.drawable.timer_digit_alt_9;
                case -1: return R.drawable.timer_digit_alt_separator;
                default: return R.drawable.timer_digit_alt_0;
            }
        } else {
            switch (digit) {
                case 0: return R.drawable.timer_digit_0;
                case 1: return R.drawable.timer_digit_1;
                case 2: return R.drawable.timer_digit_2;
                case 3: return R.drawable.timer_digit_3;
                case 4: return R.drawable.timer_digit_4;
                case 5: return R.drawable.timer_digit_5;
                case 6: return R.drawable.timer_digit_6;
                case 7: return R.drawable.timer_digit_7;
                case 8: return R.drawable.timer_digit_8;
                case 9: return R.drawable.timer_digit_9;
                case -1: return R.drawable.timer_digit_separator;
                default: return R.drawable.timer_digit_0;
            }
        }
    }

    private void updateDigits() {
        if (mode == 2) {
            // Hours get a single cell, showing time / 3600.
            digits[0].setImageResource(digitResource(time / 3600, alternateColor, true));
            digits[1].setImageResource(digitResource(-1, alternateColor, true));

            // For example, 3725 gives 125, which displays as 1:02:05.
            int secondsInHour = (time % 3600);

            digits[2].setImageResource(digitResource((secondsInHour / 60) / 10, alternateColor, true));
            digits[3].setImageResource(digitResource((secondsInHour / 60) % 10, alternateColor, true));
            digits[4].setImageResource(digitResource(-1, alternateColor, true));

            digits[5].setImageResource(digitResource((secondsInHour % 60) / 10, alternateColor, true));
            digits[6].setImageResource(digitResource((secondsInHour % 60) % 10, alternateColor, true));
        } else {
            // Mode 1 splits whole minutes and leftover seconds: 754 s is 12 min 34 s, shown as 1,
            // 2, separator, 3, 4; the % 10 keeps the tens cell in range, so 100 minutes shows as
            // 00.
            digits[0].setImageResource(digitResource(((time / 60) / 10) % 10, alternateColor, false));
            digits[1].setImageResource(digitResource((time / 60) % 10, alternateColor, false));
            digits[2].setImageResource(digitResource(-1, alternateColor, false));

            digits[3].setImageResource(digitResource((time % 60) / 10, alternateColor, false));
            digits[4].setImageResource(digitResource((time % 60) % 10, alternateColor, false));
        }
    }

    public int getTime() {
        return time;
    }

    public void setTime(int newTime) {
        // Repeated calls with the same value skip the redraw.
        if (time != newTime) {
            time = newTime;
            updateDigits();
        }
    }

    public boolean getmAlternateColor() {
        return alternateColor;
    }

    public void setAlternateColor(boolean newAlternateColor) {
        if (alternateColor != newAlternateColor) {
            alternateColor = newAlternateColor;
            updateDigits();
            invalidate();
        }
    }

}
