/*
 * Runs the workout screen. onCreate loads the workout from intent extras and builds a video
 * player, a scene holder and a bridge to the workout service, then shows either the trainer-choice
 * scene with a reduced video frame or, when a restore is pending, the selected trainer with
 * full-screen video. Starting a trainer fades the layout container out and shows the video the
 * first time; when the GET_READY video starts, the container fades back in and the run scene is
 * shown. handleMessage acts on Message.arg1 to restore the UI or play and stop video, and every
 * message is also passed to the scene holder and the music widget. Lifecycle callbacks keep the
 * service bridge attached and the video player in step, and back handling picks a quit dialog, a
 * summary screen or a plain exit from the workout state.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.settings.SettingsContainerActivity;
import com.pelvivio.aps.runner.ui.view.trainer.ViewChooseTrainerV2;
import com.pelvivio.aps.runner.ui.view.workout.WorkoutSummaryActivity;
import com.pelvivio.aps.runner.ui.widget.VideoPlayerWidget;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.alphamovie.lib.AlphaMovieView;
import com.flurry.android.FlurryAgent;

import app.data.Workout;
import workout.WorkoutLoader;

/**
 * Implements the preference, trainer-chooser, scene and music-playback callback interfaces, so
 * those components call back into this activity rather than into separate listeners.
 */
public class RunWorkoutActivity extends RunnerCompatBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        ViewChooseTrainerV2.OnTrainerStartListener, RunWorkoutSceneHolder.SceneCallbacks, MusicPlayerWidget.PlaybackStateListener {

    private static final String TAG = RunWorkoutActivity.class.getSimpleName();

    /**
     * Dialog ids passed to showDialogById and matched in onCreateDialog.
     */
    private static final int DIALOG_QUIT = 411;
    private static final int DIALOG_SAVE_SESSION = 412;

    /**
     * Compared against Message.arg1 in handleMessage, not against Message.what.
     */
    private static final int INITIALIZE_UI = 0x00010002;
    private static final int WM_VIDEO_PLAY = 0x0001000D;
    private static final int WM_VIDEO_STOP = 0x0001000E;
    /**
     * onResume uses this set on every API level except Q, which gets BACKGROUND_PERMISSIONS with
     * background location added.
     */
    private static final String[] LEGACY_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final String[] BACKGROUND_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    private VideoPlayerWidget videoPlayer;
    private WorkoutLoader workout;
    private RunWorkoutSceneHolder sceneController;
    private WorkoutServiceBridge workoutController;
    private ImageSwitcher trainerSwitcher;
    private MusicPlayerWidget musicPlayer;
    private Handler handler;
    private View headsetButton;
    private View actionBar;
    private View lockView;
    private View layoutContainer;
    /**
     * Set to true by an INITIALIZE_UI message and cleared again when resetScene shows the run
     * scene; onCreate reads it to choose between restoring the trainer and showing the choice
     * scene.
     */
    private boolean pendingRestore = false;
    /**
     * Set when the first fade-out starts, so later trainer starts only reset the scene instead of
     * fading the container out again.
     */
    private boolean videoShown = false;

    /**
     * Does nothing once onDestroy has nulled sceneController, so late animation or message
     * callbacks cannot rebuild a scene.
     */
    private void resetScene() {
        if (null != sceneController) {
            sceneController.showRunScene(this, R.id.scene_root);
            pendingRestore = false;
        }
    }

    /**
     * Fades the container to full opacity over 300 ms. The run scene is swapped in when the
     * animation starts, so it appears together with the fade rather than after it.
     */
    private void fadeInVideo() {
        layoutContainer.animate().alpha(1).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                resetScene();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                layoutContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Enlarges the video frame before the container fades to 0 over 300 ms; the container is
     * hidden and the video shown only when the fade ends.
     */
    private void fadeOutVideo() {
        resizeVideo(true);
        videoShown = true;
        layoutContainer.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                layoutContainer.setVisibility(View.INVISIBLE);
                if (videoPlayer != null) {
                    videoPlayer.showVideo();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Stops whatever the application's volume controller is playing; it runs before settings open,
     * before a trainer starts and before a trainer's voice track plays.
     */
    private void clearWorkoutState() {
        RunnerAndroidApplication.getInstance().getVolumeController().stop();
    }

    /**
     * Keeps the screen on and shows the workout above the keyguard.
     */
    private void setKeepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Resizes the video player to keep a 9:16 aspect ratio.
     */
    private void resizeVideo(boolean fullscreen) {
        if (null == videoPlayer || null == videoPlayer.getMovieView()) {
            return;
        }

        int currentHeight = ScreenUtils.getScreenHeight();
        int currentWidth = ScreenUtils.getScreenWidth();

        if (!fullscreen) {
            currentHeight -= getResources().getDimensionPixelSize(com.pelvivio.aps.c25k.R.dimen.status_bar_height) +
                    getResources().getDimensionPixelSize(com.pelvivio.aps.c25k.R.dimen.workout_in_progress_title_height) + MusicPlayerWidget.getPlayerStandardHeight() + ScreenUtils.dpToPx(5);

            currentWidth = ScreenUtils.dpToPx(280);
        }

        float standardRatio = 0.5625f; // Video aspect ratio 9/16

        float ratio = currentWidth / (float) currentHeight;
        if (ratio > standardRatio) {
            currentWidth = (int) (currentHeight * standardRatio);
        } else {
            currentHeight = (int) (currentWidth / standardRatio);
        }

        // The layout params are changed in place on the movie view's own RelativeLayout params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoPlayer.getMovieView().getLayoutParams();
        params.height = currentHeight;
        params.width = currentWidth;

        if (fullscreen) {
            params.bottomMargin = 0;
        } else {
            // In the reduced frame, the bottom margin keeps the video above the music player, with
            // 5 dp extra on Lollipop and later.
            int playerHeight = MusicPlayerWidget.getPlayerStandardHeight();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                playerHeight += ScreenUtils.dpToPx(5);
            }

            params.bottomMargin = playerHeight;
        }
    }

    WorkoutLoader getWorkout() {
        return this.workout;
    }

    /**
     * Opens any app that handles the music-player action. The analytics event is logged only if an
     * activity was found; otherwise the user sees a toast.
     */
    @Override
    public void onOpenMusicPlayer() {
        Intent i = new Intent("android.intent.action.MUSIC_PLAYER");
        try {
            startActivity(i);
            FlurryAgent.logEvent("MUSIC_START_OTHER_APP");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.workout_no_music_player, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Playback stops before settings open; the action string rides along on an intent that names
     * the settings class explicitly.
     */
    @Override
    public void onOpenSettings() {
        clearWorkoutState();
        startActivity(new Intent("workoutOptions").setClass(this, SettingsContainerActivity.class));
    }

    /**
     * Hiding uses INVISIBLE, so the action bar and music player keep their layout space. The lock
     * overlay appears at full opacity at once, but on unhide it fades out first.
     */
    @Override
    public void setControlsHidden(boolean hide) {
        actionBar.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        musicPlayer.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);

        setKeepScreenOn(hide);

        if (hide) {
            lockView.setAlpha(1);
            lockView.setVisibility(View.VISIBLE);
        } else {
            lockView.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // GONE is set only after the fade ends, so the fade-out stays visible.
                    lockView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }

    @Override
    public void onQuitRequested() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the run scene is locked in its running state; the unlock widget is
        // the way out then.
        if (sceneController.isRunSceneActive()) {
            return;
        }

        // If the workout has started but not completed, the user is asked to confirm quitting. If
        // it has completed, the workout stops, a summary opens and the screen closes. Otherwise
        // the workout was never started, so it stops and the screen closes with RESULT_OK.
        if (workoutController.isWorkoutStarted() && !workoutController.isWorkoutCompleted()) {
            showDialogById(DIALOG_QUIT);
        } else if (workoutController.isWorkoutCompleted()) {
            workoutController.stopWorkout((AppCompatActivity) this);

            // The result may have no workout record; the summary screen is then skipped but the
            // activity still finishes.
            Workout record = this.workout.getResult().getWorkout();
            if (record != null) {
                WorkoutSummaryActivity.start(this, record.getWeekNumber(), this.workout.getResult().isFree());
            }

            setKeepScreenOn(false);
            finish();
        } else {
            workoutController.stopWorkout((AppCompatActivity) this);
            setResult(Activity.RESULT_OK, new Intent());
            setKeepScreenOn(false);
            // The main activity is started again only when the bridge reports the service had been
            // running.
            if (workoutController.wasServiceRunning()) {
                startActivity(new Intent(this, RunnerAndroidMainActivity.class));
            }

            RunnerAndroidApplication.getInstance().getVolumeController().stop();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workout);

        // Paired with the unregister call in onDestroy; preference changes are forwarded to the
        // music widget and the scene holder.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        handler = new Handler();

        // The activity is attached here and again in every onResume; onPause turns the service's
        // notifications back on.
        workoutController = new WorkoutServiceBridge(getIntent());
        workoutController.attachActivity(this);

        trainerSwitcher = findViewById(R.id.view_choose_trainer);

        // Each child ImageView spans the full width, and adjustViewBounds lets its height follow
        // the image's proportions.
        trainerSwitcher.setFactory(() -> {
            ImageView imageView = new ImageView(getApplicationContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(layoutParams);
            imageView.setAdjustViewBounds(true);
            return imageView;
        });

        trainerSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        trainerSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        workout = new WorkoutLoader();

        // Missing extras default to a programme run at index 0.
        boolean freerun = getIntent().getBooleanExtra("EXTRA_WORKOUT_FREERUN", false);
        int programIndex = getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0);

        workout.load(this, freerun, programIndex);

        videoPlayer = new VideoPlayerWidget();
        videoPlayer.attachView((AlphaMovieView) findViewById(R.id.movie_view));
        // Only the start of the GET_READY video triggers the fade-in; other video types and
        // completions are ignored here.
        videoPlayer.setListener(new VideoPlayerWidget.Listener() {
            @Override
            public void onVideoStarted(VideoPlayerWidget.VideoType videoType) {
                if (VideoPlayerWidget.VideoType.GET_READY.equals(videoType)) {
                    fadeInVideo();
                }
            }

            @Override
            public void onVideoCompleted(VideoPlayerWidget.VideoType videoType) {

            }
        });

        // The saved-state bundle goes to the scene holder, which onSaveInstanceState fills through
        // saveState.
        sceneController = new RunWorkoutSceneHolder(savedInstanceState, freerun, workoutController, videoPlayer);
        sceneController.bindViews(this, R.id.scene_root);

        // A pending restore re-enters the trainer-start path with full-screen video; otherwise the
        // choice scene is shown with the reduced frame beside it.
        if (pendingRestore) {
            loadSelectedTrainer();
            resizeVideo(true);
        } else {
            sceneController.showChooseScene();
            resizeVideo(false);
        }

        actionBar = findViewById(R.id.action_bar);

        headsetButton = findViewById(R.id.action_headeset);

        lockView = findViewById(R.id.view_lock);

        workoutController.finishWorkout();

        musicPlayer = findViewById(R.id.widget_music_player);
        musicPlayer.setLayoutStyle(new WorkoutLayoutSpec(this).isCompact());
        // The listener is a public field; assigning this activity lets onPlaybackStateChanged
        // toggle the headset button.
        musicPlayer.listener = this;
        musicPlayer.setBackgroundServiceStub(workoutController);
        musicPlayer.resume();

        // The keep-screen-on flags start cleared and are set only when setControlsHidden hides the
        // controls.
        setKeepScreenOn(false);

        layoutContainer = findViewById(R.id.layout_container);
    }

    /**
     * Dialog buttons send numeric commands to the service through the bridge. In the save dialog,
     * Save sits on the negative button and Discard on the positive one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_QUIT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_quit_confirm);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dialog_quit_quit, (dialog, which) -> {
                workoutController.sendWorkoutCommand(7);
            });
            builder.setNegativeButton(R.string.dialog_quit_cancel, (dialog, which) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.setTitle(R.string.dialog_quit_title);
            return alert;

        } else if (id == DIALOG_SAVE_SESSION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_save_confirm);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.dialog_save_save, (dialog, which) -> {
                workoutController.sendWorkoutCommand(8);
            });
            builder.setPositiveButton(R.string.dialog_save_discard, (dialog, which) -> {
                workoutController.sendWorkoutCommand(6);
            });
            AlertDialog alert = builder.create();
            alert.setTitle(R.string.dialog_quit_title);

            return alert;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        // After the scene holder is nulled here, resetScene, handleMessage and preference changes
        // skip it because each checks for null.
        super.onDestroy();

        sceneController.releaseScenes();
        sceneController = null;

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        musicPlayer.cancelArtwork();
        if (videoPlayer != null) {
            videoPlayer.onDestroy();
        }
    }

    /**
     * Releases the current scene and lets the service show its notifications while the activity is
     * in the background; onResume attaches the activity again.
     */
    @Override
    public void onPause() {
        super.onPause();
        sceneController.releaseCurrentScene();
        workoutController.showNotifications(this);
        if (videoPlayer != null) {
            videoPlayer.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Attach and service start repeat on every resume, not only after onCreate.
        workoutController.attachActivity(this);
        workoutController.startService(this);
        // On Android Q background location is requested together with the other
        // permissions.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            requestPermissionsIfNeeded(BACKGROUND_PERMISSIONS);
        } else {
            requestPermissionsIfNeeded(LEGACY_PERMISSIONS);
        }

        // The scene resumes after the permission request is issued, then the video player resumes.
        sceneController.resumeScene();
        if (videoPlayer != null) {
            videoPlayer.onResume();
        }
    }

    /**
     * Scene state is written before super.onSaveInstanceState, so it is in the bundle that
     * onCreate later hands to RunWorkoutSceneHolder.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        sceneController.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (null != musicPlayer) {
            musicPlayer.onPreferenceChanged(sharedPreferences, key);
        }

        if (null != sceneController) {
            sceneController.onPreferenceChanged(sharedPreferences, key);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (videoPlayer != null) {
            videoPlayer.onStart();
        }
    }

    @Override
    protected void onStop() {
        // The video player is stopped before the activity's own onStop runs, mirroring onStart,
        // where it starts only after super.onStart.
        if (videoPlayer != null) {
            videoPlayer.onStop();
        }
        super.onStop();
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    /**
     * Uses the application's current trainer and follows the same path as a user-started trainer,
     * including the first-time video fade.
     */
    @Override
    public void loadSelectedTrainer() {
        onTrainerStart(RunnerAndroidApplication.getInstance().getTrainer());
    }

    /**
     * A storage result goes to the music widget with its request code. A fine-location result
     * sends the same GPS command whether or not permission was granted.
     */
    @Override
    protected void onPermissionResult(String permission, boolean success, int requestCode) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission)) {
            musicPlayer.onPermissionResult(success, requestCode);
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permission)) {
            workoutController.sendGpsCommand(5);
        }
    }

    /**
     * Updates the trainer image and gradient, then tells the service the trainer changed.
     */
    private void showTrainer(Trainer trainer) {
        trainerSwitcher.setImageResource(trainer.getBackgroundImageId());
        trainerSwitcher.setBackgroundResource(trainer.getGradientBackgroundId());

        workoutController.sendTrainerChanged();
    }

    @Override
    public void onPlaybackStateChanged(boolean playing) {
        // The headset shortcut shows only while music is not playing.
        headsetButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    /**
     * With delayed set, the display change waits 300 ms on the activity's handler; with
     * updateService set, any current playback stops before the trainer's voice track plays.
     */
    @Override
    public void onTrainerSelected(Trainer trainer, boolean updateService, boolean delayed) {
        if (delayed) {
            handler.postDelayed(() -> showTrainer(trainer), 300);
        } else {
            showTrainer(trainer);
        }

        if (updateService) {
            clearWorkoutState();
            RunnerAndroidApplication.getInstance().getVolumeController().playResource(this, trainer.getVoiceTrack(18));
        }
    }

    /**
     * An INITIALIZE_UI message marks a restore and starts the trainer. Through onTrainerStart this
     * either fades the video on the first start or calls resetScene, which clears pendingRestore
     * again. Every message also reaches the scene holder and music widget, whatever its arg1.
     */
    public void handleMessage(Message msg) {
        if (INITIALIZE_UI == msg.arg1) {
            pendingRestore = true;
            loadSelectedTrainer();
        } else if (WM_VIDEO_PLAY == msg.arg1) {
            if (videoPlayer != null) {
                videoPlayer.playVideo();
            }
        } else if (WM_VIDEO_STOP == msg.arg1) {
            if (videoPlayer != null) {
                videoPlayer.stopVideo();
            }
        }

        if (null != sceneController) {
            sceneController.handleMessage(msg);
        }

        if (null != musicPlayer) {
            musicPlayer.handlePlaybackMessage(msg);
        }
    }

    /**
     * The first start fades the container out to show the video, and the run scene follows when
     * GET_READY playback begins; any later start switches straight to the run scene.
     */
    @Override
    public void onTrainerStart(Trainer trainer) {
        clearWorkoutState();
        if (!videoShown) {
            fadeOutVideo();
        } else {
            resetScene();
        }
    }

}
