package com.pelvivio.aps.runner.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelvivio.aps.runner.model.data.trainer.Trainer;

public class TrainerViewUtils {

    /**
     * Set a views background color to the trainers theme color
     */
    public static void setTrainerBackground(Context context, Trainer trainer, View view) {
        // The theme's header background color resource is the trainer's color.
        TrainerViewUtils.setBackgroundColorRes(context, view, trainer.getTheme().getHeaderBackgroundColor());
    }

    /**
     * Tint an Imageview with the current trainers theme color
     */
    public static void setTrainerTint(Context context, Trainer trainer, ImageView v) {
        TrainerViewUtils.setImageTint(context, v, trainer.getTheme().getHeaderBackgroundColor());
    }

    /**
     * Tint an Imageview with the color resource id
     */
    public static void setImageTint(Context context, ImageView v, int colorId) {
        // Goes through BitmapHelper.tintImageView, which needs the view to hold a BitmapDrawable.
        BitmapHelper.tintImageView(v, ContextCompat.getColor(context, colorId));
    }

    /**
     * Tint an Imageview with the color
     */
    public static void setImageTint(ImageView v, int color) {
        // Takes a color value that has already been resolved, not a resource id.
        BitmapHelper.tintImageView(v, color);
    }


    /**
     * Get the color from trainer
     */
    public static int getTrainerColor(Context context, Trainer trainer) {
        // Resolves the theme's color resource through ContextCompat.getColor.
        return ContextCompat.getColor(context, trainer.getTheme().getHeaderBackgroundColor());
    }

    /**
     * Set the background color
     */
    public static void setBackgroundColorRes(Context context, View view, int colorId) {
        view.setBackgroundColor(ContextCompat.getColor(context, colorId));
    }
}
