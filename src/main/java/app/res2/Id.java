/*
 * Lists named int constants sorted by name, with values strictly ascending in that same order, so
 * no value repeats. As compile-time constants, they are copied into each class that reads them. A
 * changed value only takes effect where those callers are recompiled.
 */
package app.res2;

public final class Id {
    public static final int accessibility_action_clickable_span = 2131296269;
    /**
     * Custom action names sort as text. So _1 (2131296271) is followed by _10 (2131296272), and _2
     * comes later at 2131296282. An action index cannot be turned into a value by adding it to _0.
     */
    public static final int accessibility_custom_action_0 = 2131296270;
    public static final int accessibility_custom_action_1 = 2131296271;
    public static final int accessibility_custom_action_10 = 2131296272;
    public static final int accessibility_custom_action_11 = 2131296273;
    public static final int accessibility_custom_action_12 = 2131296274;
    public static final int accessibility_custom_action_13 = 2131296275;
    public static final int accessibility_custom_action_14 = 2131296276;
    public static final int accessibility_custom_action_15 = 2131296277;
    public static final int accessibility_custom_action_16 = 2131296278;
    public static final int accessibility_custom_action_17 = 2131296279;
    public static final int accessibility_custom_action_18 = 2131296280;
    public static final int accessibility_custom_action_19 = 2131296281;
    public static final int accessibility_custom_action_2 = 2131296282;
    public static final int accessibility_custom_action_20 = 2131296283;
    public static final int accessibility_custom_action_21 = 2131296284;
    public static final int accessibility_custom_action_22 = 2131296285;
    public static final int accessibility_custom_action_23 = 2131296286;
    public static final int accessibility_custom_action_24 = 2131296287;
    public static final int accessibility_custom_action_25 = 2131296288;
    public static final int accessibility_custom_action_26 = 2131296289;
    public static final int accessibility_custom_action_27 = 2131296290;
    public static final int accessibility_custom_action_28 = 2131296291;
    public static final int accessibility_custom_action_29 = 2131296292;
    /**
     * _3 sits at 2131296293, right after _29, again because the suffixes sort as text, not as
     * numbers.
     */
    public static final int accessibility_custom_action_3 = 2131296293;
    public static final int accessibility_custom_action_30 = 2131296294;
    public static final int accessibility_custom_action_31 = 2131296295;
    public static final int accessibility_custom_action_4 = 2131296296;
    public static final int accessibility_custom_action_5 = 2131296297;
    public static final int accessibility_custom_action_6 = 2131296298;
    public static final int accessibility_custom_action_7 = 2131296299;
    public static final int accessibility_custom_action_8 = 2131296300;
    public static final int accessibility_custom_action_9 = 2131296301;
    /**
     * Values stop being consecutive around here: action_container at 2131296316 is 15 past _9 at
     * 2131296301, and action_divider skips one more, to 2131296318.
     */
    public static final int action_container = 2131296316;
    public static final int action_divider = 2131296318;
    public static final int action_image = 2131296321;
    public static final int action_text = 2131296335;
    public static final int actions = 2131296341;
    /**
     * From here to line1 the gaps between neighbours vary, for example async 2131296356 and
     * blocking 2131296371, 15 apart.
     */
    public static final int async = 2131296356;
    public static final int blocking = 2131296371;
    public static final int chronometer = 2131296423;
    public static final int dialog_button = 2131296467;
    public static final int forever = 2131296549;
    public static final int icon = 2131296573;
    public static final int icon_group = 2131296575;
    public static final int info = 2131296640;
    public static final int italic = 2131296647;
    /**
     * line1 and line3 hold neighbouring values, 2131296751 and 2131296752, even though their names
     * skip 2.
     */
    public static final int line1 = 2131296751;
    public static final int line3 = 2131296752;
    public static final int normal = 2131296822;
    /**
     * The three notification_ entries run consecutively from 2131296823 to 2131296825, directly
     * after normal.
     */
    public static final int notification_background = 2131296823;
    public static final int notification_main_column = 2131296824;
    public static final int notification_main_column_container = 2131296825;
    public static final int right_icon = 2131296893;
    public static final int right_side = 2131296894;
    /**
     * The eight tag_ entries run consecutively from 2131296994 to 2131297001.
     */
    public static final int tag_accessibility_actions = 2131296994;
    public static final int tag_accessibility_clickable_spans = 2131296995;
    public static final int tag_accessibility_heading = 2131296996;
    public static final int tag_accessibility_pane_title = 2131296997;
    public static final int tag_screen_reader_focusable = 2131296998;
    public static final int tag_transition_group = 2131296999;
    public static final int tag_unhandled_key_event_manager = 2131297000;
    public static final int tag_unhandled_key_listeners = 2131297001;
    /**
     * text and text2 differ by two (2131297006 and 2131297008), not one.
     */
    public static final int text = 2131297006;
    public static final int text2 = 2131297008;
    /**
     * time and title come last in name order and carry the largest values, 2131297175 and
     * 2131297176.
     */
    public static final int time = 2131297175;
    public static final int title = 2131297176;
}
