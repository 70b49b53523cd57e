/*
 * Works out, once per construction, how tall each workout card may be and which name text sizes,
 * text height and button widths go with that height, all read from dimension resources. The
 * constructor subtracts the status bar, title, progress bar and trainer image heights from the
 * screen height. It picks one of three size cases from what is left, logs that case with
 * FlurryAgent, and stores the results in fields that the getters only read back. Nothing is
 * recomputed after the constructor, so a new instance is needed to reflect a different screen.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.content.Context;
import android.content.res.Resources;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.flurry.android.FlurryAgent;

import helper.ToastHelper;

import java.util.HashMap;
import java.util.Map;

class CardSizeCalculator {
    /**
     * Pixel text size returned by getNameTextSize. It is kept as a float because callers pass it
     * to setTextSize with COMPLEX_UNIT_PX.
     */
    private float titleTextSize = 0f;

	private int nameTextHeight = 0;
	private int cardHeight = 0;
	private int longButtonWidth = 0;
	private int shortButtonWidth = 0;

	private float freeRunNameTextSize = 0f;

	CardSizeCalculator(Context context) {
        Resources resources = context.getResources();
        float titleSize = 0f;
        boolean fixed = false;

        // Vertical space left for the card once the surrounding chrome is removed. The trainer
        // height uses the same small-screen test as WorkoutTabFragment.adjustTrainerHeight, so
        // both agree on how much room the trainer image takes.
        int contentHeight = ScreenUtils.getScreenHeight() -
                resources.getDimensionPixelSize(R.dimen.status_bar_height) -
                resources.getDimensionPixelSize(R.dimen.choose_workout_title_height) -
                resources.getDimensionPixelSize(R.dimen.choose_workout_progress_bar_height) -
                (ToastHelper.isSmallScreen(context) ?
                        resources.getDimensionPixelSize(R.dimen.choose_workout_trainer_height_low) :
                        resources.getDimensionPixelSize(R.dimen.choose_workout_trainer_height));
        int normalCardH = resources.getDimensionPixelSize(R.dimen.choose_workout_card_max_height);
        int smallCardH = resources.getDimensionPixelSize(R.dimen.choose_workout_card_min_height);
        // Reads the same min-height dimension as smallCardH, so the small and fixed cases give the
        // same card height and differ only in the text dimensions chosen below.
        int fixedCardH = resources.getDimensionPixelSize(R.dimen.choose_workout_card_min_height);

        // Screen size and the chosen case are sent as one analytics event, with every value
        // converted to a string.
        Map<String, String> sizeMap = new HashMap<String, String>();
        sizeMap.put("Height",String.valueOf(ScreenUtils.getScreenHeight()));
        sizeMap.put("Width",String.valueOf(ScreenUtils.getScreenWidth()));
        // Fit card in vertically: make card as big as possible subject to:
        //   1. not exceeding card_max_height.
        if (contentHeight >= normalCardH) {
            cardHeight = normalCardH;
            sizeMap.put("Card_Size", "Normal");
        }
        //   2. not going below card_min_height.
        else if (contentHeight > smallCardH) {
            // Example: with a 400 px max, a 300 px min and 350 px of content, this branch gives
            // 300 px, not 350. The card snaps to the min height rather than filling the space.
            cardHeight = smallCardH;
            sizeMap.put("Card_Size", "Small");
        }
        //   3. not below the fixed card height, size fonts down to fit.
        else
        {
            cardHeight = fixedCardH;
            fixed = true;
            // Content exactly at the min height is logged as Fixed and anything smaller as
            // UnFixed. The card keeps the min height in both cases.
            if (contentHeight < fixedCardH) {
                sizeMap.put("Card_Size", "UnFixed");
            } else {
                sizeMap.put("Card_Size", "Fixed");
            }
        }

        FlurryAgent.logEvent("Card_Info",sizeMap);
        // Only the fixed case switches the name text size and height to their _fixed dimensions.
        // The normal and small cases share the regular ones.
        titleSize = resources.getDimension(
                fixed ?
                        R.dimen.choose_workout_name_text_fixed :
                        R.dimen.choose_workout_name_text);
        titleTextSize = titleSize;

		nameTextHeight = resources.getDimensionPixelSize(fixed ?
				R.dimen.choose_workout_name_text_height_fixed :
				R.dimen.choose_workout_name_text_height);
		longButtonWidth = resources.getDimensionPixelSize(R.dimen.choose_workout_button_long);
		shortButtonWidth = resources.getDimensionPixelSize(R.dimen.choose_workout_button_short);

		// The free-run text size and both button widths are the same whichever case was chosen.
		freeRunNameTextSize = resources.getDimension(R.dimen.choose_workout_name_text_free_run);
	}

	int getLongButtonWidth() {
		return longButtonWidth;
	}

	int getShortButtonWidth() {
		return shortButtonWidth;
	}

	int getCardHeight() {
		return cardHeight;
	}

	float getFreeRunNameTextSize() {
		return freeRunNameTextSize;
	}

	int getNameTextHeight() {
		return nameTextHeight;
	}

    float getNameTextSize() {
        return titleTextSize;
    }
}
