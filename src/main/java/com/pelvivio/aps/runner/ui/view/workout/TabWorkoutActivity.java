/*
 * Drives the workout tab: a WorkoutGallery fed by WorkoutSlideAdapter shows one slide per plan
 * week plus a trailing free run slide. Selecting a slide updates the trainer comment, the plan
 * progress view and the free run buttons, and may schedule a voice track. loadLayout builds the
 * whole screen and runs again when the application reports a trainer change; plan and workout
 * changes only refresh the adapter, progress view and selection. Scroll callbacks fade the
 * comments out and selection shows them again, coordinated through suppressComments and
 * fadeInProgress. Slide buttons start WorkoutActivity for a result.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import app.data.TrainingPlan;
import app.data.Workout;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.TransparentTrainingPlanProgressView;
import com.pelvivio.aps.runner.ui.widget.WorkoutAdapterView;
import com.pelvivio.aps.runner.ui.widget.WorkoutGallery;
import com.pelvivio.aps.runner.utils.AndroidUtils;
import com.flurry.android.FlurryAgent;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen tab showing a gallery of the workouts in the current training plan,
 * followed by a free run slide, together with the trainer's comments for the
 * selected workout.
 */
public class TabWorkoutActivity extends RunnerBaseActivity implements
    WorkoutAdapterView.OnItemSelectedListener, WorkoutGallery.ScrollListener, Observer {

  /**
   * Builds the gallery slides: positions 0 to weekCount-1 are plan weeks and position weekCount is
   * the free run slide.
   */
  public class WorkoutSlideAdapter extends BaseAdapter {

    public WorkoutSlideAdapter(Context c) {
      // The styled attributes are obtained and recycled straight away without reading any value
      // from them.
      TypedArray a = obtainStyledAttributes(com.pelvivio.aps.runner.R.styleable.WorkoutGallery);

      a.recycle();
    }

    @Override
    public int getCount() {
      // One slide per week plus one for free run; a plan with 9 weeks gives 10 slides, and
      // position 9 is free run.
      return ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan().getWeekCount() + 1;
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // A fresh frame and inflated layout are built on every call; convertView is not reused.
      FrameLayout frame = new FrameLayout(TabWorkoutActivity.this);
      Trainer trainer = ((RunnerAndroidApplication) getApplication()).getTrainer();

      LayoutInflater inflater = LayoutInflater.from(TabWorkoutActivity.this);
      View view = inflater.inflate(R.layout.workout_slide_layout, frame, true);

      TrainingPlan plan = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan();

      // 120 dpi is Android's low-density bucket, where the workout label is hidden.
      if (TabWorkoutActivity.this.getResources().getDisplayMetrics().densityDpi == 120) {
        // hide the workout label
        view.findViewById(R.id.textViewWorkoutLabel).setVisibility(View.GONE);
      }

      // Any position at or beyond the workout count is treated as the free run slide, so
      // plan.getWeek is never called with that index.
      boolean freeRunSlide = (((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan()
          .getWeekCount() <= position);
      if (freeRunSlide == false) {

        // Only reached for positions below weekCount, so the index is a valid week.
        Workout workout = plan.getWeek(position);
        // set the title,duration, and description from the workout
        ((TextView) view.findViewById(R.id.textViewWorkoutName)).setText(workout.getName());

        ((TextView) view.findViewById(R.id.textViewWorkoutDuration)).setText(
            getResources().getString(R.string.format_duration_minutes,
                workout.getTotalDuration() / 60));
        ((TextView) view.findViewById(R.id.textViewWorkoutDesc)).setText(workout.getDescription());

        TextView buttonText = view.findViewById(R.id.textViewSlideButton);
        // Status 3 marks a completed workout; those slides get the repeat caption, the dimmed
        // colour and the completed background.
        if (workout.getFirstSessionStatus() == 3) {
          buttonText.setText(R.string.workout_button_repeat);
          buttonText.setTextColor(getResources().getColor(R.color.white_60p));
          buttonText.setBackgroundResource(R.drawable.workout_slide_button_height);

          ((TextView) view.findViewById(R.id.textViewWorkoutLabel)).setText(
              R.string.workout_slide_title_complete);
          view.findViewById(R.id.viewSlideBkg).setBackgroundResource(
              R.drawable.workout_slide_complete_bkg);
        }

        buttonText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The plan and workout are looked up again when clicked, so the status check uses the
            // current data rather than the state when the slide was built.
            TrainingPlan plan = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan();
            Workout workout = plan.getWeek(position);
            if (workout.getFirstSessionStatus() == 3) {
              // show confo popup
              AlertDialog.Builder builder = new AlertDialog.Builder(
                  TabWorkoutActivity.this);
              // Non-cancelable dialog: only the repeat button starts the workout, and the cancel
              // button just closes it.
              builder
                  .setMessage(R.string.dialog_repeat_workout_label)
                  .setCancelable(false)
                  .setPositiveButton(R.string.dialog_repeat_workout_repeat,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          FlurryAgent.logEvent("WORKOUT_REPEATED");
                          startWorkout(position);
                        }
                      })
                  .setNegativeButton(R.string.dialog_repeat_workout_cancel,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
                        }
                      });

              AlertDialog dialog = builder.create();
              dialog.setTitle(R.string.dialog_repeat_workout_title);
              dialog.show();
            } else {
              startWorkout(position);
            }
          }
        });
      } else {
        // this is the free run slide
        ((TextView) view.findViewById(R.id.textViewWorkoutName)).setText(
            R.string.free_run_workout_slide_name);
        ((TextView) view.findViewById(R.id.textViewWorkoutDuration)).setText(
            R.string.free_run_workout_slide_time);
        ((TextView) view.findViewById(R.id.textViewWorkoutDesc)).setText(
            R.string.free_run_workout_slide_desc);

        ((TextView) view.findViewById(R.id.textViewSlideButton)).setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Unlike startWorkout, this leaves resumeAudioOnPause at true, so onPause stops
                // the volume controller when WorkoutActivity opens.
                Intent intent = new Intent().setClass(TabWorkoutActivity.this,
                    WorkoutActivity.class);
                intent.putExtra("EXTRA_WORKOUT_FREERUN", true);

                // Request code 0 is shared with startWorkout; onActivityResult looks only at the
                // result code.
                TabWorkoutActivity.this.startActivityForResult(intent, 0);
              }
            });
      }

      // Add left arrow clicks without click sounds
      View leftArrow = view.findViewById(R.id.viewSlideArrowLeft);
      leftArrow.setSoundEffectsEnabled(false);
      // The first slide has no left neighbour, so its arrow is hidden instead of wired.
      if (position > 0) {
        leftArrow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Log.d("TabWorkoutActivity", "Trying to simulate DPAD_LEFT on gallery");
            WorkoutGallery gallery = findViewById(R.id.workout_gallery);

            // Nudges the gallery by 10 dp plus one pixel in the arrow's direction, then sends a
            // DPAD key so the gallery moves one slide.
            int scrollGap = AndroidUtils
                .dpToPx(getResources(), 10) + 1;
            gallery.onScroll(null, null, -scrollGap, 0);
            gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, 0));
          }
        });
      } else {
        leftArrow.setVisibility(View.INVISIBLE);
      }

      // Add right arrow clicks without click sounds
      View rightArrow = view.findViewById(R.id.viewSlideArrowRight);
      rightArrow.setSoundEffectsEnabled(false);
      // True for every slide but the free run one, which is last, so only that slide hides its
      // right arrow.
      if (position < plan.getWeekCount()) {
        rightArrow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Log.d("TabWorkoutActivity", "Trying to simulate DPAD_RIGHT on gallery");
            WorkoutGallery gallery = findViewById(R.id.workout_gallery);
            int scrollGap = AndroidUtils
                .dpToPx(getResources(), 10) + 1;
            gallery.onScroll(null, null, scrollGap, 0);

            gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0));
          }
        });
      } else {
        rightArrow.setVisibility(View.INVISIBLE);
      }

      return frame;
    }

  }

  /**
   * Replaced by showUpdatePrompt on every loadLayout, so it is non-null once onCreate has run.
   */
  private WorkoutSlideAdapter slideAdapter;
  /**
   * Cached from the plan in loadLayout and update; onItemSelected passes it to the trainer when
   * choosing a comment.
   */
  private int weeksSinceLastWorkout;
  /**
   * The timer and its task are cancelled and replaced on each new selection that plays audio, so
   * at most one delayed voice track is pending.
   */
  private Timer refreshTimer;
  private TimerTask refreshTask;
  private ImageView freeRunAddButton;
  private ImageView freeRunMarkButton;
  /**
   * While true, showComments does nothing; loadLayout sets it and onItemSelected and hideComments
   * clear it.
   */
  private boolean suppressComments = false;

  /**
   * Set when a fade-out starts so that hideComments does not restart it; showComments clears it.
   */
  private boolean fadeInProgress = false;
  /**
   * Last selected week slide; -1 after loadLayout so that the next selection counts as new and may
   * play audio.
   */
  private int lastAudioIndex = -1;
  /**
   * Cleared only by startWorkout, so the pause caused by opening a workout leaves the volume
   * controller playing; onPause and onResume reset it.
   */
  boolean resumeAudioOnPause = true;
  /**
   * Set when a week is selected while the activity is not resumed; onResume then plays that week's
   * track and clears it.
   */
  boolean pendingAudio = false;
  /**
   * False from onCreate until onResume and again after onPause; onItemSelected decides between
   * scheduling audio now and deferring it.
   */
  private boolean resumed = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((RunnerAndroidApplication) getApplication()).addObserver(this);
    // Registering as observer before building the layout means application changes reach update
    // from the start; onDestroy unregisters.
    loadLayout();
    resumed = false;

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ((RunnerAndroidApplication) getApplication()).removeObserver(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (resumeAudioOnPause) {
      ((RunnerAndroidApplication) getApplication()).getVolumeController().stop();
    }
    resumeAudioOnPause = true;
    resumed = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    if (slideAdapter != null) {
      // A tab host parent can attach an Intent asking this tab to jump to a given workout index;
      // clearing it afterwards makes the request act only once.
      if (getParent() instanceof RunnerAndroidMainActivity) {
        Object o = ((RunnerAndroidMainActivity) getParent()).getAttachedObject();
        if (o != null && (o instanceof Intent)) {
          final Intent i = (Intent) o;
          if ("tabworkout".equals(i.getStringExtra("action"))) {
            int index = i.getIntExtra("workoutindex", -1);
            if (index > -1) {
              WorkoutGallery gallery = findViewById(R.id.workout_gallery);
              gallery.selectItem(index, false);
            }

            // we're done now
            ((RunnerAndroidMainActivity) getParent()).clearAttachedObject();
          }
        }
      }
    }

    resumeAudioOnPause = true;
    // Plays the audio deferred by onItemSelected, only for trainers whose resource string is "1"
    // and only when a week slide was recorded.
    if (pendingAudio) {
      int resource = getResources().getIdentifier(
          "string/trainer_has_workout_audio_" + ((RunnerAndroidApplication) getApplication())
              .getTrainer().getTrainerId(), null, getPackageName());
      boolean hasWorkoutAudio = (resource > 0 && "1".equals(getResources()
          .getString(resource)));
      if (hasWorkoutAudio) {
        if (lastAudioIndex >= 0) {
          ((RunnerAndroidApplication) getApplication()).getVolumeController().playResource(this,
              ((RunnerAndroidApplication) getApplication()).getTrainer()
                  .getVoiceTrack(lastAudioIndex + 19));
        }
      }
    }

    pendingAudio = false;

    // Rebuilds the slides on every resume so status changes made elsewhere, such as a finished
    // workout, show on return.
    slideAdapter.notifyDataSetChanged();
  }

  @Override
  public void update(Observable observable, Object data) {
    Log.d("TabWorkoutActivity", "Observable has changed");
    // A trainer change rebuilds the whole screen, because the background, trainer image and
    // comments all depend on the trainer.
    if (data.equals("settings_trainer")) {
      loadLayout();
    } else if (data.equals("settings_training_plan") || data.equals("workout")
        || data.equals("workout_deleted")) {
      slideAdapter.notifyDataSetChanged();

      TransparentTrainingPlanProgressView progressView = findViewById(R.id.transparentProgressView);
      progressView.refresh();

      // After a workout is saved or deleted, the gallery jumps to the new resume index and the
      // comment is recomputed for that slide.
      if (data.equals("workout") || data.equals("workout_deleted")) {
        WorkoutGallery gallery = findViewById(R.id.workout_gallery);
        gallery.selectItem(getResumeIndex(), false);

        TextView textViewTrainerComments = findViewById(R.id.textViewTrainerComments);
        if (textViewTrainerComments != null) {
          TrainingPlan plan = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan();

          weeksSinceLastWorkout = plan.getWeeksSinceLastWorkout();
          Log.v("TabWorkoutActivity",
              "Weeks elapsed since last completed workout: " + weeksSinceLastWorkout);

          String trainerComments;
          // Any position at or past weekCount is the free run slide, which has fixed info text
          // instead of a trainer comment.
          if (gallery.getSelectedItemPosition() >= plan.getWeekCount()) {
            trainerComments = getString(R.string.free_run_workout_slide_info);
          } else {
            trainerComments = ((RunnerAndroidApplication) getApplication()).getTrainer()
                .getComment(gallery.getSelectedItemPosition(), weeksSinceLastWorkout);
          }
          textViewTrainerComments.setText(trainerComments);
        }
      }

    }
  }

  /**
   * Installs a fresh adapter and selection listener and selects the resume index; loadLayout calls
   * it before setting the scroll listener.
   */
  public void showUpdatePrompt() {
    WorkoutGallery gallery = findViewById(R.id.workout_gallery);
    slideAdapter = new WorkoutSlideAdapter(this);
    gallery.setAdapter(slideAdapter);
    gallery.setOnItemSelectedListener(this);

    gallery.selectItem(getResumeIndex(), false);
  }

  public void loadLayout() {
    // Reset so that the first selection after the rebuild is treated as new and may trigger the
    // trainer's audio.
    lastAudioIndex = -1;
    final TrainingPlan plan = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan();
    final Trainer trainer = ((RunnerAndroidApplication) getApplication()).getTrainer();
    setContentView(R.layout.tab_workout);

    findViewById(R.id.background).setBackgroundResource(
        trainer.getResourceId("drawable/background"));
    ImageView homeTrainer = findViewById(R.id.imageViewHomeTrainer);

    // With the session flag set and the default trainer, the home image comes from getAdResourceId
    // instead of getResourceId.
    if (RunnerAndroidApplication.getSessionFlag()
        && trainer.isDefault()) {
      homeTrainer.setImageResource(trainer.getAdResourceId("drawable/home"));
    } else {
      homeTrainer.setImageResource(trainer.getResourceId("drawable/home"));
    }
    TransparentActionBar actionBar = findViewById(R.id.transparentActionBar);

    String title = getResources().getString(R.string.format_progress_title,
        plan.getName());
    actionBar.setCenterText(title);

    TransparentTrainingPlanProgressView progressView = findViewById(R.id.transparentProgressView);

    progressView.setTrainingPlan(this, plan);

    // Equals the position of the free run slide, the last one in WorkoutSlideAdapter.
    final int freeRunIndex = plan.getWeekCount();
    freeRunAddButton = findViewById(R.id.imageViewFreeRunAdd);
    freeRunMarkButton = findViewById(R.id.imageViewFreeRunMark);

    freeRunAddButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // select the free run slide
        onItemSelected(null, null, freeRunIndex, 0);
        WorkoutGallery gallery = findViewById(R.id.workout_gallery);
        gallery.selectItem(freeRunIndex, false);
      }
    });

    showUpdatePrompt();

    WorkoutGallery gallery = findViewById(R.id.workout_gallery);
    // Set after showUpdatePrompt so scroll callbacks cannot show the comments until onItemSelected
    // clears it.
    suppressComments = true;
    fadeInProgress = false;
    gallery.setScrollListener(this);

    weeksSinceLastWorkout = plan.getWeeksSinceLastWorkout();
    Log.v("TabWorkoutActivity",
        "Weeks elapsed since last completed workout: " + weeksSinceLastWorkout);

    String trainerComments;
    if (gallery.getSelectedItemPosition() >= plan.getWeekCount()) {
      trainerComments = getString(R.string.free_run_workout_slide_info);
    } else {
      trainerComments = ((RunnerAndroidApplication) getApplication()).getTrainer()
          .getComment(gallery.getSelectedItemPosition(), weeksSinceLastWorkout);
    }
    TextView textViewTrainerComments = findViewById(R.id.textViewTrainerComments);
    if (textViewTrainerComments != null) {
      textViewTrainerComments.setText(trainerComments);
    }

  }

  /**
   * Clears resumeAudioOnPause so the onPause caused by the new activity leaves audio running; the
   * extra carries the week position as the workout index.
   */
  protected void startWorkout(int workoutId) {
    resumeAudioOnPause = false;
    Intent intent = new Intent().setClass(TabWorkoutActivity.this, WorkoutActivity.class);
    intent.putExtra("EXTRA_WORKOUT_INDEX", workoutId);

    TabWorkoutActivity.this.startActivityForResult(intent, 0);
  }

  /**
   * Returns the slide after the last completed week. Completed weeks 0, 1 and 2 of 6 give 3; none
   * completed gives -1 + 1 = 0; week 5 completed gives 6, the free run slide. The result always
   * falls between 0 and count.
   */
  protected int getResumeIndex() {
    TrainingPlan plan = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan();
    int count = plan.getWeekCount();
    int resume = -1;
    for (int i = 0; i < count; i++) {
      Workout w = plan.getWeek(i);
      // status 3 marks a completed workout
      if (w.getFirstSessionStatus() == 3) {
        resume = i;
      }
    }

    resume += 1;
    return Math.min(count, resume);
  }

  @Override
  public void onItemSelected(WorkoutAdapterView<?> parent, View view, int position, long id) {

    // A 20 ms vibration on each selection when the vibration preference is on; it defaults to off.
    boolean vibrationEnabled = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
        .getBoolean("settings_vibration", false);
    if (vibrationEnabled) {
      Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(20);
    }

    // Uses ==, so only the slide at exactly weekCount counts as free run.
    boolean isOnFreeRun = position == ((RunnerAndroidApplication) getApplication())
        .getDefaultTrainingPlan().getWeekCount();

    TextView textViewTrainerComments = findViewById(R.id.textViewTrainerComments);

    if (textViewTrainerComments != null) {
      String trainerComments;
      if (!isOnFreeRun) {
        trainerComments = ((RunnerAndroidApplication) getApplication()).getTrainer()
            .getComment(position, weeksSinceLastWorkout);
      } else {
        trainerComments = getString(R.string.free_run_workout_slide_info);
      }

      textViewTrainerComments.setText(trainerComments);
      // Clearing suppressComments before showComments makes the comment visible again, including
      // after the initial load set it.
      suppressComments = false;

      showComments();
    }

    TransparentTrainingPlanProgressView progressView = findViewById(R.id.transparentProgressView);

    if (!isOnFreeRun) {
      progressView.setSelectedIndex(position);
      final Trainer trainer = ((RunnerAndroidApplication) getApplication()).getTrainer();
      // The trainer plays workout audio only if a string resource named for its trainer id exists
      // and equals "1".
      int resource = getResources().getIdentifier(
          "string/trainer_has_workout_audio_" + trainer.getTrainerId(), null, getPackageName());
      boolean hasWorkoutAudio = (resource > 0 && "1".equals(getResources()
          .getString(resource)));
      if (hasWorkoutAudio) {
        // Audio is scheduled only when the selected week differs from the last one, so reselecting
        // the same slide stays silent.
        if (lastAudioIndex != position) {
          lastAudioIndex = position;

          // delay the audio for a second
          if (resumed) {

            if (refreshTimer != null) {
              refreshTimer.cancel();
            }
            refreshTimer = new Timer();

            if (refreshTask != null) {
              refreshTask.cancel();
            }

            refreshTask = new TimerTask() {
              @Override
              public void run() {
                ((RunnerAndroidApplication) getApplication()).getVolumeController().playResource(
                    TabWorkoutActivity.this, trainer.getVoiceTrack(lastAudioIndex + 19));
              }
            };
            refreshTimer.schedule(refreshTask, 1000);
          } else {
            pendingAudio = true;
          }
        }
      }

      // Recorded for every week slide, even for trainers without audio, so onResume and the check
      // above see the latest week.
      lastAudioIndex = position;
      freeRunMarkButton.setVisibility(View.GONE);
      freeRunAddButton.setImageResource(R.drawable.ic_free_run_add);

    } else {
      // -1 clears the progress view selection while the free run slide is shown, and the free run
      // buttons switch to their selected state.
      progressView.setSelectedIndex(-1);
      freeRunMarkButton.setVisibility(View.VISIBLE);
      freeRunAddButton.setImageResource(R.drawable.ic_free_run_add_selected);
    }
  }

  @Override
  public void onNothingSelected(WorkoutAdapterView<?> parent) {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i("TabWorkoutActivity", "onActivityResult req=" + requestCode + " res=" + resultCode);
    super.onActivityResult(requestCode, resultCode, data);

    // Only RESULT_OK from WorkoutActivity is reported to the application as a workout change.
    if (resultCode == Activity.RESULT_OK) {
      ((RunnerAndroidApplication) getApplication()).notifyWorkoutChanged();
    }
  }

  @Override
  public void hideComments() {
    final View comments = findViewById(R.id.textViewTrainerComments);
    // Skipped while a fade is already running; the 250 ms fade ends by making the comments
    // invisible.
    if (comments != null && !fadeInProgress) {
      AlphaAnimation anim = new AlphaAnimation(1, 0);
      anim.setInterpolator(new LinearInterpolator());
      anim.setDuration(250);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          comments.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          comments.setVisibility(View.INVISIBLE);
        }
      });

      fadeInProgress = true;
      // Clearing suppressComments lets a later showComments cancel this fade and show the text
      // again.
      suppressComments = false;

      comments.startAnimation(anim);

    }
  }

  @Override
  public void showComments() {
    View comments = findViewById(R.id.textViewTrainerComments);
    if (comments != null && !suppressComments) {
      fadeInProgress = false;
      // Removing the animation stops a running fade-out, and fadeInProgress is reset so the next
      // hideComments can fade again.
      comments.setAnimation(null);

      comments.setVisibility(View.VISIBLE);
    }
  }

}
