/*
 * Makes a switch whose thumb and track take the selected trainer's highlight colour when checked
 * and fixed colours otherwise. The colours are set once at construction and again whenever
 * applyTrainerColor is called. Its own listener type hides the CompoundButton argument:
 * setOnCheckedChangeListener wraps the listener in the framework listener, so the switch keeps one
 * listener at a time and the wrapper passes on only the new state.
 */
package com.pelvivio.aps.runner.ui.widget.trainerStyle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

/**
 * On/off switch drawn in the highlight colour of the trainer currently selected. Listeners are
 * told the new state only.
 */
public class TrainerColorToggle extends SwitchCompat {

    /**
     * Told each time the switch changes state, by the user or in code.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    public TrainerColorToggle(Context context) {
        super(context);
        applyTrainerColor();
    }

    public TrainerColorToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTrainerColor();
    }

    public TrainerColorToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTrainerColor();
    }

    /**
     * Replaces any listener set before; null removes it.
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        if (listener == null) {
            // The cast picks the framework overload; a bare null would match both methods and
            // would not compile.
            setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
            return;
        }
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheckedChanged(isChecked);
            }
        });
    }

    /**
     * Tints the thumb and the track with the current trainer's highlight colour when checked. A
     * trainer without a highlight colour leaves the default look.
     */
    public void applyTrainerColor() {
        RunnerAndroidApplication application = RunnerAndroidApplication.getInstance();
        Trainer trainer = application != null ? application.getTrainer() : null;
        if (trainer == null || trainer.getTheme() == null || trainer.getTheme().getHighlightColor() == 0) {
            return;
        }
        int highlight = getResources().getColor(trainer.getTheme().getHighlightColor());
        // ColorStateList uses the first state set that matches, so the checked set must come
        // first; the empty set matches every other state.
        int[][] states = {{android.R.attr.state_checked}, {}};
        ColorStateList thumbColors = new ColorStateList(states, new int[]{highlight, 0xFFF1F1F1});
        // The AND keeps the colour's RGB and caps the alpha at 0x80. An opaque 0xFF2196F3 becomes
        // 0x802196F3, about half opaque, so the checked track is a lighter shade of the thumb.
        ColorStateList trackColors = new ColorStateList(states, new int[]{highlight & 0x80FFFFFF, 0x42000000});
        if (getThumbDrawable() != null) {
            // Wrapping a mutated drawable lets the tint apply to this switch alone. Setting the
            // wrapped drawable back first means getThumbDrawable on the next line returns the
            // drawable that takes the tint.
            setThumbDrawable(DrawableCompat.wrap(getThumbDrawable().mutate()));
            DrawableCompat.setTintList(getThumbDrawable(), thumbColors);
        }
        if (getTrackDrawable() != null) {
            // Same wrap-then-tint order as for the thumb.
            setTrackDrawable(DrawableCompat.wrap(getTrackDrawable().mutate()));
            DrawableCompat.setTintList(getTrackDrawable(), trackColors);
        }
    }
}
