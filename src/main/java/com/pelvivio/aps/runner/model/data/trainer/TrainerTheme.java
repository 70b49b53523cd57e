/*
 * Resolves a trainer's colour, drawable and style resource ids once at construction, from names
 * that end in the trainer id, and exposes them through getters. The values are resource ids rather
 * than colours, so callers resolve them through Resources, as Trainer.getHeaderColor does. Any
 * name without a matching resource yields 0. The style name is "Theme" plus the id with its first
 * letter upper-cased.
 */
package com.pelvivio.aps.runner.model.data.trainer;

import android.content.Context;

public class TrainerTheme {

    /**
     * Each field holds a resource id from getIdentifier, which is 0 when the resource is absent.
     */
    private int headerBackgroundColor;
    private int progressStartColor;
    private int progressEndColor;
    private int backgroundStartColor;
    private int backgroundEndColor;
    private int backgroundTabColor;
    private int highlightColor;
    private int textColor;
    private int chartGoalColor;
    private int seekBarDrawable;
    private int themeStyle;

    TrainerTheme(Context context, String id) {
        // With id "coach" this looks up the colour resource trainer_color_highlight_coach.
        highlightColor = context.getResources().getIdentifier(String.format("trainer_color_highlight_%s", id), "color", context.getPackageName());
        int highlightPressedColor = context.getResources().getIdentifier(String.format("trainer_color_highlight_pressed_%s", id), "color", context.getPackageName());
        textColor = context.getResources().getIdentifier(String.format("trainer_color_text_%s", id), "color", context.getPackageName());
        headerBackgroundColor = context.getResources().getIdentifier(String.format("trainer_color_header_bkg_%s", id), "color", context.getPackageName());
        progressStartColor = context.getResources().getIdentifier(String.format("trainer_color_progress_start_%s", id), "color", context.getPackageName());
        int progressMiddleColor = context.getResources().getIdentifier(String.format("trainer_color_progress_middle_%s", id), "color", context.getPackageName());
        progressEndColor = context.getResources().getIdentifier(String.format("trainer_color_progress_end_%s", id), "color", context.getPackageName());

        backgroundStartColor = context.getResources().getIdentifier(String.format("trainer_color_background_start_%s", id), "color", context.getPackageName());
        backgroundEndColor = context.getResources().getIdentifier(String.format("trainer_color_background_end_%s", id), "color", context.getPackageName());
        backgroundTabColor = context.getResources().getIdentifier(String.format("trainer_color_background_tab_%s", id), "color", context.getPackageName());
        chartGoalColor = context.getResources().getIdentifier(String.format("trainer_color_chart_goal_%s", id), "color", context.getPackageName());

        // Uses the drawable type, unlike the colour lookups above.
        seekBarDrawable = context.getResources().getIdentifier(String.format("bkg_trainer_seek_bar_%s", id), "drawable", context.getPackageName());

        // For id "coach" the style name is ThemeCoach.
        themeStyle = context.getResources().getIdentifier(String.format("Theme%s", capitalize(id)), "style", context.getPackageName());
    }

    public int getBackgroundEndColor() {
        return backgroundEndColor;
    }

    public int getBackgroundStartColor() {
        return backgroundStartColor;
    }

    public int getChartGoalColor() {
        return chartGoalColor;
    }

    public int getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getProgressEndColor() {
        return progressEndColor;
    }

    public int getProgressStartColor() {
        return progressStartColor;
    }

    public int getBackgroundTabColor() {
        return backgroundTabColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getSeekBarDrawable() {
        return seekBarDrawable;
    }

    public int getThemeStyle() {
        return themeStyle;
    }

    /**
     * Upper-cases only the first character, so "coach" becomes "Coach". An empty string throws
     * StringIndexOutOfBoundsException from substring(0, 1).
     */
    public String capitalize(String toCapitalize) {
        return toCapitalize.substring(0, 1).toUpperCase() + toCapitalize.substring(1);
    }

}
