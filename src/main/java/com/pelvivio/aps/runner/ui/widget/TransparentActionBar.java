/*
 * Builds its whole view tree in code. Two horizontal LinearLayouts pinned to the left and right
 * edges hold each slot's icon and text, and a single-line title is centred between them. Every
 * slot view starts GONE, and each setter shows one of a slot's icon or text while hiding the
 * other, so a slot never shows both. Colours are kept apart from content: trainer,
 * backgroundVisible and rightTextColor are stored, and applyStyle derives the painted colours from
 * them whenever one changes. Many public methods are plain aliases that forward to one shared
 * setter.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

/**
 * The app's own title bar, placed in the screen layouts (id transparentActionBar or actionBar) and
 * configured by the hosting activity or the fragment on top: a title in the centre, a left slot
 * (back arrow, icon or text action) and a right slot (icon or text action) with a second icon
 * before it. Its background is transparent unless made visible; it then takes the header colour
 * of the trainer it was given.
 * <p>
 * The right text action carries the id {@code viewActionBarRight}, so that screens which look it
 * up (the passport screens) find it.
 */
public class TransparentActionBar extends RelativeLayout {

    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    /**
     * Shown only when the background is visible and the trainer gives no header colour.
     */
    private static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;

    private TextView centerText;
    private ImageView leftIcon;
    private TextView leftText;
    private ImageView rightIcon;
    private TextView rightText;
    private ImageView secondRightIcon;

    /** Trainer whose colours the bar shows; null for the default style. */
    private Trainer trainer;
    /**
     * False by default, so a new bar is transparent.
     */
    private boolean backgroundVisible;
    private int textColor = DEFAULT_TEXT_COLOR;
    /**
     * Kept apart from textColor because setRightTextColor sets it on its own and applyStyle never
     * overwrites it with the trainer's text colour. Only reset brings it back to white.
     */
    private int rightTextColor = DEFAULT_TEXT_COLOR;

    public TransparentActionBar(Context context) {
        super(context);
        init(context);
    }

    public TransparentActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TransparentActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int padding = dp(8);
        setPadding(padding, 0, padding, 0);
        // 48dp minimum height, with 8dp padding at the sides only.
        setMinimumHeight(dp(48));

        LinearLayout left = new LinearLayout(context);
        left.setOrientation(LinearLayout.HORIZONTAL);
        left.setGravity(Gravity.CENTER_VERTICAL);
        // Full height with centred gravity keeps the slot's icon and text vertically centred in
        // the bar.
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(left, leftParams);

        leftIcon = createIcon(context);
        left.addView(leftIcon);
        leftText = createText(context);
        left.addView(leftText);

        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.HORIZONTAL);
        right.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(right, rightParams);

        // Added before rightIcon, so the second icon sits to the left of the right action.
        secondRightIcon = createIcon(context);
        right.addView(secondRightIcon);
        rightIcon = createIcon(context);
        right.addView(rightIcon);
        rightText = createText(context);
        rightText.setId(R.id.viewActionBarRight);
        right.addView(rightText);

        centerText = new TextView(context);
        centerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        centerText.setSingleLine(true);
        centerText.setEllipsize(TextUtils.TruncateAt.END);
        centerText.setGravity(Gravity.CENTER);
        LayoutParams centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centerParams.addRule(CENTER_IN_PARENT);
        // The 56dp margins on both sides keep the centred title clear of the side slots.
        centerParams.leftMargin = dp(56);
        centerParams.rightMargin = dp(56);
        addView(centerText, centerParams);

        // Must come after all child views exist, since both calls change their visibility,
        // listeners and colours.
        clearButtons();
        applyStyle();
    }

    private ImageView createIcon(Context context) {
        ImageView icon = new ImageView(context);
        int size = dp(40);
        icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        // CENTER_INSIDE shrinks larger drawables to fit the 40dp square and never enlarges smaller
        // ones.
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setVisibility(GONE);
        return icon;
    }

    private TextView createText(Context context) {
        TextView text = new TextView(context);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setAllCaps(true);
        int padding = dp(8);
        text.setPadding(padding, padding, padding, padding);
        text.setVisibility(GONE);
        return text;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /*
     * Title
     */

    public void setCenterText(int resId) {
        // A resource id of 0 means no title; null then becomes an empty string in the overload
        // below.
        setCenterText(resId != 0 ? getContext().getText(resId) : null);
    }

    public void setCenterText(CharSequence text) {
        centerText.setText(text != null ? text : "");
    }

    /**
     * Sets the title and shows or hides the back arrow.
     */
    public void setTitle(int resId, boolean showBack) {
        setCenterText(resId);
        setBackButtonVisible(showBack);
    }

    public void setTitle(CharSequence text, boolean showBack) {
        setCenterText(text);
        setBackButtonVisible(showBack);
    }

    /*
     * Left slot
     */

    /**
     * Shows the back arrow; a click goes back in the hosting activity.
     */
    public void showBackButton() {
        showBackButton(null);
    }

    /**
     * Shows the back arrow with the given click action (null: back in the hosting activity).
     */
    public void showBackButton(OnClickListener listener) {
        leftText.setVisibility(GONE);
        leftIcon.setImageResource(R.drawable.ic_back_white);
        // With no listener given, the arrow falls back to pressing back in the hosting activity.
        leftIcon.setOnClickListener(listener != null ? listener : v -> goBack());
        leftIcon.setVisibility(VISIBLE);
    }

    /**
     * Hiding goes through hideLeftButton, so false also hides a text action in the left slot, not
     * just the arrow.
     */
    public void setBackButtonVisible(boolean visible) {
        if (visible) {
            showBackButton();
        } else {
            hideBackButton();
        }
    }

    /**
     * Shows the back arrow with the given click action.
     */
    public void setOnBackClickListener(OnClickListener listener) {
        // This and the three methods after it all show the back arrow. A null listener still shows
        // it, with the default back action.
        showBackButton(listener);
    }

    public void setLeftClickListener(OnClickListener listener) {
        showBackButton(listener);
    }

    public void setLeftButtonClickListener(OnClickListener listener) {
        showBackButton(listener);
    }

    public void setNavigationClickListener(OnClickListener listener) {
        showBackButton(listener);
    }

    /**
     * Hides both left views but keeps their listeners and text.
     */
    public void hideBackButton() {
        hideLeftButton();
    }

    public void hideLeftButton() {
        leftIcon.setVisibility(GONE);
        leftText.setVisibility(GONE);
    }

    /**
     * Unlike hideLeftButton, also drops the click listeners and the text, so no action from a
     * previous screen remains.
     */
    public void resetLeftButton() {
        hideLeftButton();
        leftIcon.setOnClickListener(null);
        leftText.setOnClickListener(null);
        leftText.setText("");
    }

    /**
     * Puts an icon (drawable id) or a text action (string id) in the left slot; 0 empties it.
     */
    public void setLeftButton(int resId, OnClickListener listener) {
        // setSlot picks icon or text from the resource's type.
        setSlot(leftIcon, leftText, resId, listener);
    }

    /**
     * Like {@link #setLeftButton(int, OnClickListener)}, returning the view that shows the action.
     */
    public View addLeftButton(int resId, OnClickListener listener) {
        return setSlot(leftIcon, leftText, resId, listener);
    }

    /**
     * Null or empty text hides the slot, but the listener is still set.
     */
    public void setLeftTextAction(CharSequence text, OnClickListener listener) {
        setTextSlot(leftIcon, leftText, text, listener);
    }

    /*
     * Right slot
     */

    /**
     * Puts an icon (drawable id) or a text action (string id) in the right slot; 0 empties it.
     */
    public void setRightButton(int resId, OnClickListener listener) {
        setSlot(rightIcon, rightText, resId, listener);
    }

    /**
     * Puts a text action in the right slot; null or empty text empties it.
     */
    public void setRightButton(CharSequence text, OnClickListener listener) {
        setTextSlot(rightIcon, rightText, text, listener);
    }

    /**
     * Same as setRightButton(int, OnClickListener).
     */
    public void showRightButton(int resId, OnClickListener listener) {
        setRightButton(resId, listener);
    }

    /**
     * Like {@link #setRightButton(int, OnClickListener)}, returning the view that shows the action.
     */
    public View addRightButton(int resId, OnClickListener listener) {
        return setSlot(rightIcon, rightText, resId, listener);
    }

    /**
     * Same as setRightButton(int, OnClickListener).
     */
    public void setFirstAction(int resId, OnClickListener listener) {
        setRightButton(resId, listener);
    }

    public void setRightTextAction(int resId, OnClickListener listener) {
        // An id of 0 becomes null text, which empties the right slot.
        setTextSlot(rightIcon, rightText, resId != 0 ? getContext().getText(resId) : null, listener);
    }

    /**
     * Shows the given text in the right slot, keeping its click action.
     */
    public void setRightText(CharSequence text) {
        // Unlike the other right-slot setters, this one leaves rightText's click listener as it
        // was.
        rightIcon.setVisibility(GONE);
        rightText.setText(text);
        rightText.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * @param colorRes colour resource for the right text action
     */
    public void setRightTextColor(int colorRes) {
        // Takes a colour resource id, not a colour. The resolved value is stored so that later
        // restyles keep it.
        rightTextColor = getResources().getColor(colorRes);
        rightText.setTextColor(rightTextColor);
    }

    /**
     * Hides both right views but keeps their text and listeners.
     */
    public void hideRightButton() {
        rightIcon.setVisibility(GONE);
        rightText.setVisibility(GONE);
    }

    /**
     * Also drops listeners and text, mirroring resetLeftButton.
     */
    public void resetRightButton() {
        hideRightButton();
        rightIcon.setOnClickListener(null);
        rightText.setOnClickListener(null);
        rightText.setText("");
    }

    /**
     * Puts an icon in the slot before the right one; 0 empties it.
     */
    public void setSecondRightButton(int drawableRes, OnClickListener listener) {
        // 0 hides the icon and drops its listener, so a hidden icon keeps no stale action.
        if (drawableRes == 0) {
            secondRightIcon.setVisibility(GONE);
            secondRightIcon.setOnClickListener(null);
            return;
        }
        secondRightIcon.setImageResource(drawableRes);
        secondRightIcon.setOnClickListener(listener);
        secondRightIcon.setVisibility(VISIBLE);
    }

    /**
     * Same as setSecondRightButton.
     */
    public void setSecondAction(int drawableRes, OnClickListener listener) {
        setSecondRightButton(drawableRes, listener);
    }

    /**
     * Same as setSecondRightButton.
     */
    public void setIconAction(int drawableRes, OnClickListener listener) {
        setSecondRightButton(drawableRes, listener);
    }

    /*
     * All buttons
     */

    /**
     * Empties the left, right and second right slots.
     */
    public void clearButtons() {
        // All three slots end hidden with no listeners and no text.
        resetLeftButton();
        resetRightButton();
        setSecondRightButton(0, null);
    }

    /**
     * Despite its name, this also drops listeners and text, since it forwards to clearButtons.
     */
    public void hideButtons() {
        clearButtons();
    }

    /**
     * Same as clearButtons.
     */
    public void clearActions() {
        clearButtons();
    }

    /**
     * Empties all slots and the title.
     */
    public void clear() {
        clearButtons();
        setCenterText(null);
    }

    /**
     * Empties all slots and the title and returns to the default style.
     */
    public void init() {
        // Unlike the private init(Context) that builds the views, this clears content and style.
        // backgroundVisible is left as it was.
        clear();
        reset();
    }

    public void initialize() {
        // Same as init().
        init();
    }

    /*
     * Style
     */

    /**
     * Shows the colours of the given trainer (null: the default style).
     */
    public void setTrainer(Trainer trainer) {
        this.trainer = trainer;
        applyStyle();
    }

    /**
     * Returns to the default style: no trainer colours, white text.
     */
    public void reset() {
        // backgroundVisible is kept, so a visible bar turns to the default black.
        trainer = null;
        rightTextColor = DEFAULT_TEXT_COLOR;
        applyStyle();
    }

    public void resetStyle() {
        // This and the next two methods all forward to reset.
        reset();
    }

    public void showDefaultStyle() {
        reset();
    }

    public void applyDefaultStyle() {
        reset();
    }

    /**
     * Shows or hides the background colour behind the bar.
     */
    public void setBackgroundVisible(boolean visible) {
        // The trainer is not touched; only whether its header colour is painted changes.
        backgroundVisible = visible;
        applyStyle();
    }

    private void applyStyle() {
        // Recomputed from the default each time, so a colour from a previous trainer does not
        // linger.
        textColor = DEFAULT_TEXT_COLOR;
        int background = DEFAULT_BACKGROUND_COLOR;
        if (trainer != null && trainer.getTheme() != null) {
            // A theme value of 0 means the theme does not set that colour, so the default stays.
            if (trainer.getTheme().getTextColor() != 0) {
                textColor = getResources().getColor(trainer.getTheme().getTextColor());
            }
            if (trainer.getTheme().getHeaderBackgroundColor() != 0) {
                // The colour comes from the trainer's getHeaderColor, not straight from the
                // theme's resource id.
                background = trainer.getHeaderColor(getContext(), 255);
            }
        }
        // When the background is not visible, the bar is transparent whatever the trainer's
        // colours.
        setBackgroundColor(backgroundVisible ? background : Color.TRANSPARENT);
        centerText.setTextColor(textColor);
        leftText.setTextColor(textColor);
        // The right action keeps its own colour and does not take the trainer's text colour.
        rightText.setTextColor(rightTextColor);
    }

    /*
     * Showing
     */

    public void show() {
        setVisibility(VISIBLE);
        refresh();
    }

    /**
     * Lays the bar out again after its content changed.
     */
    public void refresh() {
        // requestLayout re-measures after the slot contents change size, and invalidate repaints.
        requestLayout();
        invalidate();
    }

    public void refreshButtons() {
        // This and the four methods after it all forward to refresh.
        refresh();
    }

    public void refreshLayout() {
        refresh();
    }

    public void updateLayout() {
        refresh();
    }

    public void updateLeftButton() {
        refresh();
    }

    public void updateRightButton() {
        refresh();
    }

    /*
     * Helpers
     */

    private View setSlot(ImageView icon, TextView text, int resId, OnClickListener listener) {
        // 0 empties the slot and drops both listeners. The hidden icon is still returned.
        if (resId == 0) {
            icon.setVisibility(GONE);
            text.setVisibility(GONE);
            icon.setOnClickListener(null);
            text.setOnClickListener(null);
            return icon;
        }
        // getResources() throws Resources.NotFoundException for an unknown id. A string resource
        // becomes a text action, and any other type is treated as a drawable: R.string ids give
        // text, R.drawable ids give an icon.
        if ("string".equals(getResources().getResourceTypeName(resId))) {
            setTextSlot(icon, text, getContext().getText(resId), listener);
            return text;
        }
        text.setVisibility(GONE);
        icon.setImageResource(resId);
        icon.setOnClickListener(listener);
        icon.setVisibility(VISIBLE);
        return icon;
    }

    private void setTextSlot(ImageView icon, TextView text, CharSequence label, OnClickListener listener) {
        icon.setVisibility(GONE);
        text.setText(label);
        text.setOnClickListener(listener);
        // An empty label hides the text, but its listener stays set.
        text.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    private void goBack() {
        Context context = getContext();
        // Views are often built with a wrapper around the activity, so the chain of base contexts
        // is followed until an Activity turns up. If none is found, the click does nothing.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }
}
