/*
 * Chooses workout timer sizes from the screen height. The standard heights of the status bar,
 * title, music player, circular timer, action button, actions top space and status row are added
 * up. If the screen is shorter than that sum, the layout is compact: it uses smaller circle,
 * free-run and text sizes and drops the actions top space.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.content.Context;
import android.content.res.Resources;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.utils.ScreenUtils;

/**
 * Helper class to store layout spec for workout timer layouts
 */
class WorkoutLayoutSpec {

    int circularSize;
    int actionsTopSpace;
    int freeRunSpace;
    float timeTextSize;

    boolean compact;

    public boolean isCompact() {
        return compact;
    }

    WorkoutLayoutSpec(Context ctx) {
        compact = false;
        Resources res = ctx.getResources();
        // For example, parts of 24+56+64+300+72+32+40 = 588 px on a 560 px screen select the
        // compact sizes.
        int requestedVerticalSpace =
                res.getDimensionPixelSize(R.dimen.status_bar_height) +
                        res.getDimensionPixelSize(R.dimen.workout_in_progress_title_height) +
                        MusicPlayerWidget.getPlayerStandardHeight() +
                        res.getDimensionPixelSize(R.dimen.workout_in_progress_circular_size) +
                        res.getDimensionPixelSize(R.dimen.workout_in_progress_action_btn_size) +
                        res.getDimensionPixelSize(R.dimen.workout_in_progress_actions_top_space) +
                        res.getDimensionPixelSize(R.dimen.workout_in_progress_status_height);

        if (ScreenUtils.getScreenHeight() < requestedVerticalSpace) {
            compact = true;
            circularSize = res.getDimensionPixelSize(R.dimen.workout_in_progress_circular_size_small);
            // Compact layouts give up this space entirely instead of using a smaller value.
            actionsTopSpace = 0;
            freeRunSpace = res.getDimensionPixelSize(R.dimen.workout_in_progress_free_run_space_small);
            // getDimension keeps the fractional pixel value, while the other sizes are rounded
            // pixel sizes.
            timeTextSize = res.getDimension(R.dimen.workout_in_progress_time_text_small);
        } else {
            circularSize = res.getDimensionPixelSize(R.dimen.workout_in_progress_circular_size);
            actionsTopSpace = res.getDimensionPixelSize(R.dimen.workout_in_progress_actions_top_space);
            freeRunSpace = res.getDimensionPixelSize(R.dimen.workout_in_progress_free_run_space);
            timeTextSize = res.getDimension(R.dimen.workout_in_progress_time_text);
        }
    }
}
