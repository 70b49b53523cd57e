/*
 * Shows the summary of a finished or free run, backed by a JournalUpdatePresenter built from the
 * intent extras and rendered by a summary widget. The widget's actions edit the distance (request
 * 1101), edit the weight (1102) or choose a share option (4011). Each result refreshes only the
 * affected parts in onActivityResult. Logging the workout saves the notes, hands over to the popup
 * chain and closes this screen. A video widget follows the activity lifecycle and plays an intro
 * animation once on the first resume when that was requested.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.JournalUpdatePresenter;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.education.EducationHost;
import com.pelvivio.aps.runner.ui.view.education.EducationManager;
import com.pelvivio.aps.runner.ui.view.settings.EditWeightActivity;
import com.pelvivio.aps.runner.ui.view.share.ShareOptionActivity;
import com.pelvivio.aps.runner.ui.view.share.ShareOptionRes;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.VideoPlayerWidget;
import com.pelvivio.aps.runner.ui.widget.workout.AbsWidgetSummary;
import com.alphamovie.lib.AlphaMovieView;
import com.facebook.R;

import app.content.WorkoutRequestBuilder;
import app.data.WorkoutUserData;
import helper.ToastHelper;

public class WorkoutSummaryActivity extends RunnerCompatBaseActivity implements EducationHost
{
    private static final String TAG = WorkoutSummaryActivity.class.getSimpleName();

    private int shareOptionIndex;
    private boolean playAnimation;
    private VideoPlayerWidget videoPlayer;

    private AbsWidgetSummary summaryWidget;
    private JournalUpdatePresenter presenter;

    /**
     * Uses the selected week's formatted name when the presenter has a workout. Otherwise it shows
     * the fixed "Workout Summary".
     */
    private void updateTitle()
    {
        TransparentActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.setCenterText(presenter.getWorkout() != null ? ToastHelper.formatWorkoutName(presenter.getSelectedWeek().getName()) : "Workout Summary");
    }

    /**
     * Starts the popup chain for the same week and run type, then finishes, so going back from the
     * popups does not return here.
     */
    private void openPopup()
    {
        if (presenter.isFreeRun()) {
            RunnerAndroidApplication.getInstance().notifyObservers("log_to_bottom");
        }
        WorkoutPopupBaseActivity.start(this, presenter.getWeekIndex(), presenter.isFreeRun());
        finish();
    }

    private void editTotalDistance()
    {
        DistanceEntryActivity.startForResult(this, presenter.getWeekIndex(), presenter.getWorkoutId(), presenter.isFreeRun(), true, 1101);
    }

    private void editWeight() {
        Intent intent = new Intent(this, EditWeightActivity.class);
        startActivityForResult(intent, 1102);
    }

    /**
     * The notes must be copied to the presenter before populateInfo, so they are included in what
     * is saved.
     */
    private void logWorkout() {
        presenter.setComment(summaryWidget.getNotes());
        presenter.populateInfo(this);
        openPopup();
    }

    private void shareWorkout() {
        ShareOptionActivity.start(this, shareOptionIndex, 4011);
    }

    /**
     * Marks the key-features education item as done before showing it, so it is only shown when
     * shouldShowKeyFeatures allows.
     */
    private void showKeyFeaturesDialog()
    {
        if (presenter.shouldShowKeyFeatures())
        {
            EducationManager.markCompleted(getKey(), "KeyFeaturesDialog");
            EducationManager.advance(this, com.pelvivio.aps.c25k.R.id.dialog_education);
        }
    }

    /**
     * Shows calories if the stats hold a value of 0 or more. Otherwise it shows a placeholder when
     * a weight of 0 or more is stored, and null when neither holds. Example: calories -1 with
     * weight 70 gives the placeholder.
     */
    private void updateCalories()
    {
        WorkoutUserData data = presenter.getWorkout().getStats();
        String caloriesText = null;
        if (data.getCalories() >= 0)
        {
            caloriesText = String.valueOf(data.getCalories());
        }
        else if (RunnerAndroidApplication.getEnvironmentManager().getWeightStore().getWeight() >= 0)
        {
            caloriesText = getString(com.pelvivio.aps.c25k.R.string.workout_default_value);
        }

        summaryWidget.setCalories(caloriesText, "cal");
    }

    /**
     * Opens the summary without the intro animation.
     */
    public static void start(Activity context, int workoutIndex, boolean freeRun)
    {
        startWithAnimation(context, workoutIndex, freeRun, false);
    }

    public static void startWithAnimation(Activity context, int workoutIndex, boolean freeRun, boolean runAnimation)
    {
        Intent intent = new Intent(context, WorkoutSummaryActivity.class);
        intent.putExtra("EXTRA_WORKOUT_INDEX", workoutIndex);
        intent.putExtra("EXTRA_FREE_RUN", freeRun);
        intent.putExtra("EXTRA_RUN_ANIMATION", runAnimation);
        context.startActivity(intent);
    }

    /**
     * Rebinds all the figures from the presenter. It is called on create and again after the
     * distance is edited.
     */
    private void bindWorkoutData() {
        summaryWidget.setWorkoutRun(presenter.getWorkout());
        WorkoutRunPresenter.Summary data = presenter.getInfo();
        summaryWidget.setTotalDistance(data.getDistance(), data.getDistanceUnit());
        summaryWidget.setTotalTime(data.getTime());
        updateCalories();
        String note = data.getNote();
        summaryWidget.setNotes(note);
    }

    /**
     * Stores the index so that the share picker opens on it. It updates the widget label and icon
     * and passes the matching community option to the presenter.
     */
    private void selectShareOption(int optionIndex) {
        shareOptionIndex = optionIndex;
        ShareOptionRes option = ShareOptionRes.getOption(getResources(), optionIndex);
        summaryWidget.setShareOption(option.getTitle(), option.getLightIconRes());
        presenter.setShareOption(option.toCommunityShareOption());
    }

    @Override
    public String getKey()
    {
        return WorkoutSummaryActivity.class.getName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The distance is refreshed only when the distance screen returns 1101. Highlights are
        // recomputed and the presenter is reloaded before rebinding.
        if (requestCode == 1101 && resultCode == 1101)
        {
            WorkoutRequestBuilder.getHighlights().computeHighlights();
            presenter.initialize(this);
            bindWorkoutData();
        }
        else if (requestCode == 1102)
        {
            presenter.getWorkout().getStats().updateCalories();
            updateCalories();
        }
        else if (requestCode == 4011 && resultCode == RESULT_OK && data != null)
        {
            // The current index is used if the result carries no option index.
            selectShareOption(data.getIntExtra("EXTRA_OPTION_INDEX", shareOptionIndex));
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open education popup and moves the education flow on, and only then
        // leaves the screen.
        if (EducationManager.isPopupShowing(getKey()))
        {
            EducationManager.dismissAndAdvance(com.pelvivio.aps.c25k.R.id.dialog_education, this);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle args)
    {
        super.onCreate(args);

        boolean isFreeRun = getIntent().getBooleanExtra("EXTRA_FREE_RUN", false);
        int workoutIndex = getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0);
        int workoutDataIndex = getIntent().getIntExtra("EXTRA_WORKOUTDATA_INDEX", -1);
        playAnimation = getIntent().getBooleanExtra("EXTRA_RUN_ANIMATION", false);
        // The presenter is built before setContentView and updateTitle, because the title and
        // widgets read from it. The workout-data index defaults to -1, and the start methods never
        // set it.
        presenter = new JournalUpdatePresenter(workoutIndex, isFreeRun, WorkoutSummaryActivity.this, workoutDataIndex);

        setContentView(com.pelvivio.aps.c25k.R.layout.activity_workout_summary);

        // A short-distance run is treated as having no usable GPS data.
        boolean gpsOK = !presenter.isShortDistance(this);
        updateTitle();

        summaryWidget = findViewById(com.pelvivio.aps.c25k.R.id.view_summary);
        summaryWidget.setHasGps(gpsOK);
        summaryWidget.bindFragment(getSupportFragmentManager());

        summaryWidget.setActionEditTotalDistanceListener(v -> editTotalDistance());
        summaryWidget.setActionLogWorkoutListener(v -> logWorkout());
        summaryWidget.setActionEditWeightListener(v -> editWeight());
        if (RunnerAndroidApplication.isUserLoggedIn()) {
            summaryWidget.showShareOption(v -> shareWorkout());
        } else {
            summaryWidget.hideShareOption();
        }

        bindWorkoutData();
        selectShareOption(ShareOptionRes.getDefaultOptionIndex());
        showKeyFeaturesDialog();
        // The video player is created last in onCreate, so it exists before onStart, onResume,
        // onPause, onStop and onDestroy call it.
        videoPlayer = new VideoPlayerWidget();
        videoPlayer.attachView((AlphaMovieView)findViewById(com.pelvivio.aps.c25k.R.id.movie_view));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        videoPlayer.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onResume();
        // The flag is cleared first, so later resumes do not replay the animation.
        if (playAnimation) {
            playAnimation = false;
            videoPlayer.playAnimation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        videoPlayer.onStart();
    }

    @Override
    protected void onStop() {
        // The player is stopped before the activity's own onStop runs.
        videoPlayer.onStop();
        super.onStop();
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }
}
