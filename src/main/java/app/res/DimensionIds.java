/*
 * Holds integer resource identifiers for dimension resources as public constants, looked up by
 * name wherever a dimension id is needed. Most fields are compile-time constants with inline
 * values, but the two browser-actions fields are assigned in the static initializer instead.
 * Because they lack a constant initializer, javac does not inline them into other classes, and
 * they cannot serve as switch case labels or annotation values.
 */
package app.res;

public final class DimensionIds {
    public static final int browser_actions_context_menu_max_width;
    public static final int browser_actions_context_menu_min_padding;
    public static final int compat_button_inset_horizontal_material = 2131165335;
    public static final int compat_button_inset_vertical_material = 2131165336;
    public static final int compat_button_padding_horizontal_material = 2131165337;
    public static final int compat_button_padding_vertical_material = 2131165338;
    public static final int compat_control_corner_material = 2131165339;
    public static final int compat_notification_large_icon_max_height = 2131165340;
    public static final int compat_notification_large_icon_max_width = 2131165341;
    public static final int notification_action_icon_size = 2131165630;
    public static final int notification_action_text_size = 2131165631;
    public static final int notification_big_circle_margin = 2131165632;
    public static final int notification_content_margin_start = 2131165633;
    public static final int notification_large_icon_height = 2131165634;
    public static final int notification_large_icon_width = 2131165635;
    public static final int notification_main_column_padding_top = 2131165636;
    public static final int notification_media_narrow_margin = 2131165637;
    public static final int notification_right_icon_size = 2131165638;
    public static final int notification_right_side_padding_top = 2131165639;
    public static final int notification_small_icon_background_padding = 2131165640;
    public static final int notification_small_icon_size_as_large = 2131165641;
    public static final int notification_subtext_size = 2131165642;
    public static final int notification_top_pad = 2131165643;
    public static final int notification_top_pad_large_text = 2131165644;

    static {
        // Both blank finals must be assigned exactly once here, and other classes read them from
        // these fields at run time rather than from copies folded into their own code.
        browser_actions_context_menu_min_padding = 2131165270;
        browser_actions_context_menu_max_width = 2131165269;
    }
}
