/*
 * Shows a three-page swipeable statistics pager with a row of dot indicators that marks the
 * current page. onViewCreated attaches an adapter whose pages come from LogTabFactory by index,
 * and it registers the fragment as the page listener. It then builds the dots, and each
 * onPageSelected call recolours them so that only the selected index is white. Child pages can
 * reach the host's WorkoutHistoryPresenter through getParentPresenter when the parent fragment is
 * an AbstractLogFragment.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter;
import com.pelvivio.aps.runner.utils.ScreenUtils;

import log.stats.LogTabFactory;

public class LogStatisticsFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private PagerAdapter pagerAdapter;
    private ViewPager pager;

    private ViewGroup dotsLayout;
    private ImageView[] dotViews;

    /**
     * Creates three dots to match the adapter's page count of 3, and the two counts must stay
     * equal or updateDots would index past the array. Each dot gets 4dp, converted to pixels, on
     * its left and right, so neighbouring dots sit 8dp apart. This must run after dotsLayout has
     * been looked up.
     */
    private void initDots() {
        dotViews = new ImageView[3];
        int margin = ScreenUtils.dpToPx(4);
        int left = margin, right = margin;
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new ImageView(getContext());
            dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_gray));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(left, 0, right, 0);
            dotsLayout.addView(dotViews[i], params);
        }
        // The pager starts on page 0, so the first dot starts out white.
        dotViews[0].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_white));
    }

    /**
     * For example, position 2 makes dot 2 white and dots 0 and 1 gray. A position outside 0..2
     * leaves every dot gray.
     */
    private void updateDots(int position) {
        for (int i = 0; i < dotViews.length; i++) {
            int resId = i == position ? R.drawable.shape_dot_white : R.drawable.shape_dot_gray;
            dotViews[i].setImageDrawable(getResources().getDrawable(resId));
        }
    }

    /**
     * FragmentPagerAdapter keeps the page fragments it creates in the given manager, so getItem
     * runs only when that page's fragment does not exist yet.
     */
    private static class LogPagerAdapter extends FragmentPagerAdapter {
        public LogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return LogTabFactory.create(i);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Return the presenter from parent fragment.
     */
    public WorkoutHistoryPresenter getParentPresenter() {
        // Returns null when this fragment is not nested or its parent is another fragment type, so
        // callers must handle null.
        if (getParentFragment() != null && getParentFragment() instanceof AbstractLogFragment) {
            return ((AbstractLogFragment) getParentFragment()).getPresenter();
        }

        return null;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        updateDots(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_workout_logs_statistic, container, false);
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = view.findViewById(R.id.view_pager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        pagerAdapter = new LogPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Registering this fragment routes page changes to onPageSelected, which keeps the dots in
        // step with swipes.
        pager.addOnPageChangeListener(this);

        dotsLayout = view.findViewById(R.id.layout_pager_dots);
        initDots();
        updateDots(0);
    }
}
