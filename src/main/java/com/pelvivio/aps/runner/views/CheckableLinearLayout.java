/*
 * Linear layout that acts as a Checkable, pushing its checked state to every Checkable descendant
 * and adding state_checked to its own drawable state. Descendants are collected once after
 * inflation, so Checkable views added later are not updated. A click toggles the state before the
 * normal click handling runs.
 */
package com.pelvivio.aps.runner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    /**
     * Merged into the drawable state only while checked, so state-list backgrounds can pick their
     * checked item.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean checked;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Maintain a list of child Checkables as we need to update them
    private final List<Checkable> checkables = new ArrayList<Checkable>();

    @Override
    protected void onFinishInflate() {
        // Only called when the layout is inflated from XML, so building it in code leaves the list
        // empty.
        super.onFinishInflate();
        findCheckableChildren(this);
    }

    private void findCheckableChildren(View v) {
        // Walks the whole subtree depth-first and skips the layout itself, which would otherwise
        // recurse into setChecked.
        if (v != this && v instanceof Checkable) {
            checkables.add((Checkable) v);
        }
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                findCheckableChildren(vg.getChildAt(i));
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        for (Checkable c : checkables) {
            c.setChecked(checked);
        }

        // Makes the framework call onCreateDrawableState again so the background reflects the new
        // state.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // Toggling first means click listeners reached through super.performClick already see the
        // new checked value.
        toggle();
        return super.performClick();
    }

    /**
     * Required to update the drawable state such that the drawable will show a
     * different state depending on whether the layout is checked or not
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
