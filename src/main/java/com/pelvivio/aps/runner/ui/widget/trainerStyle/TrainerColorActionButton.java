/*
 * Tints a button's background with the selected trainer's highlight colour, which it reads from
 * the application object when the button is built. applyTrainerColor is public, so it can be
 * called again after the trainer changes. When there is no trainer, theme or colour it returns
 * without touching the tint, so any tint set earlier stays.
 */
package com.pelvivio.aps.runner.ui.widget.trainerStyle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

/**
 * Action button filled with the highlight colour of the trainer currently selected.
 */
public class TrainerColorActionButton extends AppCompatButton {

    public TrainerColorActionButton(Context context) {
        super(context);
        applyTrainerColor();
    }

    public TrainerColorActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTrainerColor();
    }

    public TrainerColorActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTrainerColor();
    }

    /**
     * Tints the background with the current trainer's highlight colour. A trainer without a
     * highlight colour leaves the default look.
     */
    public void applyTrainerColor() {
        RunnerAndroidApplication application = RunnerAndroidApplication.getInstance();
        // getInstance may return null, and then the button keeps its default look.
        Trainer trainer = application != null ? application.getTrainer() : null;
        // A highlight value of 0 counts as no colour. Any other value is a colour resource id,
        // which getColor below resolves.
        if (trainer == null || trainer.getTheme() == null || trainer.getTheme().getHighlightColor() == 0) {
            return;
        }
        int highlight = getResources().getColor(trainer.getTheme().getHighlightColor());
        // One colour for every state, so the pressed and disabled states get the same tint.
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(highlight));
    }
}
