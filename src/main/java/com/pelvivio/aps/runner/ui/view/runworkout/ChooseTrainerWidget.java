package com.pelvivio.aps.runner.ui.view.runworkout;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.widget.viewpager.InfiniteViewPager;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import app.trainer.ui.TrainerPagerAdapter;

/**
 * A view used to select the trainer.
 */
public class ChooseTrainerWidget extends RelativeLayout {
    private static final String TAG = ChooseTrainerWidget.class.getSimpleName();

    private TrainerPagerAdapter adapter;
    private OnTrainerChangedListener trainerChangedListener;

    /**
     * Trainer selection callback.
     */
    public interface OnTrainerSelectedListener {
        /**
         * Receives the selected Trainer.
         *
         * @param trainer The trainer that was selected
         */
        void onTrainerSelected(Trainer trainer);
    }

    /**
     * Trainer change callback.
     */
    public interface OnTrainerChangedListener {
        /**
         * Receives a Trainer change event, e.g. when the pager switches to another Trainer.
         *
         * @param trainer    The trainer that was selected
         * @param orderReset Flag passed along with the change
         * @param animated   Flag passed along with the change
         */
        void onTrainerChanged(Trainer trainer, boolean orderReset, boolean animated);
    }

    public ChooseTrainerWidget(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ChooseTrainerWidget(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        RelativeLayout.inflate(context, R.layout.widget_choose_trainer, this);

        RunnerAndroidApplication.getInstance().getTrainer().getTrainerId();

        setupPager(context);
    }

    /**
     * Sets the listener for the trainer view
     *
     * @param listener The listener to receive change notifications
     */
    void setOnTrainerChangedListener(OnTrainerChangedListener listener) {
        trainerChangedListener = listener;
    }

    /**
     * Setup the Trainer view (adapter).
     *
     * @param context The view context
     */
    private void setupPager(Context context) {
        // The pager must exist in the layout inflated by initView, so this runs only after
        // inflation.
        InfiniteViewPager pager = findViewById(R.id.view_pager_trainer);

        OnTrainerSelectedListener trainerSelectedListener = null;
        // The selection callback comes from the hosting context; when it does not implement the
        // interface the adapter gets null.
        if (context instanceof OnTrainerSelectedListener) {
            trainerSelectedListener = (OnTrainerSelectedListener) context;
        }

        adapter = new TrainerPagerAdapter(context, pager, trainerSelectedListener);
        pager.setAdapter(adapter);

        final int margin = ScreenUtils.dpToPx(16);
        pager.setPageMargin(margin);

        // Positions the pager on the active trainer before the page-change listener is set.
        adapter.scrollToActiveTrainer();

        pager.setPageChangeListener(position -> {
            // Persist and report the trainer shown on the new page.
            Trainer trainerOnPage = adapter.getTrainer(position);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (preferences != null) {
                // apply() writes asynchronously, so a read of "settings_trainer" right after a
                // page change may still see the previous trainer.
                preferences.edit()
                           .putString("settings_trainer", trainerOnPage.getTrainerId())
                           .apply();
            }
            Map<String, String> flurryEvent = new HashMap<>();
            flurryEvent.put("trainerId", trainerOnPage.getTrainerId());
            FlurryAgent.logEvent("WORKOUT_TRAINER_SELECT", flurryEvent);

            // The listener is only set through setOnTrainerChangedListener; if no listener was set
            // before the first page change, this call throws a NullPointerException.
            trainerChangedListener.onTrainerChanged(trainerOnPage, true, true);
        });
    }
}
