/*
 * Draws an elapsed-seconds value as a row of digit images in a one-row TableLayout. initViews
 * rebuilds the row for the current style: five cells for "MM:SS" in style 1, seven cells for
 * "H:MM:SS" in style 2. It also resets the time to 0 and the colour to normal, then calls
 * updateDigits. updateDigits splits the time into digits and asks getDigitResource for the
 * matching drawable in the current colour set and size. setTime and setAlternateColor redraw only
 * when the value changes, while setStyle always rebuilds because the number of cells depends on
 * the style.
 */
package com.pelvivio.aps.runner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.pelvivio.aps.c25k.R;

public class TimerClock extends TableLayout {
	
	/**
	 * Only 1 and 2 are used. Writing this field directly skips setStyle's clamping and rebuild, so
	 * use setStyle to keep digitViews matching the style.
	 */
	public int style = 1;

	/**
	 * Whole seconds. It starts at -1, but the constructors call initViews, which sets it to 0
	 * before anything is drawn.
	 */
	private int time = -1;
	private boolean alternateColor;
	/**
	 * One ImageView per cell, separators included. The array has length 5 or 7 by style and is
	 * replaced on every initViews.
	 */
	private ImageView[] digitViews;
	
	public TimerClock(Context context) {
		super(context);
		initViews();
	}

	public TimerClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Unknown styles fall back to 1. The rebuild also resets the time to 0 and the colour to
	 * normal, so callers must set those again afterwards.
	 */
	public void setStyle(int style) {
		this.style = style;
		if (this.style != 1 && this.style != 2) {
			this.style = 1;
		}
		initViews();
	}
	
	/**
	 * Horizontal padding in dp on each side of every cell. Subclasses can override it, and
	 * initViews doubles it for separator cells.
	 */
	protected float getPadding() {
		return 3;
	}

	private void initViews() {
		// Clearing first lets setStyle call this again without stacking a second row.
		removeAllViews();
		
		TableRow row = new TableRow(getContext());
		addView(row);
		
		time = 0;
		alternateColor = false;
		if (style == 2) {
			digitViews = new ImageView[7];
		} else {
			digitViews = new ImageView[5];
		}
		for (int i = 0; i < digitViews.length; i++) {
			ImageView view = new ImageView(getContext());
			row.addView(view);
			
			// add some padding to the separators
			float padding = getPadding();
			// These indices are the separator cells that updateDigits fills with -1: 1 and 4 in
			// style 2, and 2 in style 1.
			if (style == 2) {
				if (i == 1 || i == 4) {
					padding *= 2;
				}
			} else {
				if (i == 2) {
					padding *= 2;
				}
			}
			
			float scale = (getResources().getDisplayMetrics().density);
			// Converts dp to px with rounding. At density 2.0, 3 dp gives 3*2+0.5 = 6.5, truncated
			// to 6 px; a separator's 6 dp gives 12.5, so 12 px.
			float dpAsPixels = (padding * scale + 0.5f);
			
			view.setPadding((int) dpAsPixels, 0, (int) dpAsPixels, 0);
			digitViews[i] = view;
		}
		
		// have to layout the view so it can do layout of sub-views
		layout(getLeft(), getTop(), getRight(), getBottom());
		
		updateDigits();
	}

	/**
	 * The middle flag selects the image set used by style 2, alternate selects the alt colour set,
	 * and -1 selects the separator. Any digit other than 1–9 or -1 lands in the default branch and
	 * shows the 0 image.
	 */
	protected int getDigitResource(int digit, boolean alternate, boolean middle) {
		
		int resource = 0;
		
		if (middle) {
			if (alternate) {
				switch (digit) {
				default:
					resource = R.drawable.timer_digit_alt_0_middle;
					break;
				case 1:
					resource = R.drawable.timer_digit_alt_1_middle;
					break;
				case 2:
					resource = R.drawable.timer_digit_alt_2_middle;
					break;
				case 3:
					resource = R.drawable.timer_digit_alt_3_middle;
					break;
				case 4:
					resource = R.drawable.timer_digit_alt_4_middle;
					break;
				case 5:
					resource = R.drawable.timer_digit_alt_5_middle;
					break;
				case 6:
					resource = R.drawable.timer_digit_alt_6_middle;
					break;
				case 7:
					resource = R.drawable.timer_digit_alt_7_middle;
					break;
				case 8:
					resource = R.drawable.timer_digit_alt_8_middle;
					break;
				case 9:
					resource = R.drawable.timer_digit_alt_9_middle;
					break;
				case -1:
					resource = R.drawable.timer_digit_alt_separator_middle;
					break;
				}
			} else {
				switch (digit) {
				default:
					resource = R.drawable.timer_digit_0_middle;
					break;
				case 1:
					resource = R.drawable.timer_digit_1_middle;
					break;
				case 2:
					resource = R.drawable.timer_digit_2_middle;
					break;
				case 3:
					resource = R.drawable.timer_digit_3_middle;
					break;
				case 4:
					resource = R.drawable.timer_digit_4_middle;
					break;
				case 5:
					resource = R.drawable.timer_digit_5_middle;
					break;
				case 6:
					resource = R.drawable.timer_digit_6_middle;
					break;
				case 7:
					resource = R.drawable.timer_digit_7_middle;
					break;
				case 8:
					resource = R.drawable.timer_digit_8_middle;
					break;
				case 9:
					resource = R.drawable.timer_digit_9_middle;
					break;
				case -1:
					resource = R.drawable.timer_digit_separator_middle;
					break;
				}
			}
		} else {
			if (alternate) {
				switch (digit) {
				default:
					resource = R.drawable.timer_digit_alt_0;
					break;
				case 1:
					resource = R.drawable.timer_digit_alt_1;
					break;
				case 2:
					resource = R.drawable.timer_digit_alt_2;
					break;
				case 3:
					resource = R.drawable.timer_digit_alt_3;
					break;
				case 4:
					resource = R.drawable.timer_digit_alt_4;
					break;
				case 5:
					resource = R.drawable.timer_digit_alt_5;
					break;
				case 6:
					resource = R.drawable.timer_digit_alt_6;
					break;
				case 7:
					resource = R.drawable.timer_digit_alt_7;
					break;
				case 8:
					resource = R.drawable.timer_digit_alt_8;
					break;
				case 9:
					resource = R.drawable.timer_digit_alt_9;
					break;
				case -1:
					resource = R.drawable.timer_digit_alt_separator;
					break;
				}
			} else {
				switch (digit) {
				default:
					resource = R.drawable.timer_digit_0;
					break;
				case 1:
					resource = R.drawable.timer_digit_1;
					break;
				case 2:
					resource = R.drawable.timer_digit_2;
					break;
				case 3:
					resource = R.drawable.timer_digit_3;
					break;
				case 4:
					resource = R.drawable.timer_digit_4;
					break;
				case 5:
					resource = R.drawable.timer_digit_5;
					break;
				case 6:
					resource = R.drawable.timer_digit_6;
					break;
				case 7:
					resource = R.drawable.timer_digit_7;
					break;
				case 8:
					resource = R.drawable.timer_digit_8;
					break;
				case 9:
					resource = R.drawable.timer_digit_9;
					break;
				case -1:
					resource = R.drawable.timer_digit_separator;
					break;
				}
			}
		}
		
		return resource;
	}
	
	private void updateDigits() {
		if (style == 2) {
			// Style 2 example: time 3725 gives 3725/3600 = 1 hour. The remainder 125 gives 125/60
			// = 2 minutes, shown as 0 and 2, and 125%60 = 5 seconds, shown as 0 and 5, so the
			// clock reads "1:02:05". The hours cell holds a single digit.
			digitViews[0].setImageResource(getDigitResource((time / 3600), alternateColor, true));
			digitViews[1].setImageResource(getDigitResource(-1, alternateColor, true));
			digitViews[2].setImageResource(getDigitResource(((time % 3600) / 60 / 10), alternateColor, true));
			digitViews[3].setImageResource(getDigitResource(((time % 3600) / 60 % 10), alternateColor, true));
			digitViews[4].setImageResource(getDigitResource(-1, alternateColor, true));
			digitViews[5].setImageResource(getDigitResource(((time % 3600) % 60 / 10), alternateColor, true));
			digitViews[6].setImageResource(getDigitResource(((time % 3600) % 60 % 10), alternateColor, true));
		} else {
			// Style 1 example: time 754 gives 754/600%10 = 1 and 754/60%10 = 2 for the minutes,
			// then 754%60 = 34 gives 3 and 4, so "12:34". The %10 on the minute tens makes minutes
			// wrap after 99.
			digitViews[0].setImageResource(getDigitResource((time / 600 % 10), alternateColor, false));
			digitViews[1].setImageResource(getDigitResource((time / 60 % 10), alternateColor, false));
			digitViews[2].setImageResource(getDigitResource(-1, alternateColor, false));
			digitViews[3].setImageResource(getDigitResource((time % 60 / 10), alternateColor, false));
			digitViews[4].setImageResource(getDigitResource((time % 10), alternateColor, false));
		}
	}

	public int getTime() {
		return time;
	}

	/**
	 * Skips the refresh when the value is unchanged, so calling this on every timer tick is cheap.
	 */
	public void setTime(int time) {
		if (this.time != time) {
			this.time = time;
			updateDigits();
		}
	}

	public boolean getmAlternateColor() {
		return alternateColor;
	}

	/**
	 * Besides swapping every cell to the other colour set, this forces a redraw with invalidate.
	 */
	public void setAlternateColor(boolean alternateColor) {
		if (this.alternateColor != alternateColor) {
			this.alternateColor = alternateColor;
			updateDigits();
			invalidate();
		}
	}
}
