/*
 * Shows the training plan as a swipeable gallery of workouts, with one extra free-run slide after
 * the last workout, plus a trainer comment and a progress view that follow the selected slide.
 * refreshContent rebuilds the whole layout and, through showUpdateDialog, installs a new adapter
 * and scrolls to the resume point; onItemSelected then updates the comment, the progress highlight
 * and the free-run buttons. When the trainer has workout audio, it queues a delayed cue. The
 * stopOnPause, playAudioOnResume and lastSelectedIndex fields tie these audio cues to the
 * activity's pause and resume. Changes from the shared data arrive through update as string keys.
 */
package com.pelvivio.aps.runner.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.CueTable;
import com.pelvivio.aps.runner.data.TrainingPlan;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.pelvivio.aps.runner.views.TransparentTrainingPlanProgressView;
import com.pelvivio.aps.runner.views.WorkoutAdapterView;
import com.pelvivio.aps.runner.views.WorkoutGallery;
import com.pelvivio.aps.runner.views.WorkoutItemSelectedListener;
import com.pelvivio.aps.runner.views.WorkoutScrollListener;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class TabWorkoutActivity extends RunnerBaseActivity implements WorkoutScrollListener, WorkoutItemSelectedListener, Observer {
    /**
     * Holds the pending delayed audio cue. Each new selection cancels both the timer and the task
     * before scheduling again, so at most one cue waits at a time.
     */
    private Timer timer;
    private TimerTask timerTask;
    private ImageView freeRunAddButton;
    private ImageView freeRunMarkButton;

    @Override
    protected boolean isEventsSuppressed() {
        return true;
    }

    /**
     * Replaced on every showUpdateDialog call. onResume and update call it without a null check,
     * so it relies on onCreate having run refreshContent.
     */
    private WorkoutGalleryAdapter adapter;

    /**
     * While true, showComments leaves the comment view alone. It is set after each content rebuild
     * and cleared by the next item selection or fade.
     */
    private boolean suppressComments = false;
    /**
     * Keeps hideComments from restarting a fade that is already running. showComments resets it.
     */
    private boolean commentsFading = false;
    /**
     * Cached from the plan so onItemSelected can pick a trainer comment without querying the plan
     * again.
     */
    private int weeksElapsed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RunnerAndroidApplication) getApplication()).registerActivity(this);
        refreshContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopOnPause is false only after startWorkout, so audio keeps playing while the workout
        // screen opens. It is reset so the next pause stops it.
        if (stopOnPause) {
            ((RunnerAndroidApplication) getApplication()).getAudioPlayer().stop();
        }
        stopOnPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adapter != null && getParent() instanceof RunnerAndroidMainActivity) {

            // The parent tab host can hand over an Intent asking this tab to jump to a given
            // workout.
            Object o = ((RunnerAndroidMainActivity) getParent()).getAttachedObject();

            if (o != null && o instanceof Intent) {
                Intent intent = (Intent) o;

                String action = intent.getStringExtra("action");
                if ("tabworkout".equals(action)) {
                    int index = intent.getIntExtra("workoutindex", -1);
                    if (index > -1) {
                        WorkoutGallery gallery = (WorkoutGallery) findViewById(R.id.workout_gallery);
                        gallery.scrollToItem(index, false);
                    }
                    ((RunnerAndroidMainActivity) getParent()).clearAttachedObject();
                }
            }
        }
        stopOnPause = true;

        // Plays the cue that onItemSelected deferred because the window had no focus.
        // getIdentifier returns 0 when the trainer has no such flag string, which disables audio.
        if (playAudioOnResume) {
            int id = getResources().getIdentifier("string/trainer_has_workout_audio_" + ((RunnerAndroidApplication) getApplication()).getCueTable().getTrainerId(), null, getPackageName());
            boolean playAudio = id > 0 && "1".equals(getResources().getString(id));
            // lastSelectedIndex is -1 right after a rebuild, which blocks playback. The cue index
            // is the workout position shifted by 19.
            if (playAudio && lastSelectedIndex >= 0) {
                ((RunnerAndroidApplication) getApplication()).getAudioPlayer().playCue(this, ((RunnerAndroidApplication) getApplication()).getCueTable().getWorkoutAudioCue(lastSelectedIndex + 19));
            }
        }
        playAudioOnResume = false;
        // Redraws the cards in case logs changed while another screen was showing.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("TabWorkoutActivity", "Observable has changed");
        // data is compared with equals, so it must be a non-null key. A trainer change rebuilds
        // the whole layout because the background, trainer image and comments all come from the
        // cue table.
        if (data.equals("settings_trainer")) {
            refreshContent();
        } else if (data.equals("settings_training_plan") || data.equals("workout") || data.equals("workout_deleted")) {
            adapter.notifyDataSetChanged();
            ((TransparentTrainingPlanProgressView) findViewById(R.id.transparentProgressView)).refresh();

            if (data.equals("workout") || data.equals("workout_deleted")) {
                WorkoutGallery gallery = (WorkoutGallery) findViewById(R.id.workout_gallery);
                // After a workout is logged or deleted, the gallery jumps to the new resume point
                // and the comment is recomputed from the fresh weeks-elapsed value.
                gallery.scrollToItem(findResumeIndex(), false);
                TextView commentsView = (TextView) findViewById(R.id.textViewTrainerComments);
                if (commentsView != null) {
                    String comment;
                    TrainingPlan plan = ((RunnerAndroidApplication) getApplication()).getTrainingPlan();
                    weeksElapsed = plan.getWeeksElapsed();
                    Log.v("TabWorkoutActivity", "Weeks elapsed since last completed workout: " + weeksElapsed);
                    // Positions at or past the workout count are the free-run slide, which has no
                    // trainer comment.
                    if (gallery.getSelectedItemPosition() >= plan.getWorkoutCount()) {
                        comment = getString(R.string.free_run_workout_slide_info);
                    } else {
                        comment = ((RunnerAndroidApplication) getApplication()).getCueTable().getTrainerComment(gallery.getSelectedItemPosition(), weeksElapsed);
                    }
                    commentsView.setText(comment);
                }
            }
        }
    }

    public void showUpdateDialog() {
        WorkoutGallery gallery = (WorkoutGallery) findViewById(R.id.workout_gallery);
        // A fresh adapter each time drops any cached cards from a previous plan or trainer.
        adapter = new WorkoutGalleryAdapter(this, this);
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener(this);

        int resumeIndex = findResumeIndex();
        // false is passed on every scroll in this class.
        gallery.scrollToItem(resumeIndex, false);
    }

    public void refreshContent() {
        // Reset so the first selection after a rebuild counts as new and can queue its audio cue.
        lastSelectedIndex = -1;
        TrainingPlan plan = ((RunnerAndroidApplication) getApplication()).getTrainingPlan();
        CueTable cueTable = ((RunnerAndroidApplication) getApplication()).getCueTable();
        // setContentView replaces every view, so the field and listener lookups below must be
        // repeated after each call.
        setContentView(R.layout.tab_workout);

        findViewById(R.id.background).setBackgroundResource(cueTable.getResourceId("drawable/background"));
        ImageView trainer = (ImageView) findViewById(R.id.imageViewHomeTrainer);
        if (RunnerAndroidApplication.isHomeVariantEnabled() && cueTable.isVariantEnabled()) {
            trainer.setImageResource(cueTable.getVariantResourceId("drawable/home"));
        } else {
            trainer.setImageResource(cueTable.getResourceId("drawable/home"));
        }

        TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.transparentActionBar);
        actionBar.setCenterText(getResources().getString(R.string.format_progress_title, plan.getTitle()));

        TransparentTrainingPlanProgressView progressView = (TransparentTrainingPlanProgressView) findViewById(R.id.transparentProgressView);
        progressView.setup(this, plan);

        int workoutCount = plan.getWorkoutCount();

        freeRunAddButton = (ImageView) findViewById(R.id.imageViewFreeRunAdd);
        freeRunMarkButton = (ImageView) findViewById(R.id.imageViewFreeRunMark);
        // The add listener is given the workout count, which is also the position of the free-run
        // slide.
        freeRunAddButton.setOnClickListener(new FreeRunAddClickListener(this, workoutCount));

        // Must run before the gallery selection is read below, since it installs the adapter and
        // scrolls to the resume index.
        showUpdateDialog();

        WorkoutGallery gallery = (WorkoutGallery) findViewById(R.id.workout_gallery);
        // Keeps the comment hidden state untouched until the user actually selects an item.
        suppressComments = true;
        commentsFading = false;
        gallery.setScrollListener(this);

        weeksElapsed = plan.getWeeksElapsed();
        Log.v("TabWorkoutActivity", "Weeks elapsed since last completed workout: " + weeksElapsed);

        String comment;
        if (gallery.getSelectedItemPosition() >= plan.getWorkoutCount()) {
            comment = getString(R.string.free_run_workout_slide_info);
        } else {
            comment = ((RunnerAndroidApplication) getApplication()).getCueTable().getTrainerComment(gallery.getSelectedItemPosition(), weeksElapsed);
        }

        TextView commentsView = (TextView) findViewById(R.id.textViewTrainerComments);
        if (commentsView != null) {
            commentsView.setText(comment);
        }
    }

    protected void startWorkout(int index) {
        // Stops onPause from cutting off audio while the workout screen takes over.
        stopOnPause = false;

        Intent intent = new Intent().setClass(this, WorkoutActivity.class);
        intent.putExtra("EXTRA_WORKOUT_INDEX", index);
        // Request code 0. onActivityResult reloads workouts when this returns RESULT_OK.
        startActivityForResult(intent, 0);
    }

    /**
     * Returns the slot after the last workout of type 3, clamped to the free-run slot. Example:
     * with 10 workouts and the last type 3 at index 4, it returns 5. If index 9 is type 3, min(10,
     * 10) gives 10, the free-run slide. If no workout is type 3, index stays -1 and the result is
     * 0.
     */
    protected int findResumeIndex() {
        int index = -1;
        TrainingPlan plan = ((RunnerAndroidApplication) getApplication()).getTrainingPlan();
        int workouts = plan.getWorkoutCount();

        // the workout after the last one of type 3 is where to resume
        for (int i = 0; i < workouts; i++) {
            if (plan.getWorkout(i).getType() == 3) {
                index = i;
            }
        }
        return Math.min(workouts, index + 1);
    }

    boolean stopOnPause = true;
    boolean playAudioOnResume = false;

    int lastSelectedIndex = -1;

    @Override
    public void onItemSelected(WorkoutAdapterView<?> parent, View view, int position, long id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // Vibration stays off unless the preference was explicitly set.
        boolean vibrationSetting = prefs.getBoolean("settings_vibration", false);
        if (vibrationSetting) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(20);
        }
        // The free-run slide sits exactly one past the last workout.
        boolean isFreeRunItem = (position == ((RunnerAndroidApplication) getApplication()).getTrainingPlan().getWorkoutCount());
        TextView commentsView = (TextView) findViewById(R.id.textViewTrainerComments);
        if (commentsView != null) {
            String comment;
            if (!isFreeRunItem) {
                comment = ((RunnerAndroidApplication) getApplication()).getCueTable().getTrainerComment(position, weeksElapsed);
            } else {
                comment = getString(R.string.free_run_workout_slide_info);
            }
            commentsView.setText(comment);

            // Cleared so showComments is not blocked after the rebuild-time suppression.
            suppressComments = false;
            showComments();

        }
        TransparentTrainingPlanProgressView progressView = (TransparentTrainingPlanProgressView) findViewById(R.id.transparentProgressView);
        if (!isFreeRunItem) {
            progressView.setSelectedIndex(position);
            CueTable cueTable = ((RunnerAndroidApplication) getApplication()).getCueTable();
            int resId = getResources().getIdentifier("string/trainer_has_workout_audio_" + cueTable.getTrainerId(), null, getPackageName());
            boolean playAudio = resId > 0 && "1".equals(getResources().getString(resId));
            // Comparing with lastSelectedIndex keeps a re-selection of the same workout, for
            // example after a bounce-back scroll, from replaying its cue.
            if (playAudio && lastSelectedIndex != position) {
                lastSelectedIndex = position;
                if (hasWindowFocus()) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    // A cancelled java.util.Timer cannot schedule again, so a new one is created
                    // after cancelling the old one.
                    timer = new Timer();
                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                    timerTask = new AudioCueTask(this, cueTable);
                    // The one-second delay lets rapid swipes cancel earlier cues, so only the item
                    // the gallery settles on is heard.
                    timer.schedule(timerTask, 1000);
                } else {
                    // Without window focus the cue is held back and played by onResume instead.
                    playAudioOnResume = true;
                }
            }
            // Recorded even when the trainer has no audio, so onResume's check still sees the
            // current workout.
            lastSelectedIndex = position;
            freeRunMarkButton.setVisibility(View.GONE);
            freeRunAddButton.setImageResource(R.drawable.ic_free_run_add);
        } else {
            // -1 is passed so no training workout is selected while the free-run slide is shown.
            progressView.setSelectedIndex(-1);
            freeRunMarkButton.setVisibility(View.VISIBLE);
            freeRunAddButton.setImageResource(R.drawable.ic_free_run_add_selected);
        }
    }

    @Override
    public void onScrollStarted(WorkoutAdapterView<?> parent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("TabWorkoutActivity", "onActivityResult req=" + requestCode + " res=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return reloads, so a cancelled workout leaves the data as it was.
        if (resultCode == RESULT_OK) {
            ((RunnerAndroidApplication) getApplication()).reloadWorkouts();
        }
    }

    @Override
    public void hideComments() {
        View fade = findViewById(R.id.textViewTrainerComments);
        // Starts a 250 ms linear fade to transparent unless one is already running. The listener
        // is handed the view so the fade's end can be handled there.
        if (fade != null && !commentsFading) {
            AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.setDuration(250);
            fadeAnimation.setAnimationListener(new CommentsFadeListener(this, fade));
            commentsFading = true;
            suppressComments = false;

            fade.startAnimation(fadeAnimation);
        }
    }

    @Override
    public void showComments() {
        View fade = findViewById(R.id.textViewTrainerComments);
        if (fade != null && !suppressComments) {
            commentsFading = false;
            // Dropping any running fade makes the view show at full opacity at once.
            fade.setAnimation(null);
            fade.setVisibility(View.VISIBLE);

        }
    }
}
