/*
 * Base activity that installs a shared layout with a title bar, colours that bar from the current
 * trainer's theme, and lets subclasses swap in their own content layout. onCreate sets the base
 * layout, looks up the bar's views, shows the default back button, applies the colour, then calls
 * inflateCustomLayout and adjustContentTopMargin. Those two consult subclass hooks
 * (getCustomLayoutRes, shouldAdjustTopMargin) whose defaults change nothing. The resolved colour
 * is kept in titleBarColor so setTitleBarAlpha can later recombine it with a new alpha. The view
 * fields are null until onCreate has run, so the setters below depend on it.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

import graphics.ColorTools;

/**
 * Activity with a fixed title bar above its content.
 */
public abstract class AbsFixedHeaderActivity extends CommunityBaseActivity {
    /**
     * Views of the title bar, looked up in onCreate from the base layout and null before that.
     */
    private View titleBarLayout;
    private TextView titleView;
    private ImageView backButton;
    private ImageView rightButton;
    /**
     * Opaque header colour resolved from the trainer theme; setTitleBarAlpha reapplies it with a
     * new alpha, so it must be set before that call.
     */
    private int titleBarColor;

    /**
     * Replaces the base content container with the subclass layout at the same child index inside
     * layout_root, so the sibling order of layout_root is kept. A result of 0 or below from
     * getCustomLayoutRes leaves the base content untouched.
     */
    private void inflateCustomLayout() {
        int customLayoutRes = getCustomLayoutRes();
        if (customLayoutRes > 0) {
            /**
             * Get the layout_root view, which is existing in the view Hierarchy.
             */
            ViewGroup touchRootView = findViewById(R.id.layout_root);
            /**
             * Position of the base content view
             */
            int contentIndex = touchRootView.indexOfChild(findViewById(com.facebook.R.id.content));
            /**
             * Replace the base content view with the custom layout at the same position.
             */
            touchRootView.removeViewAt(contentIndex);
            View customLayout = View.inflate(this, getCustomLayoutRes(), null);
            // Inserted with -1 for both width and height, which is MATCH_PARENT in Android layout
            // params.
            touchRootView.addView(customLayout, contentIndex, new ViewGroup.LayoutParams(-1, -1));
        }
    }

    /**
     * Reads the current trainer from the application and resolves its theme's header colour
     * resource; the trainer and its theme must be non-null here.
     */
    private void applyTitleBarColor() {
        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        titleBarColor = ContextCompat.getColor(this, trainer.getTheme().getHeaderBackgroundColor());
        titleBarLayout.setBackgroundColor(titleBarColor);
    }

    /**
     * When a subclass opts in, pushes the content container down by the title bar height so the
     * bar does not cover it. The cast requires the content container's parent to be a
     * RelativeLayout.
     */
    private void adjustContentTopMargin() {
        if (!shouldAdjustTopMargin()) {
            return;
        }

        FrameLayout baseLayout = findViewById(com.facebook.R.id.content);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) baseLayout.getLayoutParams();
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.community_title_bar_height);
    }

    /**
     * Show the back button.
     */
    public void showBackButton() {
        // No null check here, so this only works after onCreate has looked up backButton; onCreate
        // calls it, so every subclass starts with the white back icon wired to the activity's back
        // handling.
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.ic_back_white);
        backButton.setOnClickListener((v) -> onBackPressed());
    }

    /**
     * Shows the back button with the given image and click listener.
     */
    public void setBackButton(int drawableId, View.OnClickListener listener) {
        // Ignored before onCreate has looked up the button; otherwise it replaces the default icon
        // and listener set by showBackButton.
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setImageResource(drawableId);
            backButton.setOnClickListener(listener);
        }
    }

    public void setTitleText(String titleText) {
        String title;
        if (titleText == null) {
            title = null;
        } else {
            title = titleText;
        }
        // Does nothing until onCreate has found the title view.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleResId(int titleResId) {
        if (titleView != null) {
            titleView.setText(titleResId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_header_base);

        // The lookups come first because showBackButton and applyTitleBarColor use these fields
        // right after.
        titleBarLayout = findViewById(R.id.layout_title_bar);
        titleView = findViewById(R.id.text_view_title);
        backButton = findViewById(R.id.image_view_back);
        rightButton = findViewById(R.id.image_view_right);

        showBackButton();
        int titleBarHeight = getResources().getDimensionPixelSize(R.dimen.community_title_bar_height);
        applyTitleBarColor();
        // The content layout is swapped before the top margin is adjusted.
        inflateCustomLayout();
        adjustContentTopMargin();
    }

    /**
     * Set the alpha of title bar. (transparent or solid)
     *
     * @param alpha
     */
    public void setTitleBarAlpha(float alpha) {
        // Alphas above 1 are capped at 1.
        if (alpha > 1.0f) {
            alpha = 1.0f;
        }
        // Scaled and truncated, e.g. 1.0 gives 242 and 0.5 gives 121 (from 121.125), then combined
        // with the saved theme colour; this needs onCreate to have run first.
        int colorAlpha = (int) (alpha * 242.25f);
        titleBarLayout.setBackgroundColor(ColorTools.setAlpha(titleBarColor, colorAlpha));
    }

    /**
     * @return layout resource that replaces the content view, or 0 for none
     */
    protected int getCustomLayoutRes() {
        return 0;
    }

    /**
     * Hook: return true to offset the content container below the title bar; the default false
     * leaves the content margin as the layout defines it.
     */
    protected boolean shouldAdjustTopMargin() {
        return false;
    }
}
