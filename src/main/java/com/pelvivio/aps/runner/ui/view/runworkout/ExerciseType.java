/*
 * Maps integer codes to kinds of workout exercise and finds each kind's drawable resource IDs by
 * name. parse looks codes up in a static map that the static block fills once, keyed by each
 * constant's value.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The codes are not contiguous. No constant uses 3, so parse(3) returns null.
 */
public enum ExerciseType {
    get_ready(-1),
    warm_up(0),
    walk(1),
    jog(2),
    cool_down(4),
    tempo_run(5),
    steady_run(6),
    fast_run(7);

    private static final String ICON_BLACK_RES_TEMPLATE = "ic_black_ex_type_%s";
    private static final String ICON_RES_TEMPLATE = "ic_ex_type_%s";
    private static final String DRAWABLE_TYPE = "drawable";

    /**
     * A new constant also needs its own put in the static block, or parse returns null for its
     * code.
     */
    private static Map<Integer, ExerciseType> typeMap = new HashMap<>();

    static {
        typeMap.put(get_ready.value, get_ready);
        typeMap.put(warm_up.value, warm_up);
        typeMap.put(walk.value, walk);
        typeMap.put(jog.value, jog);
        typeMap.put(cool_down.value, cool_down);
        typeMap.put(tempo_run.value, tempo_run);
        typeMap.put(steady_run.value, steady_run);
        typeMap.put(fast_run.value, fast_run);
    }

    private int value;

    ExerciseType(int value) {
        this.value = value;
    }

    /**
     * Returns null for any code without a constant, for example 3 or 8.
     */
    public static ExerciseType parse(int value) {
        return typeMap.get(value);
    }

    public int getBlackIconRes(Context context) {
        // For example, walk gives "ic_black_ex_type_walk". Locale.US keeps the formatted name the
        // same whatever the device locale. getIdentifier returns 0 when the app package has no
        // drawable with that name.
        final String blackIconName = String.format(Locale.US, ICON_BLACK_RES_TEMPLATE, name());
        return context.getResources().getIdentifier(blackIconName, DRAWABLE_TYPE,
                context.getPackageName());
    }

    public int getIconRes(Context context) {
        final String iconName = String.format(Locale.US, ICON_RES_TEMPLATE, name());
        return context.getResources().getIdentifier(iconName, DRAWABLE_TYPE,
                context.getPackageName());
    }
}
