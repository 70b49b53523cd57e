/*
 * Runs the workout tab: a ViewPager of week cards with a free-run card at the end, a progress
 * view, the trainer portrait and comments, and a details overlay. onViewCreated finds the views,
 * sizes the pager and trainer image, and calls refreshPlan. refreshPlan rebinds the trainer and
 * plan views, then calls setupPager to build a new adapter and jump to the week after the last
 * completed one. Each page selection goes through selectSlide, which updates comments, the
 * progress marker and the free-run icons; when the trainer has workout audio it also plays a voice
 * track one second later from a Timer.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.runworkout.RunWorkoutActivity;
import com.pelvivio.aps.runner.ui.widget.MainBackgroundView;
import com.pelvivio.aps.runner.ui.widget.SlideLayout;
import com.pelvivio.aps.runner.ui.widget.TrainingPlanProgressView;
import com.pelvivio.aps.runner.ui.widget.workout.ExerciseAdapter;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.utils.BitmapHelper;
import com.pelvivio.aps.runner.utils.ListCycleFinder;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.flurry.android.FlurryAgent;

import app.data.SampleRange;
import app.data.TrainingPlan;
import app.overlay.FixedPlacement;
import app.overlay.OverlayPanel;
import app.overlay.Placement;

import helper.ToastHelper;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class WorkoutTabFragment extends BaseFragment implements Observer {
    private ViewPager viewPager;
    private WorkoutSlideAdapter workoutAdapter;
    private TextView trainerComments;
    private TrainingPlanProgressView progressView;
    private ImageView trainerImage;
    private ImageView freeRunAddView;
    private ImageView freeRunMarkView;

    /**
     * Last selected week page, reset to -1 by refreshPlan. selectSlide compares against it so
     * audio is scheduled only when the selection changes.
     */
    private int selectedIndex = -1;
    private volatile boolean visible = false;  // true between onResume and onPause
    /**
     * Replaced on each scheduling after the previous timer and task are cancelled, so quick swipes
     * only play the track scheduled last.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Details overlay shown most recently. onResume and onBackPressed dismiss it if it is still
     * showing.
     */
    private OverlayPanel detailsPopup;
    private boolean viewCreated = false;  // true while the fragment's view exists

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_workout, container, false /* root */);
    }

    /**
     * Free run is requested with a boolean extra and no week index; the result comes back to
     * onActivityResult.
     */
    private void startFreeRunWorkout() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RunWorkoutActivity.class);
        intent.putExtra("EXTRA_WORKOUT_FREERUN", true);
        startActivityForResult(intent, 0);
    }

    private void adjustTrainerHeight() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) trainerImage.getLayoutParams();
        if (ToastHelper.isSmallScreen(getContext())) {
            params.height = getResources().getDimensionPixelSize(R.dimen.choose_workout_trainer_height_low);
        } else {
            params.height = getResources().getDimensionPixelSize(R.dimen.choose_workout_trainer_height);
        }
    }

    /**
     * Splits the leftover width into left and right padding so the card is centred in the pager.
     * With a 1080 px screen and a 900 px card, padding is 180, left 90 and right 90; an odd
     * leftover puts the extra pixel on the right. The pager height comes from the same calculator
     * the adapter uses, so it matches the card height.
     */
    private void setupPagerPadding() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int cardWidth = getResources().getDimensionPixelSize(R.dimen.choose_workout_card_width);
        int padding = displayMetrics.widthPixels - cardWidth;
        int left = padding / 2;
        int right = padding - left;
        viewPager.setPadding(left, 0, right, 0);
        viewPager.getLayoutParams().height = new CardSizeCalculator(getContext()).getCardHeight();
    }

    private void updateTrainerComments() {
        TrainingPlan trainingPlan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
        int weeksSinceLast = trainingPlan.getWeeksSinceLastWorkout();

        String comments = "";

        StringBuilder builder = new StringBuilder();
        builder.append("Weeks elapsed since last completed workout: ");
        builder.append(weeksSinceLast);
        comments = builder.toString();

        // The free-run page, at or past the week count, gets a fixed string. Week pages ask the
        // trainer for a comment by page index and weeks since the last workout.
        if (viewPager.getCurrentItem() >= trainingPlan.getWeekCount()) {
            comments = getString(R.string.free_run_workout_slide_info);
        } else {
            Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
            comments = trainer.getComment(viewPager.getCurrentItem(), weeksSinceLast);
        }

        trainerComments.setText(comments);
    }

    /**
     * Sizes the details overlay from the week's chart and the space around the pager. minHeight
     * reaches from the panel top to the bottom of the card, and maxHeight leaves 96 dp below the
     * panel. The preferred height, from the exercise count plus 60 dp and 85 dp, is clamped
     * between the two.
     */
    private void showWorkoutDetails(int weekIndex) {
        ListCycleFinder.CycleResult<SampleRange> data =
                RunnerAndroidApplication.getInstance()
                        .getDefaultTrainingPlan()
                        .getWeek(weekIndex)
                        .getStepChartData();

        View slideView =
                viewPager.findViewWithTag(SlideLayout.class.getSimpleName() + weekIndex);
        View cardView = slideView.findViewById(R.id.layout_workout_card);
        View panelContainer = slideView.findViewById(R.id.inside_card_view);

        int[] positions = new int[2];
        viewPager.getLocationInWindow(positions);

        int panelMarginTop = ScreenUtils.dpToPx(96);

        // Example: with the pager top at 400 px and a 96 dp margin of 288 px at 3x density,
        // minHeight is 112 plus the card height. With the pager top at 200 px, minHeight starts at
        // 0 and the margin is cut to 200, so the panel never starts below the pager top.
        int pagerTopPos = positions[1];
        int minHeight = pagerTopPos - panelMarginTop;
        if (minHeight < 0) {
            minHeight = 0;
        }
        minHeight += cardView.getHeight();

        if (panelMarginTop > pagerTopPos) {
            panelMarginTop = pagerTopPos;
        }

        // Uses the possibly capped margin. If the result is below minHeight it is raised to
        // minHeight, so the clamp below keeps min no greater than max.
        int maxHeight = ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(96) - panelMarginTop;
        if (maxHeight < minHeight) {
            maxHeight = minHeight;
        }

        int preferredHeight = ExerciseAdapter.calculateWidth(data.getPrefix().size())
                + ScreenUtils.dpToPx(60)
                + ScreenUtils.dpToPx(85);

        // The three branches differ only in height: max when the preferred height is too tall, min
        // when it is too short, and otherwise the preferred height. The width always matches the
        // card's inner container.
        Placement placement;
        if (preferredHeight > maxHeight) {
            FixedPlacement.FixedPlacementBuilder builder = new FixedPlacement.FixedPlacementBuilder();
            builder.marginTop(panelMarginTop);
            builder.width(panelContainer.getWidth());
            builder.height(maxHeight);
            placement = builder.build();
        } else if (preferredHeight < minHeight) {
            FixedPlacement.FixedPlacementBuilder builder = new FixedPlacement.FixedPlacementBuilder();
            builder.marginTop(panelMarginTop);
            builder.width(panelContainer.getWidth());
            builder.height(minHeight);
            placement = builder.build();
        } else {
            FixedPlacement.FixedPlacementBuilder builder = new FixedPlacement.FixedPlacementBuilder();
            builder.marginTop(panelMarginTop);
            builder.width(panelContainer.getWidth());
            builder.height(preferredHeight);
            placement = builder.build();
        }

        detailsPopup = WorkoutDetailsDialog.show(
                getActivity(),
                R.id.dialog_container,
                R.layout.dialog_show_workout_details,
                R.id.view_action_dismiss,
                placement,
                data);
    }

    /**
     * A completed week asks for confirmation first. Repeat logs an analytics event and starts the
     * workout, and Cancel only closes the dialog.
     */
    private void startWorkoutWithRepeatCheck(final int position) {
        TrainingPlan trainingPlan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
        // Status 3 marks a completed workout.
        if (trainingPlan.getWeek(position).getFirstSessionStatus() == 3) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_repeat_workout_label)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_repeat_workout_repeat,
                            (dialog, which) -> {
                                FlurryAgent.logEvent("WORKOUT_REPEATED");
                                startWorkout(position);
                            })
                    .setNegativeButton(R.string.dialog_repeat_workout_cancel,
                            (dialog, which) -> dialog.cancel());
            final AlertDialog alert = builder.create();
            alert.setTitle(R.string.dialog_repeat_workout_title);
            alert.show();
        } else {
            startWorkout(position);
        }
    }

    private void selectSlide(int selection) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The vibration tick is controlled by the settings_vibration key in the default shared
        // preferences, which defaults to off.
        boolean isVibrator = sharedPref.getBoolean("settings_vibration", false);
        if (isVibrator) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(20);
        }
        // Free run is the page equal to the week count, which is the adapter's extra last page.
        boolean isFreeRun = selection == RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeekCount();

        updateTrainerComments();

        if (!isFreeRun) {
            progressView.setSelectedIndex(selection);

            // Replay schedule voice track.
            final Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
            boolean trainerHasWorkoutAudio;
            // Workout audio is a per-trainer string resource whose name includes the trainer id. A
            // missing resource gives id 0 and counts as no audio, and only the value "1" turns
            // audio on.
            int resId = getResources()
                    .getIdentifier("string/trainer_has_workout_audio_"
                            + trainer.getTrainerId(), null, getActivity().getPackageName());
            trainerHasWorkoutAudio = resId > 0
                    && "1".equals(getResources().getString(resId));
            // Audio is scheduled only when the page changed and the tab is visible. The task reads
            // selectedIndex when it runs one second later, not when it is scheduled.
            if (trainerHasWorkoutAudio && selectedIndex != selection) {
                selectedIndex = selection;
                if (visible) {
                    if (timer != null) {
                        // Cancelling the old Timer and task drops any voice track still pending
                        // from an earlier swipe.
                        timer.cancel();
                    }
                    timer = new Timer();

                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's thread. visible is volatile, so a pause during
                            // the one-second delay reliably stops this track from playing.
                            if (!visible) {
                                return;
                            }
                            RunnerAndroidApplication.getInstance()
                                    .getVolumeController()
                                    .playResource(getActivity(), trainer.getVoiceTrack(selectedIndex + 19));
                        }
                    };
                    timer.schedule(timerTask, 1000);
                }
            }

            // Also set on the paths that schedule no audio, so the next comparison uses the
            // current page.
            selectedIndex = selection;

            freeRunMarkView.setVisibility(View.GONE);
            freeRunAddView.setImageResource(R.drawable.ic_btn_freerun_base);
        } else {
            // Passing -1 clears the week marker in the progress view while free run is selected.
            progressView.setSelectedIndex(-1);

            freeRunMarkView.setVisibility(View.VISIBLE);
            // The free-run icons are decoded from their base drawables and tinted with the trainer
            // theme's highlight color. On week pages the add icon goes back to the untinted base.
            int theme = RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHighlightColor();
            int color = ContextCompat.getColor(getContext(), theme);
            Bitmap freeRunAdd = BitmapFactory.decodeResource(getResources(), R.drawable.ic_btn_freerun_base);
            BitmapHelper.applyTintToView(freeRunAdd, freeRunAddView, color);
            Bitmap freeRunMark = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress_arrow_base);
            BitmapHelper.applyTintToView(freeRunMark, freeRunMarkView, color);
        }
    }

    private void startWorkout(int position) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RunWorkoutActivity.class);
        intent.putExtra("EXTRA_WORKOUT_INDEX", position);
        // Request code 0 is shared with free run; onActivityResult only looks at the result code.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from either kind of run tells the application that workout data changed.
        // Other results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            RunnerAndroidApplication.getInstance().notifyWorkoutChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the observer is removed so update ignores any notification that arrives
        // during teardown. Any voice track still playing is then stopped.
        viewCreated = false;
        RunnerAndroidApplication.getInstance().removeObserver(this);
        RunnerAndroidApplication.getInstance().getVolumeController().stop();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping audio and clearing visible keeps a timer task that is still pending from
        // playing after the pause.
        RunnerAndroidApplication.getInstance().getVolumeController().stop();
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // Another screen can request a week through the parent activity's attached Intent, with
        // action tabworkout and a workoutindex extra. The page change is posted so it runs after
        // the pager is ready, and the object is cleared so later resumes do not jump again.
        if (workoutAdapter != null && getActivity().getParent() instanceof RunnerAndroidMainActivity) {
            Object intentObject = ((RunnerAndroidMainActivity) getActivity().getParent()).getAttachedObject();
            if (intentObject != null && intentObject instanceof Intent) {
                Intent intent = (Intent) intentObject;
                String action = intent.getStringExtra("action");
                if (action != null && "tabworkout".equals(action)) {
                    int tabId = intent.getIntExtra("workoutindex", -1);
                    if (tabId > -1) {
                        viewPager.post(() -> viewPager.setCurrentItem(tabId));
                    }
                    ((RunnerAndroidMainActivity) getActivity().getParent()).clearAttachedObject();
                }
            }
        }
        // workoutAdapter is normally set by now, because onViewCreated calls refreshPlan and
        // refreshPlan calls setupPager.
        workoutAdapter.notifyDataSetChanged();
        refreshPlan();

        // A details overlay still open from before the pause is closed, because refreshPlan has
        // just replaced the pager pages it was opened over.
        if (detailsPopup != null && !detailsPopup.isHidden()) {
            detailsPopup.dismiss();
            detailsPopup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.view_pager);
        setupPagerPadding();
        trainerComments = view.findViewById(R.id.textViewTrainerComments);
        progressView = getView().findViewById(R.id.transparentProgressView);
        trainerImage = getView().findViewById(R.id.imageViewHomeTrainer);
        adjustTrainerHeight();

        // Starts false here and is set true in onResume. refreshPlan needs the pager, progress
        // view and trainer image found above.
        visible = false;
        refreshPlan();

        // Updates view as progress is made.
        RunnerAndroidApplication.getInstance().addObserver(this);
        // Set only after the first refreshPlan, so update ignores notifications until the views
        // are bound.
        viewCreated = true;

        // A popup that outlived the previous view is pointed at the current activity.
        if (detailsPopup != null) {
            detailsPopup.setActivity(getActivity());
        }
    }

    @Override
    public boolean onBackPressed() {
        if (detailsPopup == null) {
            return false;
        }

        boolean dismissed = detailsPopup.isHidden();
        if (!dismissed) {
            detailsPopup.dismiss();
        }
        return !dismissed;
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (!viewCreated) {
            return;
        }
        // A trainer setting change rebinds everything through refreshPlan. A workout change or
        // deletion only rebuilds the pager, and any other value is ignored.
        if (obj.equals("settings_trainer")) {
            refreshPlan();
        } else if (obj.equals("workout") || obj.equals("workout_deleted")) {
            setupPager();
        }
    }

    @Override
    public String getScreenName() {
        return "Workout";
    }

    public void startWorkoutOrFreeRun(boolean isFreeRun, int position) {
        if (isFreeRun) {
            startFreeRunWorkout();
        } else {
            startWorkout(position);
        }
    }

    /**
     * Example: with 8 weeks where weeks 0 to 2 are completed, the result is page 3. With none
     * completed it is 0, and with all completed it is 8, the free-run page. The highest completed
     * index wins even if earlier weeks are not completed.
     */
    protected int getInitialPageIndex() {
        TrainingPlan trainingPlan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
        int numWeeks = trainingPlan.getWeekCount();
        // Pick the week after the last completed one.
        int initialPageIndex = -1;
        for (int i = 0; i < numWeeks; i++) {
            if (trainingPlan.getWeek(i).getFirstSessionStatus() == 3) {
                initialPageIndex = i;
            }
        }
        initialPageIndex++;
        initialPageIndex = Math.min(numWeeks, initialPageIndex);
        return initialPageIndex;
    }

    /**
     * selectSlide is called directly after setCurrentItem, so comments and markers are set even
     * when the initial page does not change and no page-change callback fires.
     */
    public void setupPager() {
        workoutAdapter = new WorkoutSlideAdapter(
                getContext(),
                RunnerAndroidApplication.getInstance().getDefaultTrainingPlan(),
                new WorkoutSlideAdapter.WorkoutSlideListener() {
                    @Override
                    public void onWorkoutStart(int position) {
                        startWorkoutWithRepeatCheck(position);
                    }

                    @Override
                    public void onWorkoutDetails(int position) {
                        showWorkoutDetails(position);
                    }

                    @Override
                    public void onFreeRunSelected() {
                        startFreeRunWorkout();
                    }
                });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(
                    int position,
                    float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(final int position) {
                selectSlide(position);
            }
        });
        viewPager.setAdapter(workoutAdapter);
        final int initialPageIndex = getInitialPageIndex();
        viewPager.setCurrentItem(initialPageIndex);
        selectSlide(initialPageIndex);
    }

    public void refreshPlan() {
        // Resetting selectedIndex makes the first selectSlide after the rebuild count as a change,
        // so the voice track may play again. The trainer portrait, background, plan title and
        // progress view are then rebound before the pager is rebuilt.
        selectedIndex = -1;
        TrainingPlan trainingPlan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        trainerImage.setImageResource(trainer.getResourceId("drawable/img_trainer_portrait"));
        MainBackgroundView backgroundView = getView().findViewById(R.id.view_main_background);
        backgroundView.refreshTrainer();

        TextView planTextView = getView().findViewById(R.id.text_view_plan);
        planTextView.setText(
                getResources().getString(R.string.format_progress_title, trainingPlan.getName())
        );
        progressView.setTrainingPlan(getActivity(), trainingPlan);

        final int freeRunIndex = trainingPlan.getWeekCount();
        freeRunAddView = getView().findViewById(R.id.imageViewFreeRunAdd);
        freeRunMarkView = getView().findViewById(R.id.imageViewFreeRunMark);
        // freeRunIndex is captured from the current plan. The click selects the slide directly and
        // also moves the pager, which can fire selectSlide again through the page-change listener.
        getView().findViewById(R.id.layout_select_free_run).setOnClickListener(v -> {
                    selectSlide(freeRunIndex);
                    viewPager.setCurrentItem(freeRunIndex);
                }
        );

        setupPager();
        updateTrainerComments();
    }
}
