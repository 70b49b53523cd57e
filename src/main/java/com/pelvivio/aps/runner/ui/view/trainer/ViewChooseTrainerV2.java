/*
 * Wraps an infinite pager of trainer pages and must be set up once after inflation. setup builds
 * the adapter, positions it on the active trainer, and only then attaches the page and drag
 * listeners, so that positioning fires no selection. Each later page change writes the trainer's
 * id to the default shared preferences, logs an analytics event and reports the trainer through
 * the changed-listener; the start of a drag goes to the scroll listener first. refresh and
 * onIntroFinished only move the pager back to the active trainer through the adapter.
 */
package com.pelvivio.aps.runner.ui.view.trainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.runworkout.ChooseTrainerWidget;
import com.pelvivio.aps.runner.ui.widget.viewpager.InfiniteViewPager;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import app.trainer.ui.TrainerPagerAdapter;

/**
 * Trainer chooser: a pager of the unlocked trainers. The trainer paged to becomes the selected
 * trainer ("settings_trainer") and is reported to the changed-listener; the start button of a page
 * starts the workout with that trainer when the hosting screen is an {@link OnTrainerStartListener}
 * and the chooser is not only for selecting.
 */
public class ViewChooseTrainerV2 extends RelativeLayout {

    /**
     * The hosting screen, told when the user starts with a trainer.
     */
    public interface OnTrainerStartListener {
        void onTrainerStart(Trainer trainer);
    }

    /**
     * Told the trainer shown.
     */
    public interface OnTrainerChangedListener {
        /**
         * @param trainer the trainer now shown and selected
         * @param byUser  true when the user paged to it
         * @param initial true for the trainer shown first, after setup
         */
        void onTrainerChanged(Trainer trainer, boolean byUser, boolean initial);
    }

    /**
     * Told when the user starts dragging the pager, before the trainer shown changes.
     */
    public interface OnPagerScrollListener {
        void onPagerScrolled();
    }

    /**
     * Found in the inflated layout; its page-change callback drives the selection.
     */
    private final InfiniteViewPager pager;
    /**
     * Null until setup, which is why refresh checks it.
     */
    private TrainerPagerAdapter adapter;
    /**
     * May be null or be set at any time; notifyTrainerChanged reads it when it runs, which is how
     * the posted first report reaches a listener set after setup.
     */
    private OnTrainerChangedListener trainerChangedListener;
    private OnPagerScrollListener pagerScrollListener;

    public ViewChooseTrainerV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this layout, so the pager is a child and findViewById finds it at once.
        inflate(context, R.layout.widget_choose_trainer, this);
        pager = findViewById(R.id.view_pager_trainer);
    }

    /**
     * Fills the pager and shows the selected trainer. The first trainer is reported to the
     * changed-listener once the host has finished setting up (posted), so a listener set after
     * this call still gets it.
     *
     * @param fragmentManager the host's fragment manager; the pages are plain views, so it is not
     *                        needed by them
     * @param selectOnly      true when the chooser only selects the trainer (settings), so the start
     *                        buttons start nothing
     */
    public void setup(FragmentManager fragmentManager, boolean selectOnly) {
        // Stays null when the chooser only selects or the context is no OnTrainerStartListener,
        // and is handed to the adapter as null.
        ChooseTrainerWidget.OnTrainerSelectedListener startListener = null;
        if (!selectOnly && getContext() instanceof OnTrainerStartListener) {
            // A method reference to the host context, so the adapter's start buttons call straight
            // into it.
            startListener = ((OnTrainerStartListener) getContext())::onTrainerStart;
        }
        adapter = new TrainerPagerAdapter(getContext(), pager, startListener);
        pager.setAdapter(adapter);
        pager.setPageMargin(ScreenUtils.dpToPx(16));

        // Positioned on the selected trainer before the listeners are set, so this is no change.
        adapter.scrollToActiveTrainer();

        // Page changes reported by the pager arrive at onPageChanged with their position.
        pager.setPageChangeListener(this::onPageChanged);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Only the start of a drag is reported; settling and idle states are ignored, so
                // one gesture gives at most one call.
                if (state == ViewPager.SCROLL_STATE_DRAGGING && pagerScrollListener != null) {
                    pagerScrollListener.onPagerScrolled();
                }
            }
        });

        // With no trainers there is no page to read and nothing to report.
        if (adapter.getCount() > 0) {
            // Posted to the view's message queue, so it runs after the current setup pass; byUser
            // false and initial true mark it as the starting trainer rather than a user's choice.
            post(() -> notifyTrainerChanged(adapter.getTrainer(pager.getCurrentItem()), false, true));
        }
    }

    public void setOnTrainerChangedListener(OnTrainerChangedListener listener) {
        this.trainerChangedListener = listener;
    }

    public void setOnPagerScrollListener(OnPagerScrollListener listener) {
        this.pagerScrollListener = listener;
    }

    /**
     * Brings the pager back to the selected trainer, whose video plays.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.scrollToActiveTrainer();
        }
    }

    /**
     * The selected trainer's intro video has ended: the pager is brought back to that trainer.
     */
    public void onIntroFinished() {
        refresh();
    }

    /**
     * Makes the trainer on the page the selected trainer and reports it.
     */
    private void onPageChanged(int position) {
        // The preference is written before the listener is told, so a listener reading the setting
        // sees the new trainer.
        Trainer trainer = adapter.getTrainer(position);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString("settings_trainer", trainer.getTrainerId()).apply();

        Map<String, String> flurryEvent = new HashMap<>();
        flurryEvent.put("trainerId", trainer.getTrainerId());
        // One analytics event per page change, carrying the trainer id.
        FlurryAgent.logEvent("WORKOUT_TRAINER_SELECT", flurryEvent);

        notifyTrainerChanged(trainer, true, false);
    }

    private void notifyTrainerChanged(Trainer trainer, boolean byUser, boolean initial) {
        // A report made while no listener is set is dropped, not queued.
        if (trainerChangedListener != null && trainer != null) {
            trainerChangedListener.onTrainerChanged(trainer, byUser, initial);
        }
    }
}
