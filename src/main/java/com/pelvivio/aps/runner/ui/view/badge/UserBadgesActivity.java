/*
 * Lists a user's badges as BadgeGroupViews, with an earned/total count and a title bar that fades
 * in as the content scrolls. A userId of 0, the default when no id extra is given, means the
 * current user. A badge package from the intent is bound directly. Otherwise loadBadges either
 * starts a sync for the current user and waits for a StateChangedEvent, or loads another user's
 * badges off the main thread. badgeLoader and loadSubscription are shared by every load, so only
 * the latest subscription can bind.
 */
package com.pelvivio.aps.runner.ui.view.badge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.eventbus.StateChangedEvent;
import com.pelvivio.aps.runner.ui.view.community.AbsFixedHeaderActivity;
import com.pelvivio.aps.runner.ui.widget.badge.BadgeGroupView;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.pelvivio.runner.dataset.badge.BadgeGroup;
import com.pelvivio.runner.dataset.badge.BadgeManager;
import com.pelvivio.runner.dataset.badge.BadgePackage;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.Locale;

import badges.Initializer;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

public class UserBadgesActivity extends AbsFixedHeaderActivity {
    private static final String TAG = UserBadgesActivity.class.getSimpleName();

    private long userId;
    private String userName;
    private BadgePackage badgePackage;
    private View mineNoBadgesView;//shown when the current user has no badges
    private View noBadgesView;//noBadges Without icon in another user's content space
    private TextView earnedCountView;//Count value of badges won by the user
    private TextView totalCountView;//Total number of badges
    private LinearLayout groupsLayout;

    /**
     * The scroll range over which the title bar goes from transparent to opaque: header height
     * minus title bar height.
     */
    private int maxHeaderScroll = 0;
    /**
     * The last clamped scroll value applied, so repeated events at the same step skip
     * setTitleBarAlpha.
     */
    private int lastScrollStep = 0;
    private View progressBar;
    private NestedScrollView scrollView;
    private View badgeCountLayout;//holds the earned and total badge counts

    private Initializer badgeLoader;
    private Disposable loadSubscription;

    private boolean syncRequested;

    /**
     * The title, back button and starting transparency are set by inflateCustomLayout instead.
     */
    protected void setupHeader() {
        // Don't do anything here
    }

    /**
     * After a logout the badges are loaded again, so the screen shows what is left to see.
     */
    @Override
    protected void onPendingRefresh() {
        // With startSync false, the current user's screen only starts a sync when none is running,
        // while another user's badges are fetched right away.
        loadBadges(false);
    }

    @Override
    protected int getCustomLayoutRes() {
        return R.layout.activity_sub_badges;
    }

    private void inflateCustomLayout() {
        // The own-badges title is used only for userId 0. Alpha starts at 0 so that
        // updateHeaderAlpha can fade the bar in.
        final int id = 0L == userId ? R.string.badge_label_my_badges : R.string.badge_label_badges;
        setTitleResId(id);
        setBackButton(R.drawable.ic_back_white, (v) -> finish());
        setTitleBarAlpha(0.0f);
    }

    protected boolean useCustomLayout() {
        return true;
    }

    private void applyTitleBarColor() {
        // Sizes the other-user empty view to the screen height minus the header mask and header
        // heights.
        int noBadgesViewHeight = ScreenUtils.getScreenHeight() - getResources().getDimensionPixelSize(
                R.dimen.badges_header_mask_height) - getResources().getDimensionPixelSize(R.dimen.badges_header_height);
        noBadgesView.getLayoutParams().height = noBadgesViewHeight;
    }

    public static void start(Context context, BadgePackage badgePackage) {
        // No user id is passed, so the screen opens with userId 0, the current user.
        start(context, null, null, badgePackage);
    }

    private void bindPackage( BadgePackage downloadedBadgePackage) {
        this.badgePackage = downloadedBadgePackage;
        // Three cases. The own screen without earned badges shows its own empty view and still
        // lists the groups. Another user's screen without badges shows only noBadgesView. Any
        // earned badge lists the groups. For 3 earned of 40, the counts read 3 and /40.
        final boolean hasBadges = badgePackage.getEarnedCount() > 0;
        final boolean isMine = 0 == userId;
        final boolean showMineNoBadges = isMine && !hasBadges;

        mineNoBadgesView.setVisibility(showMineNoBadges ? View.VISIBLE : View.GONE);
        noBadgesView.setVisibility(!hasBadges && !isMine ? View.VISIBLE : View.GONE);
        groupsLayout.setVisibility(hasBadges || isMine ? View.VISIBLE : View.GONE);
        earnedCountView.setText(String.valueOf(badgePackage.getEarnedCount()));
        totalCountView.setText(String.format(Locale.US, "/%d", badgePackage.getTotalCount()));

        // Cleared first so that binding again after a sync or refresh does not duplicate groups.
        groupsLayout.removeAllViews();
        if (hasBadges || isMine) {
            for (BadgeGroup grp : badgePackage.getBadgeGroups()) {
                BadgeGroupView groupView = createGroupView(grp);
                groupsLayout.addView(groupView);
            }
        }
        showProgress(false);
    }

    private void updateHeaderAlpha(int scrollY) {
        // Clamped to maxHeaderScroll. With a 200 px range, scrollY 50 gives alpha 0.25, and
        // scrollY 300 clamps to 200 for full opacity.
        scrollY = scrollY > maxHeaderScroll ? maxHeaderScroll : scrollY;
        if (lastScrollStep != scrollY) {
            float alpha = maxHeaderScroll == 0 ? 1.0f : (float)scrollY / maxHeaderScroll ;
            setTitleBarAlpha(alpha);
            lastScrollStep = scrollY;
        }
    }

    private void loadBadges(boolean startSync) {
        showProgress(true);
        Observable<BadgePackage> observable = null;
        // Created lazily and then reused, so later calls query the same loader.
        if (badgeLoader == null) {
            badgeLoader = new Initializer();
        }
        if (0L == userId) {
            if (!startSync) {
                // without a sync request only start a sync; results arrive via the sync event
                if (!badgeLoader.isSyncing()) {
                    badgeLoader.startSync();
                }
                // Returns with the progress bar still showing; a later bindPackage hides it.
                return;
            }
            observable = badgeLoader.loadMyBadges();
        } else {
            observable = badgeLoader.loadUserBadges(userId);
        }
        // Disposes any earlier load so that an older result cannot overwrite a newer one.
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        // Loads on the computation scheduler and binds on the main thread, because bindPackage
        // touches views. A failure binds an empty package so the progress bar still goes away.
        loadSubscription = observable.subscribeOn(Schedulers.computation())
                .observeOn(MainThreadScheduler.get())
                .subscribe(badgePackage -> {
                    bindPackage(badgePackage);
                }, throwable -> {
                    Log.e(TAG, "LoadUserBadgesError", throwable);
                    bindPackage(BadgeManager.getInstance().createEmptyPackage());
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxHeaderScroll = getResources().getDimensionPixelSize(R.dimen.badges_header_height) -
                getResources().getDimensionPixelSize(R.dimen.community_title_bar_height);
        userId = getIntent().getLongExtra("userId", 0);
        userName = getIntent().getStringExtra("userName");
        badgePackage = getIntent().getParcelableExtra("userBadgePackage");

        inflateCustomLayout();
        mineNoBadgesView = findViewById(R.id.view_mine_no_badges);
        noBadgesView = findViewById(R.id.view_no_badges);
        earnedCountView = findViewById(R.id.text_view_badge_count_earned);
        totalCountView = findViewById(R.id.text_view_badge_count_total);
        groupsLayout = findViewById(R.id.layout_badge_groups);
        progressBar = findViewById(com.facebook.R.id.progress_bar);
        // Both empty views start hidden until bindPackage decides which one applies.
        noBadgesView.setVisibility(View.GONE);
        mineNoBadgesView.setVisibility(View.GONE);
        badgeCountLayout = findViewById(R.id.layout_badge_count);
        applyTitleBarColor();
        scrollView = findViewById(R.id.nested_scroll_view);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (v, scrollX, scrollY, oldScrollX, oldScrollY) -> updateHeaderAlpha(scrollY));
        syncRequested = false;
        // A package passed in the intent is bound at once. Without one, the first load starts a
        // sync for the current user or fetches another user's badges.
        if (badgePackage == null) {
            loadBadges(false);
        } else {
            bindPackage(badgePackage);
        }
    }

    public void onEvent(StateChangedEvent event) {
        if (event == null) {
            return;
        }
        // Both branches reload with startSync true, which subscribes to the loaded badges rather
        // than starting another sync. The first event with value 2 also sets syncRequested.
        if (2 == event.getValue() && !syncRequested) {
            syncRequested = true;
            loadBadges(true);
        } else {
            loadBadges(true);
        }
    }

    public static void start(Context context, Long userId, String userName, BadgePackage badgePackage) {
        Intent intent = new Intent(context, UserBadgesActivity.class);
        // Extras are added only when present, so a null userId leaves the default 0 and opens the
        // current user's badges.
        if (userId != null) {
            intent.putExtra("userId", userId);
        }
        if (badgePackage != null) {
            intent.putExtra("userBadgePackage", badgePackage);
        }
        if (userName != null) {
            intent.putExtra("userName", userName);
        }
        context.startActivity(intent);
    }

    private BadgeGroupView createGroupView(BadgeGroup group) {
        BadgeGroupView badgeGroupView = new BadgeGroupView(this);
        badgeGroupView.setBadgeGroup(group);
        // userName is null when start was given no name.
        badgeGroupView.setUsername(userName);
        return badgeGroupView;
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // While loading, the count row is INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        badgeCountLayout.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }
}
