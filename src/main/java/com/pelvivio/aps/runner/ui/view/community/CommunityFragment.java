package com.pelvivio.aps.runner.ui.view.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.domain.dm.UserSummaryWithBadges;
import com.pelvivio.aps.runner.eventbus.EmptyEvent;
import com.pelvivio.aps.runner.eventbus.HighFiveCommentNotificationEvent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.presenter.community.PostListContract;
import com.pelvivio.aps.runner.presenter.community.UserBadgesPresenterContract;
import com.pelvivio.aps.runner.presenter.community.UserBadgesView;
import com.pelvivio.aps.runner.presenter.community.UserBadgesPresenter;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment;
import com.pelvivio.aps.runner.ui.view.base.EducationCapable;
import com.pelvivio.aps.runner.ui.view.community.postlist.GuestPostListFragment;
import com.pelvivio.aps.runner.ui.view.community.postlist.PostListFragment;
import com.pelvivio.aps.runner.ui.view.education.EducationHost;
import com.pelvivio.aps.runner.ui.view.education.EducationManager;
import com.pelvivio.aps.runner.ui.widget.TabLayout;
import com.google.android.material.appbar.AppBarLayout;

import app.runner.db.LocalDataCleaner;

/**
 * The community tab: a collapsing user header above three feed tabs, plus a notification dot for
 * unread items.
 */
public class CommunityFragment extends BaseFragment implements UserBadgesView, ViewUserSummary.ActionListener, EducationCapable, EducationHost {

    private static final String TAG = CommunityFragment.class.getSimpleName();

    private UserSummaryWithBadges userSummary;
    protected long currentUserId = -1;

    private ViewPager viewPager;
    private ViewCommunityUserHeader userHeader;
    private TabLayout tabLayout;
    private View notificationPoint;
    private View titleBar;
    private int titleBarHeight;
    private UserBadgesPresenterContract presenter;

    private int lastTitleBarOffset = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_community, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new UserBadgesPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved summary is kept only when its user id passes isCurrentUser. Otherwise an empty
        // summary is shown.
        if (userSummary == null || !isCurrentUser(userSummary.getUserId())) {
            userSummary = new UserSummaryWithBadges();
        }
        userHeader.bind(userSummary, this);
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    public void onEvent(EmptyEvent event)
    {
        refreshNotificationPoint();
    }

    public void onEvent(HighFiveCommentNotificationEvent event)
    {
        refreshNotificationPoint();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshNotificationPoint();

        // check if user id has been changed
        if (RunnerAndroidApplication.isUserLoggedIn()) {
            long userId = UserSession.load().getCurrentUser().getUserId();
            if (userId != currentUserId) {
                currentUserId = userId;
                loadUserSummary();
            }
        } else {
            currentUserId = -1;
            userSummary = new UserSummaryWithBadges();
        }
        userHeader.setLoggedIn(RunnerAndroidApplication.isUserLoggedIn());
        updateTabLayoutMargin();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        presenter.attachView(this);

        titleBarHeight = getResources().getDimensionPixelSize(R.dimen.community_title_bar_height);
        titleBar = view.findViewById(R.id.layout_title_bar);
        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        titleBar.setBackgroundColor(trainer.getHeaderColor(getContext(), 0));

        viewPager = view.findViewById(R.id.view_pager);
        tabLayout = view.findViewById(R.id.tab_layout);
        userHeader = view.findViewById(R.id.view_community_user_header);
        notificationPoint = view.findViewById(R.id.view_notification_point);
        notificationPoint.setVisibility(View.GONE);
        view.findViewById(R.id.image_view_notification).setOnClickListener(v -> {
            openCommunityContainer();
        });

        CommunityPagerAdapter adapter = new CommunityPagerAdapter(getChildFragmentManager());

        userHeader.setLoggedIn(RunnerAndroidApplication.isUserLoggedIn());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(adapter);
        tabLayout.setupWithViewPager(viewPager);

        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar_layout);
        // Each change in the app bar offset restyles the title bar and the tab strip.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, offset) -> {
            updateTitleBarAlpha(offset);
        });
    }

    /**
     * The offset runs from 0 (expanded) to minus the header height (collapsed), and lower values
     * are clamped. With a 300px header and offset -150, alpha is 255*-150/-300 = 127.
     */
    private void updateTitleBarAlpha(int offset){
        int total = userHeader.getLayoutHeight() * -1;
        if (offset < total) {
            offset = total;
        }
        // Skips the work when the offset is the same as the last one applied.
        if (lastTitleBarOffset != offset) {
            Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
            titleBar.setBackgroundColor(trainer.getHeaderColor(getContext(), (int) (255f * offset / total)));
            // The tab strip only gets an opaque background once the header is fully collapsed.
            tabLayout.setBackgroundColor(trainer.getHeaderColor(getContext(), offset == total ? 255 : 0));
            tabLayout.setTranslationY(offset);

            lastTitleBarOffset = offset;
        }
    }

    private void loadUserSummary() {
        presenter.loadBadges();
    }

    private void updateTabLayoutMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabLayout.getLayoutParams();
        // Tabs sit below both the header and the title bar, and this is recomputed on each resume
        // because the header height can change after login.
        layoutParams.topMargin = userHeader.getLayoutHeight() + titleBarHeight;
        tabLayout.setLayoutParams(layoutParams);
    }

    private boolean checkLoggedIn() {
        if (getActivity() != null && !RunnerAndroidApplication.isUserLoggedIn()) {
            Intent intent = new Intent(getActivity(), CustomisePassportActivity.class);
            intent.putExtra("EXTRA_CREATE_ACCOUNT", false);
            startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * A zero timestamp is treated as belonging to the current user.
     */
    private boolean isCurrentUser(long userId) {
        return userId == 0 || (UserSession.load().getCurrentUser() != null && UserSession.load().getCurrentUser().getUserId() == userId);
    }

    public void onFollowStatusChanged(boolean isFollow) {

    }

    @Override
    public void onUnfollow(MobileUser user) {

    }

    public void onRefreshRequested() {
        loadUserSummary();
    }

    @Override
    public void onFollow(MobileUser user) {

    }

    @Override
    public void showSummary(UserSummaryWithBadges userSummary) {
        this.userSummary = userSummary;
        userHeader.bind(userSummary, this);
    }

    @Override
    public void showLoadError(Throwable throwable) {
        userSummary = new UserSummaryWithBadges();
    }

    @Override
    public String getScreenName() {
        return "Community";
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            showLoading(false);
        } else {
            hideLoading();
        }
    }

    @Override
    public String getEducationKey() {
        return getActivity().getClass().getName();
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void showEducation() {
        EducationManager.advance(this, R.id.dialog_education);
    }

    @Override
    public String getKey() {
        return getEducationKey();
    }

    @Override
    public boolean handleBackPressed() {
        if (EducationManager.isPopupShowing(getEducationKey())) {
            EducationManager.dismissAndAdvance(R.id.dialog_education, this);
            return true;
        }
        return false;
    }

    private void openCommunityContainer() {
        if (!checkLoggedIn()) {
            return;
        }
        CommunityContainerActivity.startCommunity(getActivity());
    }

    private void setNotificationPointVisible(boolean show) {
        notificationPoint.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Visibility changes go through this handler, so the dot is updated on the thread that owns
     * the handler, even when the event arrives on another thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            boolean show = bundle.getBoolean("show", false);
            setNotificationPointVisible(show);
            super.handleMessage(msg);
        }
    };

    public void refreshNotificationPoint() {
        CurrentUser currentUser = UserSession.load().getCurrentUser();
        // Without a user or a user id string the dot keeps its previous visibility.
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getUserIdString())) {
            long remoteUnreadCount = LocalDataCleaner.countUnreadHighFiveNotifications(currentUser.getUserIdString());
            boolean show = remoteUnreadCount > 0;

            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("show", show);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Page order must match between titles and feed types.
     */
    private static class CommunityPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private int tabHeight = 0;
        private String[] tabTitles = new String[] {
                "Articles",
                "Friends",
                "Public"
        };

        private PostListContract.FeedType[] feedTypes = new PostListContract.FeedType[] {
                PostListContract.FeedType.ARTICLES,
                PostListContract.FeedType.FRIENDS,
                PostListContract.FeedType.PUBLIC
        };

        private PostListFragment[] fragments = new PostListFragment[tabTitles.length];

        CommunityPagerAdapter(FragmentManager fm) {
            super(fm);
            tabHeight = RunnerAndroidApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.community_tab_height);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are created lazily and cached per position.
            if (fragments[position] == null) {
                // Only the middle tab, Friends, uses the guest list, and it gets no tab height
                // config.
                if (position == 1) {
                    fragments[position] = GuestPostListFragment.newInstance(feedTypes[position]);
                } else {
                    fragments[position] = PostListFragment.newInstance(feedTypes[position], new PostListFragment.Config(tabHeight));
                }
            }
            return fragments[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The state value is used as the page index here.
            if (fragments[state] != null) {
                fragments[state].scrollToTop();
            }
        }
    }
}
