/*
 * Holds named int constants, which are compile-time constants inlined into any class that reads
 * them, so a change here needs those readers rebuilt. The names sort alphabetically and the values
 * rise with them, in runs of consecutive numbers. For example, the notification entries go from
 * 2131165630 to 2131165644 with each value one above the previous, and the three fastscroll
 * entries run from 2131165401 to 2131165403.
 */
package app.ids;

public final class DimenIds {
   public static final int compat_button_inset_horizontal_material = 2131165335;
   public static final int compat_button_inset_vertical_material = 2131165336;
   public static final int compat_button_padding_horizontal_material = 2131165337;
   public static final int compat_button_padding_vertical_material = 2131165338;
   public static final int compat_control_corner_material = 2131165339;
   public static final int compat_notification_large_icon_max_height = 2131165340;
   public static final int compat_notification_large_icon_max_width = 2131165341;
   public static final int fastscroll_default_thickness = 2131165401;
   public static final int fastscroll_margin = 2131165402;
   public static final int fastscroll_minimum_range = 2131165403;
   public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165428;
   public static final int item_touch_helper_swipe_escape_max_velocity = 2131165429;
   public static final int item_touch_helper_swipe_escape_velocity = 2131165430;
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
}
