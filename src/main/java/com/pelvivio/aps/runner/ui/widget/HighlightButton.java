/*
 * Tints a text button with the highlight colour resource of a trainer's theme and turns its text
 * white; a null trainer or a theme colour of 0 leaves the button as it was.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import com.pelvivio.aps.runner.model.data.trainer.Trainer;

/**
 * Text button drawn in a trainer's highlight colour.
 */
public class HighlightButton extends AppCompatTextView {

    public HighlightButton(Context context) {
        super(context);
    }

    public HighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tints the button background with the trainer's highlight colour; a trainer without one
     * keeps the background as it is.
     */
    public void setTrainer(Trainer trainer) {
        // A highlight colour of 0 counts as none; any other value is a colour resource id,
        // resolved on the next line.
        if (trainer == null || trainer.getTheme().getHighlightColor() == 0) {
            return;
        }
        int color = getResources().getColor(trainer.getTheme().getHighlightColor());
        // The tint recolours the existing background and keeps its shape.
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
        setTextColor(Color.WHITE);
    }
}
