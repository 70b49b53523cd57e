/*
 * Extends the Material TabLayout by overriding selectTab, which the base class uses to change the
 * selected tab. A listener can refuse a switch before anything is selected. A refused switch
 * leaves the selection, the indicator and any tied pager as they were.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tab strip of the tabbed screens (community, connections, events), tied to their view pager
 * with {@link #setupWithViewPager}. A screen may veto a switch to a tab through a
 * {@link TabSwitchListener}, e.g. to send a signed-out user to sign in instead.
 */
public class TabLayout extends com.google.android.material.tabs.TabLayout {

    /**
     * Asked before another tab is selected.
     */
    public interface TabSwitchListener {
        /**
         * @param position the tab about to be selected
         * @return false to stay on the current tab
         */
        boolean onTabSwitch(int position);
    }

    /**
     * Null means every switch is allowed.
     */
    private TabSwitchListener tabSwitchListener;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTabSwitchListener(TabSwitchListener tabSwitchListener) {
        this.tabSwitchListener = tabSwitchListener;
    }

    @Override
    public void selectTab(Tab tab, boolean updateIndicator) {
        // The listener is asked only about a real change. A null tab, which clears the selection,
        // and a tap on the already selected tab both go straight to the base class.
        if (tab != null && tabSwitchListener != null && tab.getPosition() != getSelectedTabPosition()
                && !tabSwitchListener.onTabSwitch(tab.getPosition())) {
            return;
        }
        super.selectTab(tab, updateIndicator);
    }
}
