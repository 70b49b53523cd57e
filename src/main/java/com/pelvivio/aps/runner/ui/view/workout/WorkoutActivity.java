/*
 * Runs the workout screen: it picks a workout from the application's plans and shows the current
 * and next step with countdown clocks, GPS status, distance, pace and music controls, while
 * RunnerBackgroundService does the timing. Commands go to the service as startService intents with
 * one command extra each, built by the send* helpers. Updates come back through a Messenger
 * wrapping serviceHandler, whose message types drive setRunning, updateExercise, setPlayerPlaying,
 * updateGpsStatus and the end-of-workout paths. The stopping flag is set by endWorkout,
 * showUpdatePrompt and the plain-quit branch of onBackPressed, and it turns every later command
 * into a no-op. Preference and trainer changes arrive through the SharedPreferences listener and
 * the Observer registration, which onCreate adds and onDestroy removes.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import app.data.SampleRange;
import workout.ExerciseColors;
import app.data.Workout;

import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.data.trainer.TrainerRepository;

import app.media.AlbumArtLoader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.location.GpsManager;
import com.pelvivio.aps.runner.service.RunnerBackgroundService;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;
import com.pelvivio.aps.runner.ui.view.player.PlaylistManagerActivity;
import com.pelvivio.aps.runner.ui.view.runworkout.UnlockWidget;
import com.pelvivio.aps.runner.ui.view.settings.TabSettingsActivity;
import com.pelvivio.aps.runner.ui.widget.GpsStatusView;
import com.pelvivio.aps.runner.ui.widget.SmallTimerClock;
import com.pelvivio.aps.runner.ui.widget.TimerClock;
import com.pelvivio.aps.runner.ui.widget.WorkoutTimerView;
import com.pelvivio.aps.runner.utils.DistanceUnit;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import junit.framework.Assert;

import app.content.PermissionHelper;

/**
 * Workout screen. Sends commands to RunnerBackgroundService via intents and
 * receives its updates through a Messenger.
 */
public class WorkoutActivity  extends RunnerBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, UnlockWidget.UnlockListener, Observer {

    private static final String TAG = "WorkoutActivity";
    
    /**
     * Keys of the Bundle attached to service messages: serviceHandler reads the string for track
     * title and album art, and the double for distance and pace.
     */
    private static final String BUNDLE_KEY_STRING_PARAMETER = "BUNDLE_KEY_STRING_PARAMETER";
    private static final String BUNDLE_KEY_DOUBLE_PARAMETER = "BUNDLE_KEY_DOUBLE_PARAMETER";
    
    /**
     * Keeps onResume from asking for the same permissions on every resume. permissionDialogShown
     * tracks the location request and permissionHandled tracks the storage request.
     */
    private boolean permissionDialogShown;
    private boolean permissionHandled;
    /**
     * Together with the settings_music preference, decides whether the in-screen player is shown.
     */
    private boolean musicPermissionGranted;
	
	/**
	 * Replaced when the service sends a workout or free-run selection sync, so updateExercise
	 * reads whichever workout was set last.
	 */
	private Workout workout;

	/**
	 * Cached step that covers the last reported time; updateExercise looks up a new one only when
	 * this is null or no longer covers the time.
	 */
	private SampleRange currentExercise;

	/**
	 * Taken from the step's level, or set to the step count once no step covers the time; it is -1
	 * before the first update.
	 */
	private int exerciseIndex;

	// Optimization to avoid resetting exercise labels every time
	private int shownExerciseIndex;

	/**
	 * Becomes true on the service's workout-started message. It decides whether back asks for
	 * abort confirmation and which of the two GPS status views is visible.
	 */
	private boolean gpsReady;

	/**
	 * Set true only by completeWorkout. After that, the start button and back both call
	 * endWorkout(true), and the GPS prompt and lock icon are suppressed.
	 */
	private boolean workoutEnded;
    
    /**
     * While true, onBackPressed returns at once, so the workout cannot be left from the locked
     * screen.
     */
    private boolean screenLocked;

	/**
	 * One-shot gate for the GPS dialog: checkGpsPrompt clears it when it shows the dialog, and
	 * only the dialog's positive button sets it back.
	 */
	private boolean gpsPromptAllowed;
	
	/**
	 * Set true by the service's suspended message. While it is true, the timer clock blinks, the
	 * GPS container is hidden and the middle button sends the resume command.
	 */
	private boolean running;

	private boolean musicEnabled;

	/**
	 * True after the player's paused or stopped messages and false after its started or playing
	 * ones; the play/pause button sends player command 1 while it is true and 2 while it is false.
	 */
	private boolean playing;
	private boolean pendingStop;

	/**
	 * Once set, every send* helper and the notification intents in onResume and onPause stop
	 * sending, because any startService intent would start the service again.
	 */
	private boolean stopping;
	/**
	 * Refreshed in onResume from DistanceUnit; when set, showDistance and showPace use 1609.344
	 * instead of 1000.
	 */
	private boolean useImperial;

	/**
	 * Last distance and pace received from the service, kept so onResume can redraw them after a
	 * unit change. completeWorkout also uses distance to decide whether the run was too short for
	 * a summary.
	 */
	private double distance;
	private double pace;
	
	private View startLayout;
	private View timerLayout;
	private View gpsContainer;

    /**
     * Background service was already running when this activity was created.
     */
    private boolean startedFromService;
	
    /**
     * Indicate whether entering this activity by clicking full screen style notification.
     */
    private boolean startFromNotification;
    
    /**
     * Read from EXTRA_WORKOUT_FREERUN and also forced on by a free-run selection sync. It selects
     * the free-run plan, the free-run button group and a clock that shows elapsed time.
     */
    private boolean freeRun;

	private boolean devMapEnabled;

	/**
	 * Held weakly, so this field does not keep a finished loader task alive; onDestroy cancels the
	 * task if the reference still reaches it.
	 */
	private WeakReference<AlbumArtLoader.AlbumArtTask> albumArtTask;

	/**
	 * The large clock. It shows the time left in the current step, or the elapsed time in free
	 * run, and it is the view the blink toggles.
	 */
	private TimerClock timerClock;
	
	/**
	 * Loads the workout first, because setRange, updateExercise(0) and the service intent extras
	 * all read it. It then resets every state flag, wires the buttons, starts
	 * RunnerBackgroundService with the Messenger, and pushes the initial music, vibration and
	 * halfway-cue settings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_workout);
		
		startLayout = findViewById(R.id.viewWorkoutStartLayout);
		timerLayout = findViewById(R.id.viewWorkoutTimerLayout);
		gpsContainer = findViewById(R.id.viewGpsContainer);
		
		// Trainer changes arrive via update()
		((RunnerAndroidApplication)getApplication()).addObserver(this);
		
		// Free runs use week 0 of the free-run plan; otherwise EXTRA_WORKOUT_INDEX picks the week
		// of the default plan, and a missing extra gives 0.
		freeRun = getIntent().getBooleanExtra("EXTRA_WORKOUT_FREERUN", false);
		if (freeRun) {
			workout = ((RunnerAndroidApplication)getApplication()).getFreeRunPlan().getWeek(0);
		} else {
			workout = ((RunnerAndroidApplication)getApplication()).getDefaultTrainingPlan().getWeek(getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0));
		}
		
		timerClock = findViewById(R.id.timerClock);
		
		if (freeRun) {
			timerClock.setStyle(2);
		}
		
		startFromNotification = getIntent().getBooleanExtra("START_FROM_NOTIFICATIN", false);
		// A service that is already running means this screen is attaching to an earlier session.
		// In that case onCreate skips the free-run command and the week extra, and leaving later
		// opens the main activity.
		if (RunnerBackgroundService.isServiceRunning()) {
			startedFromService = true;
		} else if (startFromNotification&&RunnerBackgroundService.isServiceRunning()) {
			startedFromService=true;
		}
		Log.i(TAG, "startFromService "+ startedFromService);
		
		currentExercise = null;
		// running is set true here and setRunning(false) follows, so the change check in
		// setRunning passes and the blink, the pause icon and the GPS container actually switch to
		// their not-running state.
		running = true;
		// For the same reason, playing starts false, so setPlayerPlaying(true, false) really
		// changes it and sets the play/pause icon.
		playing = false;
		pendingStop = false;

		// Both start at -1, so the first updateExercise sees a changed index and fills in the
		// labels.
		shownExerciseIndex = -1;
		exerciseIndex = -1;
		
		gpsReady = false;
		workoutEnded = false;
		gpsPromptAllowed = true;
		stopping = false;
		screenLocked = false;

		setRunning(false);
		setPlayerPlaying(true, false);
		
		// Starts the sleeve load with no URI; real URIs arrive later in track-art messages.
		loadAlbumArt(null);
		
		// The screen starts unlocked: the mask is off, the slider is hidden and the keep-screen-on
		// flags are cleared.
		unlockScreen();
		
		((ImageButton) findViewById(R.id.imageButtonExercisePrevious))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendWorkoutCommand(RunnerBackgroundService.COMMAND_PREV_INTERVAL);
					}
				});

		((ImageButton) findViewById(R.id.imageButtonExerciseNext))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendWorkoutCommand(RunnerBackgroundService.COMMAND_NEXT_INTERVAL);
					}
				});

		findViewById(R.id.imageViewLockScreen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                lockScreen();
            }
        });
		
		findViewById(R.id.imageViewSettings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((RunnerAndroidApplication)getApplication()).getVolumeController().stop();
                // Opens the workout options tab after stopping the volume controller's playback on
                // the line above.
                startActivity(new Intent("workoutOptions").setClass(WorkoutActivity.this, TabSettingsActivity.class));
            }
        });
		
		findViewById(R.id.imageViewMusic).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Hands music over to any app that answers the music player intent; when there is
                // none, startActivity throws ActivityNotFoundException and a toast is shown
                // instead.
                Intent i = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                try {
                    startActivity(i); 
                    FlurryAgent.logEvent("MUSIC_START_OTHER_APP");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(WorkoutActivity.this, "No Music player found.", Toast.LENGTH_SHORT).show();
                }
            }
        });
		
		((Button) findViewById(R.id.buttonWorkoutStart))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Before the started message, this sends command 1; after completion, it
						// closes into the summary. Once the workout has started and has not ended,
						// the button does nothing.
						if (gpsReady==false&&workoutEnded==false) {
							// Was waiting for GPS fix yet, start anyway.
							sendWorkoutCommand(1);
						} 
						else if (workoutEnded) {
							endWorkout(true);
						}
					}
				});
		
		findViewById(R.id.textViewQuit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Quit reuses the back logic, so it takes the same confirm, summary or plain-exit
                // branches.
                onBackPressed();
            }
        });
		
		((ImageButton) findViewById(R.id.imageButtonPlayerPrevious))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendPlayerCommand(3);
					}
				});

		((ImageButton) findViewById(R.id.imageButtonPlayerPlayPause))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Picks its command from the playing flag, which setPlayerPlaying keeps in
						// step with the service's player messages.
						sendPlayerCommand(playing? 1 : 2);
					}
				});

		((ImageButton) findViewById(R.id.imageButtonPlayerNext))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendPlayerCommand(4);
					}
				});

		((ImageButton) findViewById(R.id.imageButtonPlaylist))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openPlaylist();
					}
				});
		
		// Start/pause in middle
		findViewById(R.id.viewWorkoutMiddleButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Sends resume while running is true and pause otherwise, matching the suspended
                // and resumed messages that set the flag.
                sendWorkoutCommand(running? RunnerBackgroundService.COMMAND_RESUME_WORKOUT : RunnerBackgroundService.COMMAND_PAUSE_WORKOUT);
            }
        });
		
		// freerun button
		setupFreeRunButtons();
		
		// Slider
		((UnlockWidget) findViewById(R.id.unlockSlider)).setUnlockListener(this);
		
		((WorkoutTimerView) findViewById(R.id.workoutTimer)).setRange(workout.getTotalDuration());
		
		// Fills the labels and clocks for time 0 before the service reports any progress.
		updateExercise(0);
		
		// Choose trainer
		updateTrainerView();
		
		// The start layout stays on screen until the service's workout-started message switches to
		// the timer layout.
		startLayout.setVisibility(View.VISIBLE);
		timerLayout.setVisibility(View.GONE);
		
		if (startedFromService==false) {
			sendFreeRunCommand(freeRun);
		}
		
		Intent i = new Intent(this, RunnerBackgroundService.class);
		if (startedFromService==false) {
			// Only a fresh start passes the week number to the service.
			i.putExtra("EXTRA_WORKOUT_INDEX", workout.getWeekNumber());
		}
		// Notifications stay off while this screen is visible; onPause turns them back on.
		i.putExtra("EXTRA_SHOW_NOTIFICATIONS", false);
		// The Messenger wraps serviceHandler, which is how the service's updates reach this
		// screen.
		i.putExtra("EXTRA_MESSENGER", new Messenger(serviceHandler));

		// startService returns null when the service cannot be found, and this assertion then
		// throws.
		Assert.assertNotNull("Cannot run background service", startService(i));

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Initial Music shown / hidden status
        musicEnabled = sp.getBoolean("settings_music", true);
        // The player appears only when both the music preference and the storage permission allow
        // it.
        musicPermissionGranted = hasStoragePermission();
        applyMusicState(musicEnabled && musicPermissionGranted);

		// Send initial Vibration and half-way cue states
		sendVibrationCommand((sp.getBoolean("settings_vibration", false)) ? 1
				: 2);

		sendHalfwayCueCommand((sp.getBoolean("settings_halfway_cue", true)) ? 1
				: 2);
		
		Intent resyncIntent = new Intent(this, RunnerBackgroundService.class);
		resyncIntent.putExtra("EXTRA_ACTIVITY_RESYNC", false);
		Assert.assertNotNull("Cannot run background service", startService(resyncIntent));
		
		// Show the initial song title or "playback disabled" text
		setSongTitle((String)null);
		
		// onDestroy unregisters this listener.
		sp.registerOnSharedPreferenceChangeListener(this);
		
        findViewById(R.id.viewPureProtein).setVisibility(View.GONE);        
        
        View txtExerciseLabel  = findViewById(R.id.textViewExerciseLabel);
        View timers = findViewById(R.id.viewTimerContainer);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        //low resolution
        if (dm.densityDpi ==DisplayMetrics.DENSITY_LOW) {
            RelativeLayout.LayoutParams timerParams = (RelativeLayout.LayoutParams)timers.getLayoutParams();
            timerParams.addRule(RelativeLayout.CENTER_IN_PARENT,0);
            timerParams.addRule(RelativeLayout.BELOW,R.id.textViewExerciseLabel);
        } else {
            RelativeLayout.LayoutParams textParmas = (RelativeLayout.LayoutParams)txtExerciseLabel.getLayoutParams();
            textParmas.addRule(RelativeLayout.ABOVE,R.id.viewTimerContainer);
        }
        
        // Plays the trainer's voice track once the screen is set up.
        applyTrainer(((RunnerAndroidApplication)getApplication()).getTrainer());
        
        permissionDialogShown = false;
	}
	
    /**
     * Plays voice track 18 of the given trainer through the application's volume controller;
     * switchTrainer uses it too, after a switch.
     */
    private void applyTrainer(Trainer trainer) {
        ((RunnerAndroidApplication)getApplication()).getVolumeController().playResource(this, trainer.getVoiceTrack(18));
    }


	/**
	 * Draws the trainer's background, portrait and name, wires the portrait to the trainer picker
	 * and wires the arrows to switchTrainer. It runs at creation and again from update() when the
	 * trainer setting changes.
	 */
	private void updateTrainerView() {
	    Trainer trainer = ((RunnerAndroidApplication)getApplication()).getTrainer();

	    findViewById(R.id.background).setBackgroundResource(trainer.getResourceId("drawable/background"));

	    final ImageView iv = findViewById(R.id.imageViewSelectTrainer);
        final TextView tv = findViewById(R.id.textViewTrainerName);

        // With the session flag set and the default trainer, the portrait comes from the trainer's
        // ad resource rather than its normal one.
        if (RunnerAndroidApplication.getSessionFlag()&&trainer.isDefault()) {
            iv.setImageResource(trainer.getAdResourceId("drawable/img_getready"));
        } else {
            iv.setImageResource(trainer.getResourceId("drawable/img_getready"));
        }
        
        tv.setText(trainer.getName());

        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RunnerAndroidApplication)getApplication()).getVolumeController().stop();
                startActivity(new Intent("selectTrainer").setClass(WorkoutActivity.this, TabSettingsActivity.class));
            }
        });
        
        View leftArrow = findViewById(R.id.imageViewTrainerArrowLeft);
        View rightArrow = findViewById(R.id.imageViewTrainerArrowRight);
        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switchTrainer(false);
            }
        });        
        rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTrainer(true);
            }
        });
	}
    
    /**
     * Moves to the next or previous unlocked trainer, wrapping at both ends, saves it as
     * settings_trainer and plays its voice. With three unlocked trainers and the current one at
     * index 2, forward gives 3, which wraps to 0; backward from 0 gives -1, which wraps to 2.
     */
    private void switchTrainer(boolean forward) {
        Trainer trainer = ((RunnerAndroidApplication)getApplication()).getTrainer();
        String id = trainer.getTrainerId();
        
        TrainerRepository list = TrainerRepository.getInstance();
        // With no repository or no unlocked trainers there is nothing to cycle through.
        if (list == null || list.countUnlocked() <= 0) {
            return;
        }
        
        int numTrainers = list.countUnlocked();
        // Stays past the end if the current trainer is not in the list
        int index = numTrainers;
        for (int i = 0; i < numTrainers; i++) {
            if (list.getUnlockedTrainer(i, null).getTrainerId().equals(id)) {
                index = i;
                if (forward) {
                    index++;
                    if (index == numTrainers) {
                        index = 0;
                    }
                } else {
                    index--;
                    if (index < 0) {
                        index = (numTrainers - 1);
                    }
                }
                break;
            }
        }
        
        trainer = list.getUnlockedTrainer(index, null);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);   
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("settings_trainer", trainer.getTrainerId());
            // commit writes the choice synchronously.
            editor.commit();
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("trainerId", trainer.getTrainerId());
            FlurryAgent.logEvent("WORKOUT_TRAINER_SELECT", params);
        }
        
        final Trainer nextTrainer = trainer;
        // The Handler is created on the main thread during a click, so the voice playback runs on
        // the main looper after the current click handling returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                applyTrainer(nextTrainer);
            }
        });
    }

	/**
	 * Free run only: swaps in the free-run timer background and button group and starts with just
	 * the pause button showing. Pause reveals resume and end, and resume hides them again. Called
	 * from onCreate and again when the service switches to free run.
	 */
	private void setupFreeRunButtons() {
		if (freeRun) {
			((ImageView) findViewById(R.id.workoutTimer)).setImageResource(R.drawable.timer_background_free_run);

			View layoutNormal = findViewById(R.id.viewButtonsNormal);
			View layoutFreerun = findViewById(R.id.viewButtonsFreeRun);
			layoutNormal.setVisibility(View.GONE);
			layoutFreerun.setVisibility(View.VISIBLE);
			
			timerClock.setStyle(2);
			
			final View pauseButton = findViewById(R.id.btnFreeRunPause);
			final View resumeButton = findViewById(R.id.btnFreeRunResume);
			final View endButton = findViewById(R.id.btnFreeRunEnd);
			
			pauseButton.setVisibility(View.VISIBLE);
			resumeButton.setVisibility(View.GONE);
			endButton.setVisibility(View.GONE);
			
			pauseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendWorkoutCommand(RunnerBackgroundService.COMMAND_PAUSE_WORKOUT);
					pauseButton.setVisibility(View.GONE);
					resumeButton.setVisibility(View.VISIBLE);
					endButton.setVisibility(View.VISIBLE);
				}
				
			});
			
			resumeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendWorkoutCommand(RunnerBackgroundService.COMMAND_RESUME_WORKOUT);
					pauseButton.setVisibility(View.VISIBLE);
					resumeButton.setVisibility(View.GONE);
					endButton.setVisibility(View.GONE);
				}
				
			});
			
			endButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ending a free run sends the next-interval command to the service.
					sendWorkoutCommand(RunnerBackgroundService.COMMAND_NEXT_INTERVAL);
				}
				
			});
		}
	}

	/**
	 * Undoes the observer and preference-listener registrations made in onCreate, and cancels the
	 * album-art load if the weak reference still holds it.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    ((RunnerAndroidApplication)getApplication()).removeObserver(this);
	    
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.unregisterOnSharedPreferenceChangeListener(this);
        
        if (albumArtTask != null) {
            AlbumArtLoader.AlbumArtTask task = albumArtTask.get();
            if (task != null) {
                task.cancel(true);
            }
        }
	}

	/**
	 * Called when the workout starts, to show exactly one of the two button groups for the current
	 * mode.
	 */
	private void updateButtonGroups() {
		View viewFreeRun = findViewById(R.id.viewButtonsFreeRun);
		View viewNormal = findViewById(R.id.viewButtonsNormal);
		if (freeRun) {
			viewFreeRun.setVisibility(View.VISIBLE);
			viewNormal.setVisibility(View.GONE);
		} else {
			viewFreeRun.setVisibility(View.GONE);
			viewNormal.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Requests missing permissions, refreshes the units and the distance and pace display,
	 * restarts the blink and tells the service to hide its notifications while this screen is in
	 * front.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		
		boolean hasLocationPermission = hasLocationPermission();
		boolean hasMusicPermission = hasStoragePermission();
		// With neither storage nor location granted and nothing asked yet, both permissions are
		// requested together under 253. Otherwise location is requested alone, or storage alone
		// under 251, each gated by its flag. If storage has been granted since, the last branch
		// turns the player on.
		if (!hasMusicPermission&&!permissionHandled&&!hasLocationPermission&&!permissionDialogShown) {
		    PermissionHelper.requestPermissionsFromActivity(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 253);
		    permissionDialogShown = true;
		    permissionHandled = true;
		} else if (!hasLocationPermission&&!permissionDialogShown) {
            PermissionHelper.requestLocationPermission(this);
            permissionDialogShown = true;
            permissionHandled = false;
        } else if (!hasMusicPermission&&!permissionHandled) {
            PermissionHelper.requestPermissionFromActivity(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 251);
            permissionHandled = true;
            permissionDialogShown = false;
        } else if (!musicPermissionGranted&&hasStoragePermission()) {
            musicPermissionGranted = true;
            permissionDialogShown = false;
            applyMusicState(musicPermissionGranted&&musicEnabled);
        }
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        devMapEnabled = settings.getBoolean("settings_dev_map", false);
		
		// GPS command 5 is sent on every resume and again from the permission results.
		sendGpsCommand(5);
		// onPause stopped the blink, so it restarts here while the running flag is set.
		if (running) {
		    startBlink();
		}
		if (!stopping) {
			// remove status bar notifications
			Intent i = new Intent(this, RunnerBackgroundService.class);
			i.putExtra("EXTRA_SHOW_NOTIFICATIONS", false);
			Assert.assertNotNull("Cannot run background service", startService(i));
		}
		
		// Units can change in settings while the screen is away, so the labels and the stored
		// distance and pace are redrawn.
		useImperial = (DistanceUnit.fromPreferences(this) == DistanceUnit.imperial);
		TextView v = findViewById(R.id.textViewDistanceUnit);
		TextView v2 = findViewById(R.id.textViewPaceUnit);
		if (v != null && v2 != null) {
			if (useImperial) {
				v.setText(R.string.info_distance_unit_mile);
				v2.setText(R.string.info_pace_unit_mile);
			} else {
				v.setText(R.string.info_distance_unit_km);
				v2.setText(R.string.info_pace_unit_km);
			}
		}
		showDistance(distance);
		showPace(pace);
		
		if (running) {
			gpsContainer.setVisibility(View.INVISIBLE);
		} else {
			gpsContainer.setVisibility(View.VISIBLE);
		}
		
		super.onResume();
	}

	/**
	 * Stops the blink and, unless the activity is finishing or tearing down the service, asks the
	 * service to show its notifications while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
        stopBlink();
		if (!isFinishing()) {
			if (!stopping) {
				Intent i = new Intent(this, RunnerBackgroundService.class);
				i.putExtra("EXTRA_SHOW_NOTIFICATIONS", true);
				Assert.assertNotNull("Cannot run background service", startService(i));
			}
		}
		super.onPause();
	}
	
	
	/**
	 * Codes 251 and 253 match the requests made in onResume; for 253 the results follow the
	 * requested order, location then storage. The branches update musicPermissionGranted and
	 * re-apply the player state or resend GPS command 5.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 250:
                if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    musicPermissionGranted = true;
                    PreferenceManager.getDefaultSharedPreferences(this);
                }
                sendGpsCommand(5);
                break;
            case 251:
                if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    musicPermissionGranted = true;
                } else {
                    musicPermissionGranted = false;
                }
                applyMusicState(musicPermissionGranted&&musicEnabled);
                break;
            case 253:
                if (grantResults.length>0) {
                    if (grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                        PreferenceManager.getDefaultSharedPreferences(this);
                        musicPermissionGranted = true;
                    }
                    sendGpsCommand(5);
                    if (grantResults[1]==PackageManager.PERMISSION_GRANTED) {
                        musicPermissionGranted = true;
                        applyMusicState(musicPermissionGranted&&musicEnabled);
                    } else {
                        musicPermissionGranted = false;
                    }
                }
                break;
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
	
	/**
	 * Turns the in-screen player on or off. When on, it sends player command 102, shows the
	 * player, then pushes shuffle (6 or 7), the saved playlist id under 104 (default -1) and
	 * repeat (8 or 9) from preferences. When off, it sends 103 and hides the player.
	 */
	private void applyMusicState(boolean musicEnable) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        if (musicEnable) {
    		sendPlayerCommand(102);
    		
    		// Show/hide music buttons in workout activity
    		setPlayerVisible(true);
    
    		// Send initial state
    		sendPlayerCommand((sp.getBoolean("settings_shuffle", true)) ? 6
    				: 7);
    		sendPlaylistCommand(
    				104,
    				sp.getLong(
    						"settings_playlist",
    						-1L));
    		sendPlayerCommand((sp.getBoolean("settings_repeat", false)) ? 8
    				: 9);
		} else {
			sendPlayerCommand(103);
			setPlayerVisible(false);
		}
	}
	
	/**
	 * Runs on the service's abort message: stops the service, clears its running flag, silences
	 * the volume controller, returns RESULT_OK and closes. When this screen attached to a running
	 * service, it opens the main activity first.
	 */
	public void showUpdatePrompt() {
        stopping = true;
        stopService(new Intent(this, RunnerBackgroundService.class));
        RunnerBackgroundService.clearServiceRunning();
        ((RunnerAndroidApplication)getApplication()).getVolumeController().stop();
        
        setResult(Activity.RESULT_OK, new Intent());
        if (startedFromService==false) {
            finish();
        } else {
            startActivity(new Intent(this, RunnerAndroidMainActivity.class));
            finish();
        }
        Toast.makeText(this, getResources().getString(R.string.toast_abort_done), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Runs on the service's completion message. A distance below 100.0 (the value showDistance
     * divides by 1000 for kilometres) skips the summary and opens
     * DistanceEntryActivity.startTreadmill instead. For example, 80.0 gives endWorkout(false) and
     * then the distance entry, while 2500.0 goes straight to the summary.
     */
    public void completeWorkout() {
        boolean short_workout_completion = distance < 100.0;
        workoutEnded = true;
        endWorkout(!short_workout_completion);
        if (short_workout_completion) {
            DistanceEntryActivity.startTreadmill(this, workout.getWeekNumber(), workout.getLastCompletedSessionNumber(), freeRun, true, false);
        }
    }
	
	/**
	 * Common exit. It sets stopping first so no later command restarts the service, then stops the
	 * service, clears its running flag, notifies the application that workout data changed,
	 * finishes, and opens the summary for this week if asked.
	 */
	private void endWorkout(boolean showSummary) {
		stopping = true;	
		
		stopService(new Intent(this, RunnerBackgroundService.class));
		RunnerBackgroundService.clearServiceRunning();
		
		((RunnerAndroidApplication) getApplication()).notifyWorkoutChanged();
		finish();
		
		if (showSummary==true) {
			WorkoutSummaryActivity.start(this, workout.getWeekNumber(), freeRun);
		}
	}
		
	/**
	 * Shows the GPS dialog while GPS is not ready and the workout has not ended. After a No,
	 * gpsPromptAllowed stays false, so the dialog is not shown again.
	 */
	public void checkGpsPrompt() {
		if (!gpsReady) {
			if (gpsPromptAllowed&&!workoutEnded) {
				gpsPromptAllowed = false;
				showDialogSafely(414);
			}
		}
	}
	
	/**
	 * Builds the three dialogs shown through showDialogSafely. 414 asks to open the location
	 * settings and cannot be cancelled; 411 confirms the abort and sends workout command 6 on yes;
	 * 415 reports missing maps. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
		if (id == 414) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_location_gps_label)
					.setCancelable(false)
					.setPositiveButton(R.string.dialog_location_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Yes re-arms the prompt before opening the location settings
									// with request code 1, so the dialog can appear again if GPS
									// is still off.
									gpsPromptAllowed = true;
									Intent intent = GpsManager.getLocationSettingsIntent();
									startActivityForResult(intent, 1);
								}
							})
					.setNegativeButton(R.string.dialog_location_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			dialog = alert;
			alert.setTitle(R.string.dialog_location_gps_title);
		} else if (id == 411){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_abort_confirm)
					.setCancelable(true)
					.setPositiveButton(R.string.dialog_abort_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									sendWorkoutCommand(6);
								}
							})
					.setNegativeButton(R.string.dialog_abort_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			dialog = alert;
			alert.setTitle(R.string.dialog_abort_title);
		} else if (id == 415) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_maps_missing_label)
					.setCancelable(true)
					.setNegativeButton(R.string.dialog_maps_missing_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			dialog = alert;
			alert.setTitle(R.string.dialog_maps_missing_title);
		} else {
		    dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Does nothing while locked. After the workout has started and before it ends, back asks for
	 * abort confirmation; after completion, it closes into the summary; before the start, it stops
	 * the service and leaves directly.
	 */
	@Override
	public void onBackPressed() {
        if (screenLocked) {
            return;
        } else {        
	        if (gpsReady&&!workoutEnded){
	            showDialogSafely(411);
	        } else if(workoutEnded==true){
	            endWorkout(true);
	        } else {
	            stopping = true;
	            stopService(new Intent(this, RunnerBackgroundService.class));
	            RunnerBackgroundService.clearServiceRunning();
	            setResult(Activity.RESULT_OK, new Intent());
	            ((RunnerAndroidApplication)getApplication()).getVolumeController().stop();
		        if (startedFromService==false) {
		            finish();
		        } else {
	                startActivity(new Intent(this, RunnerAndroidMainActivity.class));
	                finish();
		        }
	        } 
        }
    }

	/**
	 * Builds m:ss or mm:ss digit by digit from seconds: 754 gives 1, 2, ':', 3, 4, that is
	 * "12:34", and 65 gives "1:05". Only one tens-of-minutes digit is kept, so from 6000 seconds
	 * on it wraps, and 6000 gives "00:00".
	 */
	private String formatTime(int time) {
		// m:ss, tens of minutes only shown from 10 minutes on
		return (time >= 600 ? Integer.toString((time / 600) % 10) : "")
				+ Integer.toString((time / 60) % 10) + ":"
				+ Integer.toString((time % 60) / 10)
				+ Integer.toString(time % 10);
	}

    /**
     * Called with the elapsed workout seconds from each progress message, and with 0 from
     * onCreate. It refreshes the cached step, redraws the label only when the index changes, sets
     * the clocks, and fills the next-step preview in both the normal and the no-GPS layouts.
     */
    public void updateExercise(int currentTime) {
		if (currentExercise == null || currentExercise.covers(currentTime)==false) {
			currentExercise = workout.getStepAtTime((long) currentTime);
			Log.i(TAG, "New exercise for time=" + currentTime);
		}

		// Once the workout is over no step covers the time, so the index moves past the last step
		// and the label shows completion.
		if (currentExercise == null) {
			exerciseIndex = workout.getStepCount();
		} else {
			exerciseIndex = currentExercise.getLevel();
		}

		// The label, its colour and the previous button change only on a new index, and the blink
		// restarts so the clock starts out visible for the new step.
		if (shownExerciseIndex != exerciseIndex) {
			shownExerciseIndex = exerciseIndex;

			final TextView textViewExercise = findViewById(R.id.textViewExerciseLabel);
			if (currentExercise != null) {
				textViewExercise.setText(currentExercise.getLabel());
				textViewExercise.setTextColor(ExerciseColors
						.getColor(currentExercise));
			} else {
				textViewExercise.setText(R.string.workout_complete);
				textViewExercise.setTextColor(ExerciseColors.getColor(null));
			}

			// Hide previous button on the first exercise
			((ImageButton) findViewById(R.id.imageButtonExercisePrevious))
					.setVisibility((exerciseIndex > 0) ? View.VISIBLE
							: View.INVISIBLE);
			
			if (running) {
			    startBlink();
			}
		}
		
		final WorkoutTimerView timerView = findViewById(R.id.workoutTimer);
		
		if (!freeRun) {
		    final SmallTimerClock timerClock2 = findViewById(R.id.smallTimerClock);
            
			// The time left in a step is its length minus the time already spent in it: a step
			// starting at 60 with length 90 shows 90 - (100 - 60) = 50 at time 100. The small
			// clock shows the total minus the elapsed time.
			if (currentExercise != null) {
				timerView.setProgress(currentTime);
				timerClock
						.setTime(currentExercise.getLength() - (currentTime - currentExercise.getStart()));
				timerClock2.setTime(workout.getTotalDuration()
						- currentTime);
	
				// Steps in group 2 switch the clock to its alternate colour.
				timerClock.setAlternateColor(currentExercise.getGroup() == 2);
			} else {
				timerView.setProgress(workout.getTotalDuration());
				timerClock.setTime(0);
				timerClock2.setTime(0);
				
				timerClock.setAlternateColor(false);
			}
		} else {
			// Free run has no progress arc or small clock, and the big clock shows the elapsed
			// time instead.
			timerView.setProgress(0);
			findViewById(R.id.relativeLayoutTimer3).setVisibility(View.INVISIBLE);
			
			timerClock.setAlternateColor(false);
			if (currentExercise != null) {
				timerClock.setTime(currentTime);
			} else {
				timerClock.setTime(0);
			}
		}

		// Next exercise
		SampleRange nextExercise;
		// The preview takes the step after exerciseIndex; on the last step or after completion
		// nothing follows, and the preview views are hidden.
		if (exerciseIndex < workout.getStepCount() - 1) {
			nextExercise = workout.getStep(exerciseIndex + 1);
		} else {
			nextExercise = null;
		}

		TextView textViewNextName = findViewById(R.id.textViewNextName);
		TextView textViewNextValue = findViewById(R.id.textViewNextValue);
        TextView textViewNextLabel = findViewById(R.id.textViewNextLabel);

		TextView textViewNextName_x = findViewById(R.id.textViewNoGpsNextName);
		TextView textViewNextValue_x = findViewById(R.id.textViewNoGpsNextValue);
        TextView textViewNextLabel_x = findViewById(R.id.textViewNoGpsNextLabel);

		String text;
		if (nextExercise != null) {
			text = nextExercise.getLabel();
			
			textViewNextName.setText(text);
			textViewNextName.setVisibility(View.VISIBLE);

			textViewNextName_x.setText(text);
			textViewNextName_x.setVisibility(View.VISIBLE);


			// The next step's length in seconds goes through formatTime, so 90 shows as "1:30".
			text = formatTime(nextExercise.getLength());
			

			textViewNextValue.setVisibility(View.VISIBLE);
			textViewNextValue.setText(text);

			textViewNextValue_x.setVisibility(View.VISIBLE);
			textViewNextValue_x.setText(text);
			
            textViewNextLabel.setVisibility(View.VISIBLE);
            textViewNextLabel_x.setVisibility(View.VISIBLE);
		} else {
			textViewNextName.setVisibility(View.INVISIBLE);
			textViewNextValue.setVisibility(View.INVISIBLE);
			textViewNextLabel.setVisibility(View.INVISIBLE);

			textViewNextName_x.setVisibility(View.INVISIBLE);
			textViewNextValue_x.setVisibility(View.INVISIBLE);
            textViewNextLabel_x.setVisibility(View.INVISIBLE);
		}
	}

	// //////////
	// Controller sending
	private void sendWorkoutCommand(int commandId) {
		// Every command helper follows this pattern: it skips once stopping is set and otherwise
		// delivers one extra to the service through startService, which also starts the service if
		// it is not running.
		if (!stopping) {
			Intent i = new Intent(this, RunnerBackgroundService.class);
			i.putExtra("EXTRA_WORKOUT_COMMAND", commandId);

			Assert.assertNotNull("Cannot run background service", startService(i));
		}
	}
	
	private void sendFreeRunCommand(boolean freeRum) {
		if (!stopping) {
			Intent i = new Intent(this, RunnerBackgroundService.class);
			i.putExtra("EXTRA_FREE_RUN_COMMAND", freeRum);
			
			Assert.assertNotNull("Cannot run background service", startService(i));
		}
	}

	private void sendPlayerCommand(int commandId) {
		if (!stopping) {
			// Every player command, including the shuffle, repeat and enable commands, is logged
			// as a MUSIC_PLAY event.
			FlurryAgent.logEvent("MUSIC_PLAY");
			
			Intent i = new Intent(this, RunnerBackgroundService.class);
			i.putExtra("EXTRA_PLAYER_COMMAND", commandId);

			Assert.assertNotNull("Cannot run background service", startService(i));
		}
	}

	/**
	 * Uses the same EXTRA_PLAYER_COMMAND key as sendPlayerCommand and adds the playlist id as a
	 * long parameter.
	 */
	private void sendPlaylistCommand(int commandId, long playlistId) {
		if (!stopping) {
			Intent i = new Intent(this, RunnerBackgroundService.class);
			i.putExtra("EXTRA_PLAYER_COMMAND", commandId);
			i.putExtra("EXTRA_PLAYER_LONG_PARAM", playlistId);

			Assert.assertNotNull("Cannot run background service", startService(i));
		}
	}

	private void sendGpsCommand(int commandId) {
		if (!stopping) {
			Intent i = new Intent(this, RunnerBackgroundService.class);
			i.putExtra("EXTRA_GPS_COMMAND", commandId);

			Assert.assertNotNull("Cannot run background service", startService(i));
		}
	}

	private void sendVibrationCommand(int commandId) {
		if (!stopping) {
			Intent i = new Intent(this, RunnerBackgroundService.class);
			i.putExtra("EXTRA_VIBRATION_COMMAND", commandId);

			Assert.assertNotNull("Cannot run background service", startService(i));
		}
	}

	private void sendHalfwayCueCommand(int commandId) {
		if (!stopping) {
			Intent i = new Intent(this, RunnerBackgroundService.class);
			i.putExtra("EXTRA_HALFWAY_CUE_COMMAND", commandId);

			Assert.assertNotNull("Cannot run background service", startService(i));
		}
	}
	
	/**
	 * Tells the service that the trainer setting changed, through a Boolean extra.
	 */
	private void notifyTrainerChanged() {
	    if (!stopping) {
	        Intent i = new Intent(this, RunnerBackgroundService.class);
	        i.putExtra("EXTRA_TRAINER_CHANGED", Boolean.TRUE);
	        Assert.assertNotNull("Cannot run background service", startService(i));
	    }
	}
	//////////////////////////////////////////////////////////////

	private void setRunning(boolean running) {
		// Acts only on a real change of the flag, so repeated suspended or resumed messages do not
		// restart the blink. While running is set, the pause button shows its resume drawable and
		// the GPS container is hidden.
		if (this.running != running) {
			this.running = running;
			
			if (this.running) {
			    startBlink();
			} else {
			    stopBlink();
			}

			findViewById(R.id.viewWorkoutPause).setBackgroundResource(
					(this.running) ? R.drawable.selector_btn_exercise_resume
							: R.drawable.selector_btn_exercise_pause);
			
			if (this.running) {
			    gpsContainer.setVisibility(View.INVISIBLE);
			} else {
			    gpsContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setPlayerPlaying(boolean playing, boolean pendingStop) {
		// Only a real change swaps the icon: the play drawable while playing is true, the pause
		// drawable otherwise.
		if (this.playing != playing) {
			this.playing = playing;

			((ImageButton) findViewById(R.id.imageButtonPlayerPlayPause))
					.setImageResource(this.playing ? R.drawable.selector_btn_player_play
							: R.drawable.selector_btn_player_pause);
		}
	}

	/**
	 * With music disabled the title reads playback disabled; otherwise a null or empty title shows
	 * playback stopped.
	 */
	private void setSongTitle(String titleRead) {
		TextView textViewSongTitle = findViewById(R.id.textViewSongTitle);
		
		if (!musicEnabled) {
			textViewSongTitle.setText(getResources().getString(R.string.player_playback_disabled));
		} else {
			if (titleRead != null && !"".equals(titleRead)) {
				textViewSongTitle.setText(titleRead);
			} else {
				textViewSongTitle.setText(getResources().getString(R.string.player_playback_stopped));
			}
		}
	}

	/**
	 * The player panel and the external music icon with its divider are never visible together.
	 */
	private void setPlayerVisible(boolean visible) {
		findViewById(R.id.viewPlayer).setVisibility(visible ? View.VISIBLE : View.GONE);
		findViewById(R.id.imageViewMusic).setVisibility(visible ? View.GONE : View.VISIBLE);
		findViewById(R.id.viewMusicIcDivider).setVisibility(!visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Resets the sleeve's tag to 0 and passes the same 0L to AlbumArtLoader; the returned task is
	 * kept weakly for onDestroy.
	 */
	private void loadAlbumArt(String uri) {
		Log.d(TAG, "Album art URI=" + ((uri == null) ? "null" : uri.toString()));
		
		((ImageView) findViewById(R.id.imagePlayerSleeve)).setTag(Long.valueOf(0L));
		
		albumArtTask = new WeakReference<AlbumArtLoader.AlbumArtTask>(AlbumArtLoader.loadAlbumArt(this, uri, (ImageView) findViewById(R.id.imagePlayerSleeve), 0L));		
	}
	
	private Handler blinkHandler = new Handler();
	private boolean timerVisible = false;
	/**
	 * Toggles the big clock every 500 ms by reposting itself, so once started it keeps going until
	 * its callbacks are removed; a null workout ends the chain.
	 */
	private Runnable blinkRunnable = new Runnable() {

        @Override
        public void run() {
            if (workout != null) {
                timerVisible = !timerVisible;
                timerClock.setVisibility(timerVisible ? View.VISIBLE : View.INVISIBLE);
                blinkHandler.postDelayed(this, 500);
            }
        }
	};
	
	/**
	 * Removing pending callbacks first keeps a single blink chain running; the clock starts
	 * visible and the first toggle comes 500 ms later.
	 */
	private void startBlink() {
	    blinkHandler.removeCallbacks(blinkRunnable);
            
            timerClock.setVisibility(View.VISIBLE);
            timerVisible = true;   
	    
	    blinkHandler.postDelayed(blinkRunnable, 500);
	}
	
	/**
	 * Leaves the clock visible, so stopping never freezes it in the hidden phase.
	 */
	private void stopBlink() {
	    blinkHandler.removeCallbacks(blinkRunnable);
	    
	    timerClock.setVisibility(View.VISIBLE);
	}

	// //////////	
	private void openPlaylist() {
		// The current playlist id, with default -2, is passed only when music is both permitted
		// and enabled; otherwise the playlist screen opens without EXTRA_PLAYLIST_ID.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);		
		Intent intent = new Intent().setClass(this, PlaylistManagerActivity.class);
		
		if (musicPermissionGranted&&sp.getBoolean("settings_music", true)) {
			intent.putExtra("EXTRA_PLAYLIST_ID", sp.getLong("settings_playlist", -2L));
		}
		FlurryAgent.logEvent("MUSIC_CONTROL_PLAYLIST_SELECT");
		startActivityForResult(intent, 0);
	}

	/**
	 * Created on the main thread, so service messages are handled there. arg1 carries the message
	 * type and arg2 an int parameter such as elapsed seconds or a week. The Bundle may hold a
	 * string for the track title or art, and a double, -1.0 when absent, for distance or pace.
	 */
	private Handler serviceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String strParam = msg.getData().getString(BUNDLE_KEY_STRING_PARAMETER);
			double doubleParam = msg.getData().getDouble(BUNDLE_KEY_DOUBLE_PARAMETER, -1.0);
			
			Log.v(TAG, "handleMessage cmd=" + msg.arg1 + " intParam="
					+ msg.arg2 + " strParam="
					+ ((strParam != null) ? "\"" + strParam + "\"" : "null"));
			// The types are RunnerBackgroundService's: 0x1xxxx workout, 0x2xxxx player and 0x3xxxx
			// GPS events.
			switch (msg.arg1) {
			// Workout started shows the timer screen. It copies the start screen's GPS status to the
			// timer's view and marks GPS as ready.
			case RunnerBackgroundService.MESSAGE_TYPE_WORKOUT_STARTED: {
				// Switch from the start screen to the timer screen
				startLayout.setVisibility(View.GONE);
				timerLayout.setVisibility(View.VISIBLE);
				updateButtonGroups();
				GpsStatusView swipeGpsStatusView = findViewById(R.id.gpsStatusView);
				GpsStatusView startGpsStatusView = findViewById(R.id.gpsStatusViewStart);
				swipeGpsStatusView.setVisibility(View.VISIBLE);
				startGpsStatusView.setVisibility(View.GONE);
				swipeGpsStatusView.setStatus(startGpsStatusView.getStatus());
				showGpsViews();
				gpsReady = true;
				break;
			}
			// Suspended sets running and resumed clears it; the blink, the pause icon and the
			// middle button all read this flag.
			case RunnerBackgroundService.MESSAGE_TYPE_WORKOUT_SUSPENDED:
				setRunning(true);
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_WORKOUT_RESUMED:
				setRunning(false);
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_WORKOUT_COMPLETED:
				completeWorkout();
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_WORKOUT_ABORTED:
				showUpdatePrompt();
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_WORKOUT_PROGRESS:
				// arg2 is the elapsed time that updateExercise compares against the workout's
				// steps.
				updateExercise(msg.arg2);
				break;
			// A week in arg2 below 0 leaves the workout unchanged. Resetting shownExerciseIndex
			// makes the next progress update redraw the labels for the new workout.
			case RunnerBackgroundService.MESSAGE_TYPE_WORKOUT_SELECTION_SYNC:
				if (freeRun) {
					workout = ((RunnerAndroidApplication)getApplication()).getFreeRunPlan().getWeek(0);
					currentExercise = null;
				} else if (msg.arg2 > -1) {
					workout = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan().getWeek(msg.arg2);
				}
				shownExerciseIndex = -1;
				break;
			// Switches this screen into free run whatever mode it was opened in, loading the
			// free-run plan and its buttons.
			case RunnerBackgroundService.MESSAGE_TYPE_FREE_RUN_SELECTION_SYNC:
				freeRun = true;
				if (freeRun) {
					workout = ((RunnerAndroidApplication)getApplication()).getFreeRunPlan().getWeek(0);
					currentExercise= null;
					setupFreeRunButtons();
				}
				break;
			// Closes without going through endWorkout's teardown.
			case RunnerBackgroundService.MESSAGE_TYPE_STOP_SERVICE:
				finish();
				break;
			// Player messages map onto setPlayerPlaying: started and playing set playing false,
			// while paused and stopped set it true.
			case RunnerBackgroundService.MESSAGE_TYPE_PLAYER_STARTED:
				setPlayerPlaying(false, true);
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_PLAYER_PLAYING:
				setPlayerPlaying(false, false);
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_PLAYER_PAUSED:
				setPlayerPlaying(true, false);
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_PLAYER_STOPPED:
				setPlayerPlaying(true, false);
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_PLAYER_TRACKCHANGED:
				setSongTitle(strParam);
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_PLAYER_TRACKART:
				loadAlbumArt(strParam);
				break;
			// These GPS codes go straight to updateGpsStatus.
			case 196609:
			case 196610:
			case 196612:
			case 196613:
			case 196614:
			case 196615:
				updateGpsStatus(msg.arg1);
				break;
			case 196611:
				// GPS unavailable shows as disabled, through the default branch, and may open the
				// GPS prompt.
				updateGpsStatus(196609);
				checkGpsPrompt();
				break;
			// This message's double is stored as the distance; the next message's double is stored
			// as the pace.
			case RunnerBackgroundService.MESSAGE_TYPE_GPS_CURRENT_PACE:
				distance = doubleParam;
				showDistance(distance);
				break;
			case RunnerBackgroundService.MESSAGE_TYPE_GPS_AVERAGE_PACE:
			    pace = doubleParam;
				showPace(pace);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 
	 * Hidden = disabled, Red = searching, Yellow = middle, Green =
	 * good.
	 */
	private void updateGpsStatus(int gpsStatus) {
		// Maps the GPS codes to a status, with DISABLE for any other code; weak and searching also
		// blank the pace to "--:--". Before gpsReady the start-screen view shows the status, and
		// after it the timer-screen view does. Both views get the same status, so the copy in the
		// workout-started message carries the latest one.
		GpsStatusView.Status status;

		switch (gpsStatus) {
		case 196613:
			status = GpsStatusView.Status.WEAK;
			showPace(0.0);
			break;
		case 196614:
			status = GpsStatusView.Status.MIDDLE;
			break;
		case 196615:
			status = GpsStatusView.Status.STRONG;
			break;
		case 196612:
			status = GpsStatusView.Status.SEARCHING;
			showPace(0.0);
			break;
		default:
			status = GpsStatusView.Status.DISABLE;
			break;
		}
		
		boolean hasPosition = (gpsStatus != 0);
		GpsStatusView swipeGpsStatusView = findViewById(R.id.gpsStatusView);
		GpsStatusView gpsStatusView = findViewById(R.id.gpsStatusViewStart);
		swipeGpsStatusView.setVisibility(hasPosition && gpsReady ? View.VISIBLE : View.GONE);
		gpsStatusView.setVisibility(!hasPosition || gpsReady ? View.GONE:View.VISIBLE);  
		swipeGpsStatusView.setStatus(status);
		gpsStatusView.setStatus(status);
		
		showGpsViews();
	}
	
    private void showGpsViews() {
        View txtInfoNoGps = findViewById(R.id.viewWorkoutInfoNoGps);
        View viewDistance = findViewById(R.id.relativeLayoutDistance);
        View viewPace = findViewById(R.id.relativeLayoutPace);
        View viewNext = findViewById(R.id.relativeLayoutNext);
        txtInfoNoGps.setVisibility(View.GONE);
        viewDistance.setVisibility(View.VISIBLE);
        viewPace.setVisibility(View.VISIBLE);
        viewNext.setVisibility(View.VISIBLE);
    }

    /**
     * Distance arrives in metres, as the 1000 and 1609.344 divisors show: 5000.0 gives "5.00" in
     * km and "3.11" in miles. Zero or negative values, including the -1.0 default, show "0.00".
     */
    private void showDistance(double distance) {
		TextView tv = findViewById(R.id.textViewDistanceValue);
		if (tv != null) {
			if (distance > 0.0) {
				String fmtDist = String.format("%3.2f",
						(useImperial ? (distance / 1609.344) : (distance / 1000.0)));
				tv.setText(fmtDist);
			} else {
				tv.setText("0.00");
			}
		}
	}

	/**
	 * Pace is seconds per metre, scaled to seconds per km or per mile and then split into mm:ss.
	 * 0.36 gives 360 s, shown as "06:00" per km, or 579.36 s, shown as "09:39" per mile. Zero or
	 * negative values show "--:--".
	 */
	private void showPace(double pace) {
		TextView tv = findViewById(R.id.textViewPaceValue);
		if (tv != null) {
			if (pace > 0.0) {
				double paceMetersSecond = (useImperial ? (pace * 1609.344)
						: (pace * 1000.0));
				String fmtPace = String.format("%02d:%02d",
						(int) (paceMetersSecond / 60.0),
						(int) (paceMetersSecond % 60.0));
				tv.setText(fmtPace);
			} else {
				tv.setText("--:--");
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Forwards each watched setting to the service with the same codes that onCreate and
		// applyMusicState use. A playlist change here goes out as player command 5 with the id,
		// and toggling music also redraws the song title.
		Log.v(TAG, "Setting changed for key = " + key);

		if ("settings_halfway_cue".equals(key) == true) {
			sendHalfwayCueCommand((sp.getBoolean(
					"settings_halfway_cue", true)) ? 1
					: 2);
		} else if ("settings_vibration".equals(key) == true) {
			sendVibrationCommand((sp.getBoolean(
					"settings_vibration", false)) ? 1
					: 2);
		} else if ("settings_repeat".equals(key) == true) {
			sendPlayerCommand((sp.getBoolean("settings_repeat",
					false)) ? 8
					: 9);
		} else if ("settings_shuffle".equals(key) == true) {
			sendPlayerCommand((sp.getBoolean("settings_shuffle",
					true)) ? 6
					: 7);
		} else if ("settings_music".equals(key) == true) {
			musicEnabled = sp.getBoolean("settings_music",
					true);
            applyMusicState(musicEnabled&&musicPermissionGranted);
            
            String tmp = null;
            setSongTitle(tmp);
		} else if ("settings_playlist".equals(key) == true) {
			long playlistId = sp.getLong("settings_playlist", -1L);
			sendPlaylistCommand(5,
					playlistId);
		} else {
			Log.v(TAG, "Ignoring change for key = " + key);
		}
	}
	
	
	/**
	 * Reacts only to the settings_trainer notification, by telling the service and redrawing the
	 * trainer view; data must be non-null, because equals is called on it.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data.equals("settings_trainer")) {
		    notifyTrainerChanged();
		    updateTrainerView();
		}
	}
	
	/**
	 * Covers the controls with the views tagged "mask" and shows the unlock slider, while the
	 * window flags keep the screen on and show the activity over the keyguard. With music off, the
	 * player's own mask is hidden.
	 */
	public void lockScreen() {
        setVisibilityByTag((ViewGroup)findViewById(R.id.background), "mask", true);

        if (musicEnabled==false) {
            View musicMask = findViewById(R.id.viewMaskPlayer);
            musicMask.setVisibility(View.GONE);
        }
        
        findViewById(R.id.imageViewLockScreen).setVisibility(View.INVISIBLE);
        ((UnlockWidget)findViewById(R.id.unlockSlider)).setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        screenLocked = true;
    }
    
    /**
     * Reverses lockScreen; it runs at creation and when the slider unlocks. The lock icon comes
     * back only while the workout has not ended.
     */
    public void unlockScreen() {
        setVisibilityByTag(findViewById(R.id.background), "mask", false);

        if (workoutEnded==false) {
            View imgLockScreen = findViewById(R.id.imageViewLockScreen);
            imgLockScreen.setVisibility(View.VISIBLE);
        }

        UnlockWidget slider = findViewById(R.id.unlockSlider);
        slider.setVisibility(View.INVISIBLE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        screenLocked = false;
    }
    
    /**
     * Called by UnlockWidget through UnlockListener when the slider is completed.
     */
    @Override
    public void onUnlocked() {
        unlockScreen();
    }
}
