/*
 * Drives the in-progress workout layout that concrete run scenes build on. bindViews(activity,
 * root) creates the presenter and the transition Scene and initializes the presenter from intent
 * extras; entering the scene runs the no-arg bindViews, and exiting runs dispose. The running flag
 * is flipped by the lock view or the unlock widget, and it hides the host controls and swaps the
 * unlock widget with the actions view. Service messages go to the controller and then to the
 * presenter. onWorkoutFinished stops the service and opens either distance entry or the summary.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.transition.Scene;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.workout.DistanceEntryActivity;
import com.pelvivio.aps.runner.ui.view.workout.WorkoutSummaryActivity;
import com.pelvivio.aps.runner.ui.widget.GpsStatusView;

import presenter.DefaultSceneController;
import presenter.GpsStatusListener;
import presenter.RunWorkoutController;
import presenter.RunWorkoutPresenter;
import presenter.SceneController;
import presenter.WorkoutEventListener;

import app.data.Workout;

import java.util.Locale;

/**
 * Base scene for workout related layouts
 */
abstract class BaseRunWorkoutScene extends RunWorkoutControls implements WorkoutEventListener, UnlockWidget.UnlockListener, GpsStatusListener {

    /**
     * Gets a fresh DefaultSceneController on each bindViews(activity, root) and is nulled by
     * releaseResources.
     */
    private SceneController controller;
    private WorkoutServiceBridge serviceBridge;
    /**
     * Package-private so subclasses can reach the presenter; it is replaced on each
     * bindViews(activity, root) and set to null by releaseResources.
     */
    RunWorkoutController presenter;
    /**
     * True while the screen is locked: host controls are hidden, the unlock widget shows and the
     * actions view is gone.
     */
    private boolean running;

    ImageView actionsButton;
    private UnlockWidget unlockWidget;
    private GpsStatusView gpsStatusView;

    private View actionsView;

    BaseRunWorkoutScene(WorkoutServiceBridge serviceBridge) {
        this.serviceBridge = serviceBridge;
        this.running = false;
    }

    /**
     * The lock view click and the unlock widget both lead here, so one call flips the state and a
     * second call restores it.
     */
    private void toggleRunning() {
        if (!this.running) {
            startRunning();
        } else {
            pauseRunning();
        }
        updateControlVisibility();
    }

    private void requestFinish() {
        this.actionCallbacks.onQuitRequested();
    }

    private void onActionsClicked() {
        this.presenter.onActionsClicked();
    }

    private void startRunning() {
        this.running = true;
        this.actionCallbacks.setControlsHidden(true);
    }

    private void pauseRunning() {
        this.running = false;
        this.actionCallbacks.setControlsHidden(false);
    }

    /**
     * Exactly one of the two views is visible at a time; both are looked up in bindViews(), which
     * must have run first.
     */
    private void updateControlVisibility() {
        unlockWidget.setVisibility(this.running ? View.VISIBLE : View.GONE);
        actionsView.setVisibility(this.running ? View.GONE : View.VISIBLE);
    }

    /**
     * Registered as the Scene exit action, so leaving this scene releases the controller and
     * presenter.
     */
    void dispose() {
        releaseResources();
    }

    @Override
    void bindViews(AppCompatActivity activity, ViewGroup root) {
        // The parent binding runs first, before this scene sets up its presenter and transition.
        super.bindViews(activity, root);

        this.presenter = new RunWorkoutPresenter(this.serviceBridge);
        this.transition = Scene.getSceneForLayout(root, getLayoutId(), activity);
        // The no-arg overload runs only when the scene is entered, because the views it looks up
        // exist only once the scene layout is inflated.
        this.transition.setEnterAction(this::bindViews);
        this.transition.setExitAction(this::dispose);

        this.controller = new DefaultSceneController();

        this.presenter.attachActivity(activity);
        this.presenter.attachView(this);

        // With no extras, the presenter starts as a planned workout with completed index 0.
        boolean isFreeRun = activity.getIntent().getBooleanExtra("EXTRA_WORKOUT_FREERUN", false);
        int lastCompleted = activity.getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0);
        this.presenter.init(isFreeRun, lastCompleted);
    }

    @Override
    public void onUnlocked() {
        toggleRunning();
    }

    void setupButtons() {
        setVisibleOrGone(this.backButton, false);
        setVisibleOrGone(this.settingsButton, true);
        setVisibleOrGone(this.lockView, true);
        this.lockView.setOnClickListener(v -> toggleRunning());
        setVisibleOrGone(this.titleView, false);
        setVisibleOrGone(this.quitButton, true);
        this.quitButton.setOnClickListener(v -> requestFinish());
        setVisibleOrGone(this.gpsStatus, false);

        // Passing true here, against false in ChooseTrainerScene, gives the headset area the
        // run-scene layout.
        updateHeadsetLayout(true);

        setVisibleOrGone(this.maskView, false);
    }

    /**
     * Unlike stopWork this nulls both references, so resumeWork, stopWork and handleMessage then
     * need a new bindViews(activity, root) before they run.
     */
    void releaseResources() {
        this.controller.detach();
        this.presenter.detach();

        this.controller = null;
        this.presenter = null;
    }

    /**
     * Detaches without dropping references, so resumeWork can attach the same controller and
     * presenter again.
     */
    void stopWork() {
        this.controller.detach();
        this.presenter.detach();
    }

    @Override
    public void onStopRequested() {
        this.serviceBridge.stopAndFinish();
    }

    @Override
    public void onTrainerSwitch() {
        if (this.actionCallbacks != null) {
            this.actionCallbacks.loadSelectedTrainer();
        }
    }

    protected void loadTrainer() {
        // The activity is cast to SceneCallbacks, and the same trainer is also given to the unlock
        // widget so its look follows the selection.
        if (this.activityRef != null && this.activityRef.get() != null) {
            Trainer selected = RunnerAndroidApplication.getInstance().getTrainer();
            ((RunWorkoutSceneHolder.SceneCallbacks) this.activityRef.get()).onTrainerSelected(selected, false, false);
            this.unlockWidget.setTrainer(selected);
        }
    }

    /**
     * The controller and presenter are attached to the view and activity before refresh(), so the
     * refreshed state reaches live listeners. Visibility is restored from the kept running flag.
     */
    void resumeWork() {
        this.controller.attach(this);

        this.presenter.attachView(this);
        if (this.activityRef != null && this.activityRef.get() != null) {
            presenter.attachActivity(this.activityRef.get());
        }

        updateControlVisibility();
        this.loadTrainer();

        this.presenter.refresh();
    }

    /**
     * Enter action for the Scene: the scene root is taken from the transition, and all views and
     * listeners are wired here.
     */
    void bindViews() {
        ViewGroup root = this.transition.getSceneRoot();

        this.gpsStatusView = root.findViewById(R.id.view_gps_status);
        this.actionsView = root.findViewById(R.id.view_actions);
        this.unlockWidget = root.findViewById(R.id.view_unlock);
        this.unlockWidget.setUnlockListener(this);
        this.actionsButton = root.findViewById(R.id.btn_run_actions);
        this.actionsButton.setOnClickListener(v -> this.onActionsClicked());

        if (this.musicPlayer != null) {
            this.musicPlayer.setBackgroundResource(R.color.player_bar_background);
        }

        setupButtons();

        // Shows the not-paused icon at first, while the presenter says whether the app is in the
        // background.
        this.onPausedChanged(false, this.presenter.isInBackground());

        // Tells the service that the run scene's views are bound.
        this.serviceBridge.sendWorkoutCommand(1);
    }

    @Override
    public void finishActivity() {
        if (this.activityRef != null && this.activityRef.get() != null) {
            this.activityRef.get().finish();
        }
    }

    boolean isRunning() {
        return this.running;
    }

    @Override
    public void onRequestCheck(boolean required) {
        // When a check is required and the activity is a RunnerCompatBaseActivity, dialog 412 is
        // shown; otherwise command 6 goes to the service.
        if (required) {
            if (this.activityRef.get() != null && this.activityRef.get() instanceof RunnerCompatBaseActivity) {
                ((RunnerCompatBaseActivity) this.activityRef.get()).showDialog(412);
            }
        } else {
            this.serviceBridge.sendWorkoutCommand(6);
        }
    }

    void handleMessage(Message incomingMessage) {
        // The controller sees each message before the presenter.
        this.controller.handleMessage(incomingMessage);
        this.presenter.handleMessage(incomingMessage);
    }

    @Override
    public void onGpsStatus(GpsStatusView.Status status) {
        gpsStatusView.setStatus(status);
    }

    /**
     * Does nothing here; onPausedChanged calls it after the icon changes, so an override gets
     * every pause change.
     */
    void setPaused(boolean isPaused) {
    }

    @Override
    public void showEndingState() {
    }

    @Override
    public void onStateChanged(int state, boolean force) {
    }

    @Override
    public void onExerciseUpdate(String title, ExerciseType type, String subtitle) {
    }

    @Override
    public void onTextUpdate(String text, boolean important) {
    }

    @Override
    public void onPausedChanged(boolean isPaused, boolean onBackground) {
        if (!isPaused) {
            // The icon shows the action a tap will take: pause while running, resume while paused.
            // The onBackground value is not used here.
            this.actionsButton.setImageResource(R.drawable.btn_pause);
        } else {
            this.actionsButton.setImageResource(R.drawable.btn_resume);
        }

        setPaused(isPaused);
    }

    void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onWorkoutFinished(Workout completedWorkout, boolean isFreeRun, boolean showDistanceEntry, boolean ignoreDistance) {
        // Disabled first so the actions button can't be tapped again while the screen closes.
        actionsButton.setEnabled(false);

        if (this.activityRef != null && this.activityRef.get() != null) {
            // stopWorkout marks the bridge stopped, so later bridge commands are dropped.
            this.serviceBridge.stopWorkout(this.activityRef.get());
            Intent result = new Intent();
            this.activityRef.get().setResult(AppCompatActivity.RESULT_OK, result);

            // When the service was already running at launch, RunnerAndroidMainActivity is started before
            // finishing so there is a screen to return to.
            if (!this.serviceBridge.wasServiceRunning()) {
                this.activityRef.get().finish();
            } else {
                Intent main = new Intent(this.activityRef.get(), RunnerAndroidMainActivity.class);
                this.activityRef.get().startActivity(main);
                this.activityRef.get().finish();
            }

            // The follow-up screen is opened from the activity that was just told to finish.
            // Distance entry gets the week and last completed session, while the summary gets the
            // week only.
            if (showDistanceEntry) {
                DistanceEntryActivity.startTreadmill(this.activityRef.get(), completedWorkout.getWeekNumber(),
                        completedWorkout.getLastCompletedSessionNumber(), isFreeRun, true, ignoreDistance);
            } else {
                WorkoutSummaryActivity.startWithAnimation(this.activityRef.get(), completedWorkout.getWeekNumber(),
                        isFreeRun, ignoreDistance);
            }
        }
    }

    /**
     * Takes seconds and returns MM:SS, or HH:MM:SS once there is at least an hour. For example,
     * 3725 gives hours 1, mins (3725-3600)/60=2 and secs 5, so "01:02:05", while 125 gives
     * "02:05". Locale.US keeps the digits ASCII.
     */
    String formatTime(int value) {
        int hours = value / 3600;
        if (hours > 0) {
            int mins = (value - (hours * 3600)) / 60;
            int secs = (value - (hours * 3600)) % 60;

            return String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
        } else {
            int mins = value / 60;
            int secs = value % 60;

            return String.format(Locale.US, "%02d:%02d", mins, secs);
        }
    }

    /**
     * Returns the parent layout id for the scene
     *
     * @return the layout resource id
     */
    abstract int getLayoutId();

}
