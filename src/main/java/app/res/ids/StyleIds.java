/*
 * Integer constants naming style resources. Widget_Support_CoordinatorLayout is set in the static
 * initializer, so unlike the inline fields it is not a compile-time constant and is read from this
 * class at run time instead of being copied into callers.
 */
package app.res.ids;

/**
 * Style resource identifier constants.
 */
@SuppressWarnings("unused")
public final class StyleIds {
  public static final int TextAppearance_Compat_Notification = 0x7f1101af;
  public static final int TextAppearance_Compat_Notification_Info = 0x7f1101b0;
  public static final int TextAppearance_Compat_Notification_Line2 = 0x7f1101b2;
  public static final int TextAppearance_Compat_Notification_Time = 0x7f1101b5;
  public static final int TextAppearance_Compat_Notification_Title = 0x7f1101b7;
  public static final int Widget_Compat_NotificationActionContainer = 0x7f1102a2;
  public static final int Widget_Compat_NotificationActionText = 0x7f1102a3;
  public static final int Widget_Support_CoordinatorLayout;

  static {
    Widget_Support_CoordinatorLayout = 0x7f11030a;
  }
}
