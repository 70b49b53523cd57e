/*
 * Image view that fills the screen with a trainer background, cropped to fill. refreshTrainer
 * reads the selected trainer from the application. applyBackground looks up a drawable by name at
 * run time to find a trainer-specific version of a given background.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

/**
 * Full-screen background of the main screens, showing the background image of the selected
 * trainer.
 */
public class MainBackgroundView extends ImageView {

    public MainBackgroundView(Context context) {
        super(context);
    }

    public MainBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the background of the trainer currently selected, for use after the trainer changed.
     */
    public void refreshTrainer() {
        // Must be called again after the selected trainer changes; the view does not follow the
        // change by itself.
        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        setScaleType(ScaleType.CENTER_CROP);
        setImageResource(trainer.getBackgroundImageId());
    }

    /**
     * Shows the given trainer's own variant of a screen background (the drawable named like
     * defaultResId with "_" and the trainer id appended, as Trainer.getResourceId names them), or
     * defaultResId itself when the trainer has none.
     */
    public void applyBackground(String trainerId, int defaultResId) {
        Resources resources = getResources();
        // E.g. a default drawable named bg_home and the trainer id t2 give the name bg_home_t2.
        String name = resources.getResourceEntryName(defaultResId) + "_" + trainerId;
        // getIdentifier returns 0 when no drawable has that name, which makes the next lines fall
        // back to the default.
        int resId = resources.getIdentifier(name, "drawable", getContext().getPackageName());
        setScaleType(ScaleType.CENTER_CROP);
        setImageResource(resId != 0 ? resId : defaultResId);
    }
}
