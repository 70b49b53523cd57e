/*
 * Shows three swipeable statistic pages with a row of dots marking the current one. onViewCreated
 * gives the ViewPager a StatisticPagerAdapter built on the child fragment manager, passes this
 * fragment to the pager's a method, and builds the dots. The override b then repaints the dots
 * through selectDot. The count of 3 is written separately in the adapter, createDots and
 * selectDot, so all of them must change together.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.log.statistic.AbsStatisticFragment;
import com.pelvivio.aps.runner.ui.widget.DimenUtils;

public class WorkoutLogsStatisticFragment extends Fragment implements ViewPager.e_2 {

    private static final String TAG = WorkoutLogsStatisticFragment.class.getSimpleName();

    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageView[] dots;
    private ViewGroup dotsLayout;

    public WorkoutLogsStatisticFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_workout_logs_statistic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        // The child fragment manager keeps the page fragments nested inside this fragment rather
        // than in the activity.
        pagerAdapter = new StatisticPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.a(this);

        dotsLayout = (ViewGroup) view.findViewById(R.id.layout_pager_dots);
        createDots();
        selectDot(0);
    }

    /**
     * Must run after dotsLayout is found; it appends three new dots each time it is called.
     */
    private void createDots() {
        dots = new ImageView[3];

        // Each dot gets 4 dp on both sides, so neighbouring dots sit 8 dp apart.
        int dimen = DimenUtils.dpToPx(4);
        for(int i=0;i<3;i++) {
            dots[i] = new ImageView(getContext());

            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_gray));

            LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dimen, 0, dimen, 0);

            dotsLayout.addView(dots[i], params);
        }

        // The first page starts out selected, so its dot is white from the start.
        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_white));
    }

    /**
     * For idx 1 the dots become gray, white, gray; an index outside 0 to 2 leaves all three gray.
     */
    private void selectDot(int idx) {
        for(int i=0;i<3;i++) {
            int drawableId = (i==idx)?(R.drawable.shape_dot_white):(R.drawable.shape_dot_gray);
            dots[i].setImageDrawable(getResources().getDrawable(drawableId));
        }
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Passes the position it receives straight to selectDot.
     */
    @Override
    public void b(int position) {
        selectDot(position);
    }

    @Override
    public void a(int state) {

    }

    /**
     * Supplies the pages: c builds a page through AbsStatisticFragment.createFragment, and b
     * reports the fixed count of 3.
     */
    private static class StatisticPagerAdapter extends android.support.v4.app.v_2 {

        public StatisticPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment c(int position) {
            return AbsStatisticFragment.createFragment(position);
        }

        @Override
        public int b() {
            return 3;
        }
    }
}
