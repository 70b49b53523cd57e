/*
 * Makes a spinner that runs without a known end and recolours its animation once, at construction,
 * with the selected trainer's highlight colour. Without an application instance, a trainer, a
 * theme or a non-zero colour resource, the default drawable is left as it is.
 */
package com.pelvivio.aps.runner.ui.widget.trainerStyle;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

/**
 * Indeterminate spinner in the highlight colour of the trainer currently selected.
 */
public class TrainerColorProgressBar extends ProgressBar {

    public TrainerColorProgressBar(Context context) {
        super(context);
        init();
    }

    public TrainerColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrainerColorProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setIndeterminate(true);
        RunnerAndroidApplication application = RunnerAndroidApplication.getInstance();
        Trainer trainer = application != null ? application.getTrainer() : null;
        if (trainer == null || trainer.getTheme() == null || trainer.getTheme().getHighlightColor() == 0) {
            return;
        }
        // mutate gives this bar its own drawable state, so the colour filter does not spread to
        // other spinners sharing the same drawable.
        Drawable drawable = getIndeterminateDrawable();
        if (drawable != null) {
            // SRC_IN keeps the drawable's shape and alpha and replaces its colour with the
            // highlight.
            drawable.mutate().setColorFilter(getResources().getColor(trainer.getTheme().getHighlightColor()),
                    PorterDuff.Mode.SRC_IN);
        }
    }
}
