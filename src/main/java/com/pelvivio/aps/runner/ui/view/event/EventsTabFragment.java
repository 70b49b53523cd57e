/*
 * Hosts the events screen: a collapsing header above a two-page pager, with all events on page 0
 * and favorite events on page 1. Choosing the favorites tab while logged out is refused and opens
 * passport setup instead. When that screen returns with request code 4001 and the user is logged
 * in, the favorites page is selected and refreshed. showingEvents remembers the selected page
 * across pause and resume. Every activity result is forwarded to both pages, which is how the
 * filter screen started here reaches AllEventsFragment, and app-bar scrolling drives the header's
 * colors, fade and tab position.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import toast.ToastHelper;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment;
import com.pelvivio.aps.runner.ui.widget.MainBackgroundView;
import com.pelvivio.aps.runner.ui.widget.SwipeControlViewPager;
import com.pelvivio.aps.runner.ui.widget.TabLayout;
import com.google.android.material.appbar.AppBarLayout;

public class EventsTabFragment extends BaseFragment {
    private TabLayout tabLayout;
    private SwipeControlViewPager viewPager;

    private EventsPagerAdapter pagerAdapter;

    /**
     * True while page 0 should be shown. onPause saves it from the pager and selectTab applies it.
     */
    private boolean showingEvents = true;

    /**
     * Last offset applied by updateHeaderOffset, so repeated callbacks with the same offset skip
     * the redraw.
     */
    private int headerOffset = -1;

    private View titleBar;
    private View titleText;

    private void openFilters() {
        // The filter screen's result comes back to this fragment, and onActivityResult passes it
        // on to the pages.
        BaseEventListFragment.launchFilterActivity(this);
    }

    private void openSearch() {
        startActivity(new Intent(getActivity(), EventSearchActivity.class));
    }

    private void openPassportSetup () {
        // Stays on the all-events page until onActivityResult confirms that the user has logged
        // in.
        showingEvents = true;
        startActivityForResult(new Intent(getActivity(), CustomisePassportActivity.class).putExtra("EXTRA_CREATE_ACCOUNT", false), 4001);
    }

    private void updateHeaderOffset(int verticalOffset) {
        Resources resources = getResources();
        // Offsets are negative while the header collapses, so the limit is minus the header
        // height, and offsets below it are clamped to it.
        final int limit = -1 * resources.getDimensionPixelSize(R.dimen.event_actual_header_height);
        if (verticalOffset < limit) {
            verticalOffset = limit;
        }
        if (headerOffset != verticalOffset) {
            final Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
            // Example: with a 200 px header, limit is -200, and an offset of -100 gives (-100 *
            // 255) / -200 = 127, so the title bar is about half opaque; at -200 it reaches 255.
            final int alpha = (int) (((float) verticalOffset) * 255 / limit);
            titleBar.setBackgroundColor(trainer.getHeaderColor(getContext(), alpha));
            // The tab bar gets an opaque background only once the header is fully collapsed, and
            // it is translated by the same offset.
            tabLayout.setBackgroundColor(trainer.getHeaderColor(getContext(),  verticalOffset == limit ? 255 : 0));
            tabLayout.setTranslationY((float)verticalOffset);
            titleText.setAlpha(alpha / 255.0f);
            headerOffset = verticalOffset;
        }
    }

    private void selectTab (final boolean force) {
        // Does nothing before onViewCreated has set the pager.
        if (viewPager == null) {
            return;
        }
        if (showingEvents) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
            // Only a forced selection, as after passport setup, reloads the favorites page.
            if (force) {
                if (pagerAdapter != null) {
                    pagerAdapter.refreshEventsPage();
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Result of the passport setup
            case 4001:
                if (RunnerAndroidApplication.isUserLoggedIn()) {
                    showingEvents = false;
                    selectTab(true);
                }
                break;
        }
        // Every result, including the filter screen's request code 10, is passed to both pages.
        if (pagerAdapter != null) {
            pagerAdapter.forwardActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showingEvents = true;

        pagerAdapter = new EventsPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_events, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        showingEvents = viewPager.getCurrentItem() == 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A favorites selection is dropped if the user is no longer logged in.
        if (! showingEvents && ! RunnerAndroidApplication.isUserLoggedIn()) {
            showingEvents = true;
        }
        selectTab(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();

        titleBar = view.findViewById(R.id.layout_title_bar);
        titleBar.setBackgroundColor(trainer.getHeaderColor(getContext(), 0));
        titleText = view.findViewById(R.id.tv_title);

        final MainBackgroundView backgroundView = view.findViewById(R.id.view_main_background);
        backgroundView.applyBackground(trainer.getTrainerId(), R.drawable.bg_events);

        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagingEnabled(false);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabSwitchListener(position -> {
            // Returning false refuses the switch, and logged-out users are sent to passport setup
            // instead of seeing favorites.
            if (position == 1 && ! RunnerAndroidApplication.isUserLoggedIn()) {
                openPassportSetup();
                return false;
            }
            return true;
        });

        final TextView tvTitle = view.findViewById(R.id.tv_5k_event_title);
        final Spannable title = new SpannableString(getString(R.string.tab_events));
        final int color = ToastHelper.getAccentColor(getContext());
        // Colors the title's second character with the accent color, so tab_events needs at least
        // two characters or setSpan throws.
        title.setSpan(new ForegroundColorSpan(color), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTitle.setText(title);

        final View searchButton = view.findViewById(R.id.image_view_search);
        searchButton.setOnClickListener(clicked -> openSearch());

        final View filterButton = view.findViewById(R.id.image_view_filter);
        filterButton.setOnClickListener(clicked -> openFilters());

        final AppBarLayout appBarLayout = view.findViewById(R.id.app_bar_layout);
        // Each offset change recomputes the header's appearance.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, verticalOffset) -> updateHeaderOffset(verticalOffset));
    }

    @Override
    public String getScreenName() {
        return "Events";
    }

    // Nested classes

    private static class EventsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Caches the two pages so that refreshEventsPage and forwardActivityResult can reach them;
         * getCount returns its length, 2.
         */
        private Fragment[] fragments = new Fragment[2];

        EventsPagerAdapter (final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        public void refreshEventsPage() {
            // Slot 1 holds the FavoriteEventsFragment created by getItem, or the fragment restored
            // there by instantiateItem.
            if (fragments != null && fragments[1] != null) {
                ((FavoriteEventsFragment) fragments[1]).onRefresh();
            }
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Position 0 is the all-events list, and any other position is favorites.
            return (position == 0 ? "All" : "Favorites");
        }

        @Override
        public Fragment getItem(final int position) {
            // Pages are created on first request and cached, so repeated calls return the same
            // fragment.
            if (fragments[position] == null) {
                if (position == 0) {
                    fragments[position] = new AllEventsFragment();
                } else {
                    fragments[position] = new FavoriteEventsFragment();
                }
            }
            return fragments[position];
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Restored pages come back here without getItem, so keep whichever fragment is used.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        public void forwardActivityResult (final int requestCode, final int resultCode, Intent data) {
            if (fragments[0] != null) {
                fragments[0].onActivityResult(requestCode, resultCode, data);
            }
            if (fragments[1] != null) {
                fragments[1].onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
