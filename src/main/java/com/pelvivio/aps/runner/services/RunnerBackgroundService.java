/*
 * Runs a timed workout as a started Android service, together with a music player, spoken cues and
 * GPS pace tracking, and reports each change to the screen through a Messenger handed over in a
 * start intent. onStartCommand turns intent extras into workout, player, GPS, vibration and cue
 * commands, and replies with numbered messages through the notifyActivity overloads.
 * updateExercise finds the current exercise from elapsed time, logs time per exercise, plays cues,
 * refreshes the notification and calls completeWorkout once the time passes the last exercise.
 * Location fixes from LocationTracker go to onGpsLocation, which extends the route and feeds
 * updatePace. Pause, resume and skip keep the clock right by shifting timeBase and pausedTime
 * rather than by stopping a timer. A workout has to be chosen with EXTRA_WORKOUT_INDEX before the
 * start command; without one, startWorkout only logs an analytics event.
 */
package com.pelvivio.aps.runner.services;

import location.LocationTracker;
import location.TalkListener;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.bj;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.UnitSystem;
import com.pelvivio.aps.runner.activities.WorkoutActivity;
import com.pelvivio.aps.runner.data.CueTable;
import com.pelvivio.aps.runner.data.Exercise;
import com.pelvivio.aps.runner.data.WorkoutLog;
import com.pelvivio.aps.runner.data.WorkoutRoute;
import com.pelvivio.aps.runner.data.Workout2;
import com.pelvivio.aps.runner.sync.SyncStatus;
import com.pelvivio.passport.data.PassportSession;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import passport.PassportTokens;
import sync.BubbleCounter;
import media.AudioFocusHelper;
import media.DurationFormatter;
import media.CuePlayer;
import media.GpsListener;
import media.Playlist;
import media.PlaylistLoader;
import media.TalkAudio;
import media.Track;

/**
 * Implements the talk, media player and GPS callback interfaces itself, so cue playback, music
 * events and location fixes all arrive at this one instance and work on the same fields.
 */
public class RunnerBackgroundService extends Service implements TalkListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, GpsListener
{
  /**
   * Found by reflection in the static initializer. They stay null when AudioManager has no such
   * methods, and the remote control methods then register only the noisy-audio receiver.
   */
  private static Method registerMediaButtonMethod;
  private static Method unregisterMediaButtonMethod;


  /**
   * A pace is reported only after at least this many samples at or above minSpeed have gone into
   * the running average.
   */
  private static int minPaceSamples = 5;
  /**
   * updatePace lets paceWeight grow only to one less than this, 29, so each new sample keeps at
   * least a 1/29 share of the average.
   */
  private static int maxPaceWeight = 30;
  /**
   * Any sample below this speed resets the pace average to zero.
   */
  private static double minSpeed = 0.44704; // 1 MPH in m/s
  /**
   * Static so that isWorkoutActive needs no service reference; set by startWorkout, cleared by
   * completeWorkout and onDestroy.
   */
  private static boolean workoutActive = false; // whether a workout is running

  /**
   * Set at the end of onCreate and cleared by onDestroy or clearServiceCreated.
   */
  private static boolean serviceCreated = false;

  static {
    initMediaButtonMethods();
  }

  /**
   * Raised in onCreate and lowered in onDestroy.
   */
  private static int instanceCount = 0;

  public static boolean isInstanceAlive()
  {
    return (instanceCount > 0);
  }

  // Sent from Activity
  private Messenger messenger = null;

  /**
   * Binding is refused; clients reach the service only through start intents, and replies go to
   * the Messenger from EXTRA_MESSENGER.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  // backed by workout (indirect)
  private CueTable cueTable;
  private CuePlayer cuePlayer;
  private Exercise exercise;
  /**
   * Realtime instant counted as workout second zero, or 0 before timing has begun. Pauses and
   * skips move it so (now - timeBase) / 1000 gives the workout second.
   */
  private long timeBase;
  /**
   * Set to the start instant and then grown by every pause length, so now minus pausedTime is the
   * active time in ms.
   */
  private long pausedTime;
  /**
   * Last workout second reported; -1 makes the first update count as a new second.
   */
  private long lastElapsedSecond;
  private long exerciseStartTime;
  /**
   * Realtime instant of the current pause, used by resumeWorkout and setExerciseIndex to measure
   * it.
   */
  private long pauseStartTime;
  /**
   * Realtime instant the current exercise began; with exercisePausedTime it yields the unpaused
   * time spent on that exercise.
   */
  private long exerciseOffset;
  private long exercisePausedTime;
  /**
   * Route distance returned by the last recorded fix, -1 until a fix is added during a running
   * workout.
   */
  private double distance;
  /**
   * Reciprocal of the smoothed speed in seconds per meter, or 0 while unknown or too slow.
   */
  private double pace;
  private double avgSpeed;
  /**
   * Number of samples currently in avgSpeed, between 0 and maxPaceWeight - 1.
   */
  private int paceWeight;
  /**
   * -1 before any update; equal to the exercise count once the workout has passed its last
   * exercise.
   */
  private int exerciseIndex;
  /**
   * A change between this and exerciseIndex is what triggers logging, cues and vibration in
   * updateExercise.
   */
  private int lastExerciseIndex;
  private boolean workoutStarted;
  private boolean workoutFinished;
  private boolean paused;
  private boolean gpsTracking;
  private boolean halfwayCueEnabled;
  private boolean vibrateOnExercise;
  private boolean halfwayDone;
  private boolean motivationDone;
  private boolean showNotifications;
  private String notificationText;
  private boolean freeRun;
  private boolean repeat;
  private boolean shuffle;
  /**
   * -2 means no playlist; loadPlaylist then leaves playlist null.
   */
  private long playlistId;
  /**
   * Position within playlist order, which changes when shuffle is toggled.
   */
  private int trackIndex;
  private Location lastLocation = null;
  /**
   * Realtime ms of lastLocation, used for speed on devices below API 17.
   */
  private long lastLocationTime;

  // Backed by object
  private int workoutId;

  // backed by track/playlist (indirect)
  private Playlist playlist;
  private Track track;
  private boolean playerEnabled;

  // Backed by TalkAudio (indirect)
  private TalkAudio talkAudio;


  Workout2 workout;
  Handler handler = new Handler();
  private final int notificationId = 0x1234;


  /**
   * trackPrepared is true once the current track is ready; trackBusy is true while a prepare is
   * running and makes most player commands do nothing.
   */
  boolean trackPrepared;
  boolean trackBusy;
  /**
   * Starts true so the first play command, with nothing prepared, loads a track.
   */
  boolean playbackPaused;
  @Override
  public void onCreate()
  {
    Log.i("C25kBackgroundService", "[+++++] onCreate");

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // A partial wake lock keeps the CPU running with the screen off; startWorkout and
    // resumeWorkout acquire it, and pause, abort, complete and destroy release it.
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "C25kWakeLock");

    // This one player serves both music and TalkAudio, which is built on it to lower and restore
    // its volume.
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnInfoListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnPreparedListener(this);

    talkAudio = new TalkAudio(mediaPlayer);

    audioFocusHelper = null;
    // Audio focus needs API 8. If AudioFocusHelper cannot be loaded the helper stays null and
    // every focus call in this class is skipped by a null check.
    if (android.os.Build.VERSION.SDK_INT >= 8) {
      try {
        audioFocusHelper = new AudioFocusHelper(this);
      } catch (NoClassDefFoundError e) {
        Log.e("C25kBackgroundService", "Audio Focus not supported by this device: ", e);
      }
    }

    notificationText = getString(R.string.workout_get_ready);
    showNotifications = false;
    freeRun = false;
    workout = null;
    exercise = null;

    workoutStarted = false;
    workoutFinished = false;
    paused = false;
    pauseStartTime = 0;

    trackPrepared = false;
    trackBusy = false;
    playbackPaused = true;
    gpsTracking = false;
    vibrateOnExercise = false;
    halfwayCueEnabled = false;
    remoteControlRegistered = false;

    // The -1 values mark that no exercise and no second have been reported, so the first update is
    // treated as a change.
    lastExerciseIndex = -1;
    lastElapsedSecond = -1;
    exerciseIndex = -1;
    timeBase = 0;
    pausedTime = 0;
    exerciseStartTime = 0;
    distance = -1;
    pace = 0;
    exerciseOffset = 0;
    playlist = null;
    playlistId = -2;
    track = null;
    trackIndex = 0;
    shuffle = false;
    repeat = false;

    // The service is the tracker's listener, so fixes and status changes come back through
    // onGpsLocation and onGpsStatus.
    locationTracker = new LocationTracker(this);
    locationTracker.setListener(this);
    cueTable = ((RunnerAndroidApplication)getApplication()).getCueTable();
    cuePlayer = ((RunnerAndroidApplication)getApplication()).getCuePlayer();
    // The cue player is owned by the application; the service listens to it so music can be
    // lowered while a cue speaks, and onDestroy detaches again.
    if (cuePlayer != null)
      cuePlayer.setTalkListener(this);
    
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    mediaButtonReceiver = new MediaButtonReceiver(this);
    // Names the manifest receiver passed to the media button registration methods.
    remoteControlName = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());

    FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));

    instanceCount++;
    workoutId = 0;

    serviceCreated = true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    Log.v("C25kBackgroundService", "onStartCommand");

    // An intent without extras does nothing; the method still returns START_NOT_STICKY.
    if (intent.getExtras() != null) {
      // Dump out the bundle
      Set<String> keys = intent.getExtras().keySet();
      for (String s : keys) {
        try {
            Log.v("C25kBackgroundService", "Extra " + s + " " +  intent.getExtras().get(s).toString());
        } catch (Exception e) {
          Log.v("C25kBackgroundService", "Extra " + s + " [exception]");
        }
      }

      // The order of these checks matters for one intent carrying several extras: free-run mode is
      // set before the workout is chosen, the messenger before the resync replies, and the workout
      // before a start command uses it.
      try {
  
        if (intent.hasExtra("EXTRA_FREE_RUN_COMMAND"))
          freeRun = intent.getBooleanExtra("EXTRA_FREE_RUN_COMMAND", false);
  
        if (intent.hasExtra("EXTRA_TRAINER_CHANGED"))
          cueTable = ((RunnerAndroidApplication)getApplication()).getCueTable();
  
        if (intent.hasExtra("EXTRA_MESSENGER"))
          messenger = (Messenger) intent.getExtras().get("EXTRA_MESSENGER");
        
        // Replays the current state so a newly attached screen catches up: free-run mode, workout
        // index, finished or started state with the last second and pause, player state, track
        // label and duration, then GPS state with distance and pace.
        if (intent.hasExtra("EXTRA_ACTIVITY_RESYNC")) {
          
          if (freeRun) {
            notifyActivity(9);
          }
          
          if (workout != null) {
            notifyActivity(8, workout.getIndex());
          }
          
          if (workoutFinished) {
            notifyActivity(4);
            
          } else if (workoutStarted) {
            notifyActivity(1);
            notifyActivity(6, (int)lastElapsedSecond); 
            if (paused)
              notifyActivity(2);
          }  
          
          if (trackBusy) {
            notifyActivity(11);
          } else if (trackPrepared) {
            if (playbackPaused)
              notifyActivity(13);
            else
              notifyActivity(12);
          } 
          
          if (track != null) {
            notifyActivity(16, trackLabel());
            notifyActivity(17, DurationFormatter.format(track.getDuration()));
          }

          if (gpsTracking) {
            if (locationTracker.isTracking()) {
              notifyActivity(26);
            } else if (!locationTracker.isSearching()) {
              notifyActivity(24);
            }
            notifyActivity(29, distance);
            notifyActivity(30, pace);
          } else {
            notifyActivity(21);
          }
        }
        
        if (intent.hasExtra("AUDIO_FOCUS_CHANGED"))
          onAudioFocusChanged(intent.getIntExtra("AUDIO_FOCUS_CHANGED", 0));
        
        // Free runs always use the first workout of the free-run plan, whatever index was sent.
        if (intent.hasExtra("EXTRA_WORKOUT_INDEX")) {
          if (!freeRun)
            workout = ((RunnerAndroidApplication)getApplication()).getTrainingPlan().getWorkout(intent.getIntExtra("EXTRA_WORKOUT_INDEX", 0));
          else
            workout = ((RunnerAndroidApplication)getApplication()).getFreeRunPlan().getWorkout(0);
          if (workout == null)
            FlurryAgent.logEvent("SERVICE_WORKOUT_IS_NULL");
        }
        
        if (intent.hasExtra("EXTRA_SHOW_NOTIFICATIONS")) {
          showNotifications = intent.getBooleanExtra("EXTRA_SHOW_NOTIFICATIONS", false);
          // Re-posts the last stored text at once, so turning notifications on shows it and
          // turning them off removes it.
          updateNotification(notificationText);
        }
  
        if (intent.hasExtra("EXTRA_WORKOUT_COMMAND")) {
          switch(intent.getIntExtra("EXTRA_WORKOUT_COMMAND", 0)) {
          case 1:
            startWorkout();
            break;
          case 2:
            pauseWorkout();
            break;
          case 3:
            resumeWorkout();
            break;
          case 4:
            // setExerciseIndex ignores indexes out of range, so stepping back from exercise 0 does
            // nothing.
            setExerciseIndex(exerciseIndex - 1);
            break;
          case 5:
            setExerciseIndex(exerciseIndex + 1);
            break;
          case 6:
            abortWorkout();
            break;
          }
        }
  
        if (intent.hasExtra("EXTRA_PLAYER_COMMAND")) {
          int command = intent.getIntExtra("EXTRA_PLAYER_COMMAND", 0);
          switch (command) {
          case 1:
            // Loads and plays a track when nothing is prepared, otherwise resumes the prepared one
            // after asking for focus again.
            if (!trackBusy) {
              if (!trackPrepared) {
                playTrack();
              } else { 
                if (audioFocusHelper != null)
                  audioFocusHelper.requestFocus(2);
                playbackPaused = false;
                mediaPlayer.start();
                notifyActivity(12);
              }
            }
            break;
          case 2:
            if (trackPrepared && !trackBusy) {
              if (audioFocusHelper != null)
                audioFocusHelper.abandonFocus(2);
              playbackPaused = true;
              mediaPlayer.pause();
              notifyActivity(13);        
            }
            break;
          case 3:
            if (!trackBusy) {
              // Within the first 2000 ms of a track, or with nothing prepared, this steps back a
              // track; later it restarts the current one. With trackIndex 2 at 1500 ms it plays
              // index 1, at 5000 ms it seeks to 0; at index 0 with repeat it wraps to the last
              // track.
              if (trackPrepared && mediaPlayer.getCurrentPosition() >= 2000) {
                mediaPlayer.seekTo(0);
              } else if (playlist != null && trackIndex > 0) {
                trackIndex--;
                playTrack();
              } else if (playlist != null && repeat && playlist.size() > 0) {
                trackIndex = playlist.size()-1;
                playTrack();
              }
            }
            break;
          case 4:
            if (!trackBusy) {
              // At the last track it wraps to index 0 only with repeat on; otherwise nothing
              // changes.
              if (playlist != null && trackIndex < playlist.size()-1) {
                trackIndex++;
                playTrack();
              } else if (playlist != null && repeat && playlist.size() > 0) {
                trackIndex = 0;
                playTrack();
              }
            }
            break;
          case 10:
            // Toggles between the play and pause branches of commands 1 and 2, depending on
            // playbackPaused.
            if (playbackPaused) {
              if (!trackBusy) {
                if (!trackPrepared) {
                  playTrack();
                } else {
                  if (audioFocusHelper != null)
                    audioFocusHelper.requestFocus(2);
                  playbackPaused = false;
                  mediaPlayer.start();
                  notifyActivity(12);
                }
              }
            } else {
              if (trackPrepared && !trackBusy) {
                if (audioFocusHelper != null)
                  audioFocusHelper.abandonFocus(2);
                playbackPaused = true;
                mediaPlayer.pause();
                notifyActivity(13);        
              }
            }
            break;
          case 101:
            if (playlist != null && track != null) {
              // Finds the current track's position again in the playlist order and refreshes the
              // label.
              trackIndex = playlist.indexOf(track.getId());
              notifyActivity(16, trackLabel());
            }
            break;
          case 102:
          case 103:
            // 102 enables the player and its media button receivers; 103 stops the music and drops
            // them.
            playerEnabled = (command==102);
            if (!playerEnabled) {
              stopTrack();
              unregisterRemoteControl();
            } else {
              registerRemoteControl();
            }
            break;
          case 5:
          case 104:
            long newPlaylistId = intent.getLongExtra("EXTRA_PLAYER_LONG_PARAM", -2);          
            // 104 reloads only for a different id, while 5 reloads even the same id and starts
            // playing. A missing parameter yields -2, which leaves no playlist.
            if (playlistId != newPlaylistId || command == 5) {
              playlistId = newPlaylistId;
              loadPlaylist(playlistId);
              if (command == 5)
                playTrack();
            }
            break;
          case 7:
          case 6:
            // 6 turns shuffle on and 7 off; the current track's index is looked up again because
            // the order changed.
            shuffle = (command == 6);
            Log.v("C25kBackgroundService", "Shuffle " + Boolean.toString(shuffle));
            if (playlist != null) {
              playlist.setShuffle(shuffle);
              if (track != null) {
                trackIndex = playlist.indexOf(track.getId());
                notifyActivity(16, trackLabel());  
              }
            }
            break;
          case 9:
            repeat = false;
            break;
          case 8:
            repeat = true;
            break;
  
          }
        }
  
        if (intent.hasExtra("EXTRA_GPS_COMMAND")) {
          int command = intent.getIntExtra("EXTRA_GPS_COMMAND", 0);
          switch (command) {
          case 1: 
            // The tracking flag is set even while paused, but the tracker starts only when not
            // paused; resumeWorkout starts it later.
            if (!workoutFinished && !locationTracker.isTracking()) {
              gpsTracking = true;
              if (!paused)
                updateGpsState(true);
            }
            break;
          case 2:
            gpsTracking = false;
            stopLocationTracking();
            notifyActivity(21);
            break;
          case 3:
          case 4:
            // 4 asks for the fused provider and 3 for the other one; if the switch fails the
            // screen gets message 21.
            if (!locationTracker.setFusedProvider(command == 4))
              notifyActivity(21);
            break;
          }
        }
  
        if (intent.hasExtra("EXTRA_VIBRATION_COMMAND")) {
          switch (intent.getIntExtra("EXTRA_VIBRATION_COMMAND", 0)) {
          case 1:
            vibrateOnExercise = true;
            break;
          case 2:
            vibrateOnExercise = false;
            break;
          }
        }
        
        if (intent.hasExtra("EXTRA_HALFWAY_CUE_COMMAND")) {
          switch (intent.getIntExtra("EXTRA_HALFWAY_CUE_COMMAND", 0)) {
          case 1:
            halfwayCueEnabled = true;
            break;
          case 2:
            halfwayCueEnabled = false;
            break;
          }
        }
  
      } catch(IllegalArgumentException e) {
        // Couldn't get the Bundle extras
      } catch(IllegalStateException e) {
        // Couldn't get the Bundle extras
      }
    }
    
    // The system will not recreate the service after killing it; a new start intent is needed.
    return START_NOT_STICKY;
  }
  

  @Override
  public void onDestroy()
  {
    Log.i("C25kBackgroundService", "[-----] onDestroy");
    
    instanceCount--;
    // Both static flags are cleared here so other code stops treating a workout or service as
    // present.
    workoutActive = false; // reset on kill
    serviceCreated = false;
    
    // The wake lock is released and dropped only if still held.
    if (wakeLock.isHeld()) {
      wakeLock.release();
      wakeLock = null;
    }

    // Receivers, the tick and the foreground notification go first, then the audio, focus,
    // location and playlist resources they rely on.
    unregisterRemoteControl();
    cancelTick();
    stopForeground(true);
    if (cuePlayer != null)
      cuePlayer.setTalkListener(null);

    if (talkAudio != null) {
      talkAudio.release();
      talkAudio = null;
    }

    if (audioFocusHelper != null) {
      audioFocusHelper.abandonFocus(1);
      audioFocusHelper.abandonFocus(2);
      audioFocusHelper = null;
    }

    if (locationTracker != null) {
      locationTracker.stop();
      locationTracker = null;
    }

    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    
    if (playlist != null) {
      playlist.close();
      playlist = null;
    }
    
    // Sent last, while the messenger is still set, so the screen learns the service is gone.
    notifyActivity(10);
    FlurryAgent.onEndSession(this);
  }

  private Notification buildNotification(String contentText, int contentMax, int contentProgress)
  {
    Intent intent = new Intent(this, WorkoutActivity.class);
    intent.putExtra("START_FROM_NOTIFICATIN", true);

    // FLAG_CANCEL_CURRENT replaces any earlier pending intent, and CLEAR_TOP with SINGLE_TOP
    // brings back an existing workout screen instead of stacking a new one.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_CANCEL_CURRENT);
    bj builder = new bj(this)
        .a(getText(R.string.app_name))
        .b(contentText)
        .a(System.currentTimeMillis())
        .a(R.drawable.ic_notification)
        .a(contentIntent)
        .a(true)
        .b(Notification.PRIORITY_HIGH);

    // Free runs show an indeterminate progress bar
    if (contentMax > 0)
    	builder.a(contentMax, contentProgress, freeRun);

    return builder.a();
  }

  private void updateGpsState(boolean informUser)
  {
    // Stopping first makes this a restart from a clean state when tracking is already on.
    locationTracker.stop();

    if (locationTracker.start()) {
      if (locationTracker.isReady()) {
        if (informUser) {
          notifyActivity(26);
        } else if (!locationTracker.hasProvider()) {
          if (!locationTracker.isSearching()) {
            if (informUser)
              notifyActivity(22);
            else if (informUser)
              notifyActivity(23);
          }
        } else if (!locationTracker.isSearching() && informUser) {
          notifyActivity(24);
        }
      }
    } else if (informUser) {
      // Start failure is reported with message 25 only when informUser is set.
      notifyActivity(25);
    }
  }

  private void stopLocationTracking()
  {
    locationTracker.stop();
  }

  private void updateNotificationFromResource(int resourceId)
  {
    updateNotification(getText(resourceId).toString());
  }
  
  private void updateNotification(String exerciseText)
  {
    updateNotification(exerciseText, 0, 0);
  }

  private void updateNotification(String text, int max, int progress)
  {    
    // Stored even when notifications are off, so enabling them later can show the latest text,
    // though without progress.
    notificationText = text;
    
    if (showNotifications)
      startForeground(notificationId, buildNotification(text, max, progress));
    else
      stopForeground(true);
  }

  public void startWorkout() {
    // Acquired before the null check, so the lock is held even when no workout was chosen.
    wakeLock.acquire();

    if (workout == null) {
      FlurryAgent.logEvent("SERVICE_WORKOUT_IS_NULL");
    } else {
      // Creates a new log entry and resets it to a fresh started state before saving; the route
      // for the same id is started next.
      workoutId = this.workout.createLog(true);
      WorkoutLog log = workout.getLog(workoutId);
      log.setStatus(1);
      log.setExercisingTime(0);
      log.setElapsedTime(0);
      log.setComments("");
      log.setRating(0);
      log.setFlags(true, true);
      log.save(this);

      WorkoutRoute route = workout.getRoute(workoutId);
      route.start(this);

      this.workoutStarted = true;
      RunnerBackgroundService.workoutActive = true;
      halfwayDone = false;
      motivationDone = false;

      notifyActivity(1);
      // The first tick goes out 100 ms later; timing itself starts when updateExercise first sees
      // timeBase at 0.
      scheduleTick();
    }
  }

  public void loadPlaylist(long id) {
    Log.i("C25kBackgroundService", "loadPlaylist " + id);
    // The old playlist is closed before being replaced or cleared.
    if (playlist != null)
      playlist.close();
    
    // A new playlist always starts at its first track.
    trackIndex = 0;
    if (id != -2) {
      PlaylistLoader playlistLoader = new PlaylistLoader(this);
      playlist = playlistLoader.load(id, shuffle);
      playlistLoader.close();
    } else {
      playlist = null;
    }
  }
  
  public void playTrack() {
    if (trackBusy) { 
      Log.w("C25kBackgroundService", "playTrack called while player is busy");
    } else {
      if (!playerEnabled) {
        Log.w("C25kBackgroundService", "playTrack called while player disabled");
      } else {
        if (playlist != null) {   
          // A negative index is clamped to the first track.
          if (trackIndex < 0)
            trackIndex = 0;

          Log.d("C25kBackgroundService", "playTrack #" + trackIndex);
          track = playlist.getTrack(trackIndex);
          
          if (track != null) {
            Log.d("C25kBackgroundService", "Will play song #" + trackIndex + " // " + track.getTitle() + " // " + track.getUri());   
            try {
              Uri data = track.getUri();
              if (data != null) {
                // The screen is told a load is under way before the player is touched.
                trackPrepared = false;
                playbackPaused = false;
                notifyActivity(11);
                notifyActivity(16, trackLabel());
                notifyActivity(17, DurationFormatter.format(track.getDuration()));

                // Stops any music before reset so nothing keeps sounding during the switch.
                if (mediaPlayer.isPlaying())
                  mediaPlayer.stop();

                // Request audio focus before preparing the track.
                if (audioFocusHelper != null) {
                  if (audioFocusHelper.requestFocus(2))
                    Log.v("C25kBackgroundService", "requestFocus(false) suceeded");
                  else
                    Log.e("C25kBackgroundService", "requestFocus(false) failed");
                }

                // Set before preparing so commands and focus callbacks leave the player alone
                // until onPrepared or an exception clears it.
                trackBusy = true;
                // reset returns the MediaPlayer to its idle state, the only state in which
                // setDataSource is accepted.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(data.toString());
                mediaPlayer.prepare();
              }
            } catch (IllegalArgumentException e) {
              trackBusy = false;
            } catch (IllegalStateException e) {
              trackBusy = false;
            } catch (IOException e) {
              trackBusy = false;
            }
          } else {
            // A missing track at this index ends playback and clears the track info on screen.
            stopTrack();
            Log.e("C25kBackgroundService", "mSong is null for index " + trackIndex);
          }
        } else {
          stopTrack();
          Log.d("C25kBackgroundService", "playTrack  play song #" + trackIndex + " failed (no playlist)");
        }
      }
    }
  }
  
  public void stopTrack() {
    Log.d("C25kBackgroundService", "stopTrack");
    // While a prepare is running nothing is stopped; focus, index and flags stay as they were.
    if (trackBusy) {
      Log.e("C25kBackgroundService", "stopTrack called while player is busy");
    } else {
      // Let go of audio focus since we're not playing
      if (audioFocusHelper != null)
        audioFocusHelper.abandonFocus(2);

      if (mediaPlayer.isPlaying())
        mediaPlayer.stop();
      
      // The index goes back to 0, so the next play starts from the first track.
      trackIndex = 0;
      trackPrepared = false;
      playbackPaused = true;
      notifyActivity(15);
      notifyActivity(16, null);
      notifyActivity(17, null);
    }
  }

  public void pauseWorkout()
  {
    if (!paused) {
      if (wakeLock.isHeld())
        wakeLock.release();
      // The pause start is kept so resume can measure how long the pause lasted.
      pauseStartTime = SystemClock.elapsedRealtime();
      paused = true;
      notifyActivity(2);
      // Location tracking stops for the pause; resumeWorkout restarts it when gpsTracking is set.
      stopLocationTracking();

      // Needs a chosen workout; the route gets a marker where the pause happened.
      WorkoutRoute route = workout.getRoute(workoutId);
      route.addMarker(this, -100);
    }
  }

  public void resumeWorkout()
  {
    if (paused) {
      if (!wakeLock.isHeld())
        wakeLock.acquire();
      long time = SystemClock.elapsedRealtime();
      // Both bases move by the pause length, so elapsed seconds skip the pause. A 5000 ms pause
      // moves timeBase and pausedTime forward 5000 ms each.
      timeBase += time - pauseStartTime;
      pausedTime += time - pauseStartTime;
      paused = false;
      // Called straight after unpausing so the current second and exercise are reported at once.
      updateExercise(false);
      notifyActivity(3);
      if (gpsTracking)
        updateGpsState(false);
    }
  }

  public void abortWorkout()
  {
    cancelTick();
    if (wakeLock.isHeld())
      wakeLock.release();

    if (workout == null) {
      FlurryAgent.logEvent("SERVICE_WORKOUT_IS_NULL");
    } else {
      WorkoutLog log = workout.getLog(workoutId);
      long time = SystemClock.elapsedRealtime();
      // Same formula as in updateExercise: time since the exercise began minus pauses taken during
      // it.
      long timeOnExercise = (time - exerciseOffset) - (pausedTime - exercisePausedTime);
      if (exercise != null)
        log.addExerciseTime(exercise.getType(), timeOnExercise, -10000.0);
      log.setStatus(2);
      // Active time is now minus pausedTime because pausedTime started at the start instant. Start
      // at 100000 ms, 5000 ms paused, now 200000: exercising 95000, elapsed 100000.
      log.setExercisingTime((int) (time - pausedTime));
      log.setElapsedTime((int) (time - exerciseStartTime));
      log.save(this);

      WorkoutRoute route = workout.getRoute(workoutId);
      route.close(this);

      Log.v("C25kBackgroundService", "onAbortWorkout exercisingTime=" + log.getExercisingTime() + " elapsedTime=" + log.getElapsedTime());

      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("trainingPlan", ((RunnerAndroidApplication)getApplication()).getTrainingPlan().getName());
      parameters.put("workoutIndex", Integer.toString(workout.getIndex()));
      parameters.put("trainerId", ((RunnerAndroidApplication)getApplication()).getCueTable().getTrainerId());
      FlurryAgent.logEvent("WORKOUT_ABORTED", parameters);

      notifyActivity(5);    
    }
  }

  public void completeWorkout()
  {
    // Marked finished first so location fixes and resync replies stop treating the workout as
    // running.
    workoutFinished = true;
    RunnerBackgroundService.workoutActive = false;
    cancelTick();
    if (wakeLock.isHeld())
      wakeLock.release();

    // onDestroy nulls the tracker, so this checks before stopping it.
    if (locationTracker != null)
      locationTracker.stop();
    notifyActivity(21);

    if (workout == null) {
      FlurryAgent.logEvent("SERVICE_WORKOUT_IS_NULL");
    } else {
      WorkoutLog log = workout.getLog(workoutId);
      boolean imperial = (UnitSystem.get(this) == UnitSystem.IMPERIAL);

      long time = SystemClock.elapsedRealtime();
      log.setStatus(3);
      log.setExercisingTime((int) (time - pausedTime));
      log.setElapsedTime((int) (time - exerciseStartTime));
      log.finish();

      WorkoutRoute route = workout.getRoute(workoutId);
      route.close(this);
      // The route is closed and applied to the log before the summary is computed and the log
      // saved.
      route.applyTo(this, log, 35, 0);
      log.updateSummary(this, workoutId, imperial, 35, 0);
      log.save(this);

      // The workout is queued for sync only when the current session gives a non-empty token.
      String apsToken = PassportTokens.getToken(PassportSession.getCurrent(this));
      if (!TextUtils.isEmpty(apsToken))
              BubbleCounter.syncWorkout(apsToken, workout.getPlanId(), workout.getIndex(), workoutId, SyncStatus.IDLE);

      Log.v("C25kBackgroundService", "onCompleteWorkout exercisingTime=" + log.getExercisingTime() + " elapsedTime=" + log.getElapsedTime() + " comments=" + log.getComments());

      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("trainingPlan", ((RunnerAndroidApplication)getApplication()).getTrainingPlan().getName());
      parameters.put("workoutIndex", Integer.toString(workout.getIndex()));
      parameters.put("workoutDate", DateFormat.getDateInstance(DateFormat.MEDIUM).format(log.getDate()));
      parameters.put("trainerId", ((RunnerAndroidApplication)getApplication()).getCueTable().getTrainerId());
      if (imperial) {
        // The flag passed follows the unit system, 0x02 with imperial units and 0x01 otherwise, so
        // reported distance and pace use the user's units.
        double distance = workout.getDistance(this, workoutId, 0x02, false, 35, 0);
        double pace = workout.getPace(this, workoutId, 0x02, false, 35, 0);
        parameters.put("workoutDistance", getString(R.string.format_distance_imperial, (float)distance));        
        // Pace in seconds is split into minutes and seconds: 390 gives 6 and 30.
        parameters.put("workoutPace", getString(R.string.format_pace_imperial, (int)(pace / 60), (int)(pace % 60)));
      } else {
        double distance = workout.getDistance(this, workoutId, 0x01, false, 35, 0);
        double pace = workout.getPace(this, workoutId, 0x01, false, 35, 0);
        parameters.put("workoutDistance", getString(R.string.format_distance_metric, (float)distance));        
        parameters.put("workoutPace", getString(R.string.format_pace_metric, (int)(pace / 60), (int)(pace % 60)));
      }
      
      FlurryAgent.logEvent("WORKOUT_COMPLETE", parameters);

      notifyActivity(4);
    }
  }

  // Called when media data has been buffered and decoded
  @Override
  public void onPrepared(MediaPlayer mp)
  {
    // Clears trackBusy and starts playing, which lets player commands act again.
    trackPrepared = true;
    playbackPaused = false;

    notifyActivity(12);
    trackBusy = false;
    mp.start();
  }

  // Called when media playback has completed
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // Advances to the next track, wraps to the first with repeat on, or otherwise stops.
    if (playlist != null && trackIndex < playlist.size()-1) {        
      trackIndex++;
      playTrack();
    } else if (playlist != null && repeat && playlist.size() > 0) {
      trackIndex = 0;
      playTrack();
    } else {
      stopTrack();
    }
  }

  // Called for error conditions
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    notifyActivity(19, what);
    // Returning false makes MediaPlayer call onCompletion next, so an error moves on as a finished
    // track would.
    return false;
  }
  
  // Called for info conditions
  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra)
  {
    notifyActivity(18, what);
    return false;
  }

  public boolean notifyActivity(int msg)
  {
    // Sends the message code in arg1 and 0 in arg2 with no bundle.
    return notifyActivity(msg, 0);
  }

  public boolean notifyActivity(int msg, int value)
  {
    return notifyActivity(msg, value, null);
  }

  public boolean notifyActivity(int msg, double value)
  {
    // Nothing is sent while no messenger has arrived; the value goes in the bundle because arg2
    // holds only an int.
    if (messenger != null) {
      Message message = Message.obtain();

      message.arg1 = msg;
      message.arg2 = 0;

      Bundle data = new Bundle();
      data.putDouble("BUNDLE_KEY_DOUBLE_PARAMETER", value);
      message.setData(data);

      try {
        messenger.send(message);
      } catch (RemoteException e) {
        Log.d(getClass().getName(), "notifyActivity failed", e);
      }
    }

    return false;
  }

  public boolean notifyActivity(int msg, String value)
  {
    return notifyActivity(msg, 0, value);
  }

  public boolean notifyActivity(int msg, int value1, String value2)
  {
    // Code goes in arg1 and the int in arg2; a string, when not null, goes in the bundle.
    if (messenger != null) {
      Message message = Message.obtain();

      message.arg1 = msg;
      message.arg2 = value1;
      
      if (value2 != null) {
        Bundle data = new Bundle();
        data.putString("BUNDLE_KEY_STRING_PARAMETER", value2);
        message.setData(data);
      }

      try {
        messenger.send(message);
      } catch (RemoteException e) {
        Log.d(getClass().getName(), "notifyActivity failed", e);
      }
    }

    return false;
  }

  Runnable tickRunnable = new PlaybackTicker(this);
  private void scheduleTick()
  {
    // Removing any pending tick first keeps at most one queued.
    handler.removeCallbacks(tickRunnable);
    // Runs the workout tick after 100 ms.
    handler.postDelayed(tickRunnable, 100);
  }

  private void cancelTick()
  {
    handler.removeCallbacks(tickRunnable);
  }

  private final Random random = new Random();
  /**
   * Does the per-tick work. sendTicks is true only for skips, which run even while paused and mark
   * passed cues as done.
   */
  private void updateExercise(boolean sendTicks)
  {
    if (workout != null && (!paused || sendTicks)) {
      long time;
      long elapsedSeconds;
      // The first call fixes all time bases to the same instant, so elapsed time, exercise time
      // and active time all start from zero.
      if (timeBase == 0) {
        time = SystemClock.elapsedRealtime();
        exerciseOffset = time;
        timeBase = time;
        exerciseStartTime = time;
        pausedTime = time;
        elapsedSeconds = 0;
      } else {
        time = SystemClock.elapsedRealtime();
        // timeBase 410000 and now 500000 gives second 90.
        elapsedSeconds = (time - timeBase) / 1000;
      }

      // The cached exercise is kept while the second still falls in it; otherwise the workout is
      // asked for the exercise at this second.
      if (exercise == null || !exercise.contains((int)elapsedSeconds)) {
        exercise = workout.getExerciseAt(elapsedSeconds);
        Log.i("C25kBackgroundService", "New exercise for time=" + elapsedSeconds);
      }

      // No exercise at this second means the workout has ended; the index becomes the exercise
      // count, one past the last.
      if (exercise == null)
        exerciseIndex = workout.getExerciseCount();
      else
        exerciseIndex = exercise.getIndex();

      if (lastExerciseIndex != exerciseIndex) {
        Log.i("C25kBackgroundService", "New exercise=" + exerciseIndex + " (was " + lastExerciseIndex + ")");

        // On the first change lastExerciseIndex is -1, so no time is logged for a previous
        // exercise.
        if (lastExerciseIndex >= 0) {
          time = SystemClock.elapsedRealtime();
          // exercisePausedTime holds pausedTime as it was when this exercise began, and pausedTime
          // grows by each pause. So this is the time since exerciseOffset minus the pauses taken
          // during this exercise. For example, with 5 s paused, 65 s wall time gives 60 s.
          long timeOnLastExercise = (time - exerciseOffset) - (pausedTime - exercisePausedTime);
          WorkoutLog log = workout.getLog(workoutId);
          Exercise lastExercise = workout.getExercise(lastExerciseIndex);
          log.addExerciseTime(lastExercise.getType(), timeOnLastExercise, -10000.0);
        }

        // The new exercise starts now, and pauses are counted from the current pausedTime.
        exerciseOffset = SystemClock.elapsedRealtime();
        exercisePausedTime = pausedTime;
        lastExerciseIndex = exerciseIndex;

        if (cuePlayer != null) {
          int cue;
          if (exercise == null) {
            // complete
            cue = cueTable.getCue(14);
          } else {
            cue = cueTable.getCue(exercise.getType());
          }

          // The first and last exercises of a plan workout get an extra cue after the exercise
          // cue; free runs get only the exercise cue.
          if (lastExerciseIndex == 0 && !freeRun) {
            LinkedList<Integer> championCues = new LinkedList<Integer>();
            championCues.add(cueTable.getCue(8));
            cuePlayer.play(this, cue, championCues);
          } else if (lastExerciseIndex ==  workout.getExerciseCount()-1 && !freeRun) {
            LinkedList<Integer> championCues = new LinkedList<Integer>();
            championCues.add(cueTable.getCue(9)); 
            cuePlayer.play(this, cue, championCues);
          } else {
            //general
            cuePlayer.play(this, cue);
          }
        }

        if (vibrateOnExercise) {
          Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          v.vibrate(300);
        }

        // In case we missed a tick...
        if (lastElapsedSecond == elapsedSeconds) {
          if (exercise != null) {
            updateNotification(exercise.getLabel(), exercise.getDuration(), (int) (elapsedSeconds - exercise.getStartTime()));
          } else {
            updateNotificationFromResource(R.string.workout_complete);
          }
        }
        
        // lastExerciseIndex now equals the exercise count, so later calls see no change and do not
        // complete again.
        if (exercise == null)
          completeWorkout();
      }

      // Runs once per new second: notification, elapsed time, distance and pace are sent, then at
      // most one extra cue is chosen.
      if (lastElapsedSecond != elapsedSeconds) {
        if (exercise != null)
          updateNotification(exercise.getLabel(), exercise.getDuration(), (int)(elapsedSeconds - exercise.getStartTime()));
        else
          updateNotificationFromResource(R.string.workout_complete);

        lastElapsedSecond = elapsedSeconds;
        notifyActivity(6, (int)elapsedSeconds);
        notifyActivity(29, distance);
        notifyActivity(30, pace);

        // When skipping, cues already passed are marked as done.
        if (sendTicks && !halfwayDone && elapsedSeconds > workout.getDuration()/2) {
          halfwayDone = true;
        }

        if (sendTicks && !motivationDone && elapsedSeconds > (workout.getDuration() * 0.65f)) {
          motivationDone = true;
        }        

        // A cue skipped because another is speaking is tried again on the next second, since its
        // done flag stays false.
        if (cuePlayer == null || cuePlayer.isTalking()) {
          // Currently speaking the normal exercise cue. Don't interrupt!
        } else if ((halfwayCueEnabled && !halfwayDone && elapsedSeconds >= workout.getDuration() / 2)) {
          halfwayDone = true;
          int cue = cueTable.getCue(10);
          cuePlayer.play(this, cue);
          Log.v("C25kBackgroundService", "Halfway cue triggered");
        } else if (!motivationDone && workout.getIndex() > 5 && elapsedSeconds >= (workout.getDuration() * 0.65f)) {
          motivationDone = true;
          int cue = cueTable.getCue(random.nextBoolean() ? 12 : 13);
          cuePlayer.play(this, cue);
          Log.v("C25kBackgroundService", "Motivation triggered");
        }
      }
    }
  }

  private void setExerciseIndex(int index) {
    Log.i("C25kBackgroundService", "setExerciseIndex " + index);
    // Index may equal the exercise count, which jumps to the end and completes the workout.
    if (workout != null && index >= 0 && index <= workout.getExerciseCount() && exerciseIndex != index) {
      exerciseIndex = index;
      long time = SystemClock.elapsedRealtime();

      if (exerciseIndex < workout.getExerciseCount()) {
        exercise = workout.getExercise(exerciseIndex);
        // timeBase is set so the elapsed second equals the exercise start: start 90 s at now
        // 500000 ms gives timeBase 410000.
        timeBase = time - exercise.getStartTime()*1000L;
      } else {
        timeBase = time - workout.getDuration()*1000L;
      }

      // While paused, the pause so far goes into pausedTime and restarts now, so resume shifts
      // timeBase only by time after the skip.
      if (paused) {
        pausedTime += time - pauseStartTime;
        pauseStartTime = time;
      }

      updateExercise(true);
    }
  }

  private void updatePace(double instantSpeed) {
    Log.v("C25kBackgroundService", "PACE instantSpeed=" + instantSpeed);
    // Too slow a sample clears the average and pace, so the count to minPaceSamples starts over.
    if (instantSpeed < minSpeed) {
      Log.v("C25kBackgroundService", "PACE too slow (weight was " + paceWeight + ")");
      avgSpeed = 0;
      paceWeight = 0;
      pace = 0;
    } else {
      if (paceWeight < maxPaceWeight-1)
        paceWeight++;
      // Weighted running mean: weight 4, average 3.0, sample 2.0 gives (3.0 * 3 + 2.0) / 4 = 2.75
      // m/s. Pace is then 1 / avgSpeed, 0.4 s/m for 2.5 m/s.
      avgSpeed = (avgSpeed * (paceWeight-1) + instantSpeed) / paceWeight;
      if (avgSpeed <= 0 || paceWeight < minPaceSamples)
        pace = 0;
      else
        pace = 1./avgSpeed;
      Log.v("C25kBackgroundService", "PACE pace=" + pace + " avgSpeed=" + avgSpeed + " weight=" + paceWeight);
    }
  }

  private LocationTracker locationTracker = null;


  private String trackLabel() {
    // Needs a non-null track; with a playlist the label reads position over size before the title,
    // such as "3/12 " plus the title.
    return (playlist != null ? String.valueOf(trackIndex+1)+"/"+String.valueOf(playlist.size())+" " : "") + track.getTitle(); 
  }
  
  private AudioManager audioManager;
  private ComponentName remoteControlName;
  private MediaButtonReceiver mediaButtonReceiver;
  private PowerManager.WakeLock wakeLock;

  MediaPlayer mediaPlayer;
  AudioFocusHelper audioFocusHelper;

  private boolean remoteControlRegistered;



  @Override
  @SuppressLint("NewApi")
  public void onGpsLocation(Location location, boolean fused)
  {
    double instantSpeed = 0;

    // If we haven't yet started or we are finished, don't update anything.
    if (!workoutFinished && workout != null) {
      long positionTime = SystemClock.elapsedRealtime();
      // Distance grows only while the workout runs; fixes before start or during a pause still
      // update speed and pace.
      if (workoutStarted && !paused) {
        WorkoutRoute route = workout.getRoute(workoutId);
        distance = route.addLocation(this, location, exercise != null && !paused ? exercise.getType() : -1, 35, 0);
      }

      // Get speed from the location object, or if we can't, from the distance to the last location
      if (location.hasSpeed()) {
        instantSpeed = location.getSpeed();
      } else if (lastLocation != null) {
      	long microDelta;
      	// Both branches give microseconds: ms times 1000 below API 17, nanos divided by 1000
      	// above. 10 m over 2000000 µs gives 1000000 * 10 / 2000000 = 5 m/s.
      	if (Build.VERSION.SDK_INT < 17)
      		microDelta = (positionTime-lastLocationTime)*1000;
      	else
      		microDelta = (location.getElapsedRealtimeNanos()-lastLocation.getElapsedRealtimeNanos())/1000;
        // Intervals of 500 µs or less are skipped, so instantSpeed stays 0 and updatePace resets.
        if (microDelta > 500) // 0.5 milliseconds
          instantSpeed = (1000000.*lastLocation.distanceTo(location))/microDelta;
      }

      updatePace(instantSpeed);

      lastLocation = location;
      lastLocationTime = positionTime;

      // updateExercise sends distance and pace only while not paused, so during a pause they are
      // sent from here.
      if (paused) {
        notifyActivity(29, distance);
        notifyActivity(30, pace);
      }

      // Notify the activity how accurate the speed indicator is.
      boolean hasAccurateSpeed = (location.getAccuracy()<=35.0F && (!fused || location.hasSpeed()));
      notifyActivity(hasAccurateSpeed ? 28 : 27);
    }

    // The readable summary is built and sent for every fix, also before a workout is chosen.
    String geoState =
        "Accuracy=" + (location.hasAccuracy() ? String.valueOf(location.getAccuracy()) : "N/A") +
        " Speed=" + (location.hasSpeed() ? String.valueOf(location.getSpeed()) : "N/A") +
        " Bearing=" + (location.hasBearing() ? String.valueOf(location.getBearing()) : "N/A") +
        "\nLat=" + Double.toString(location.getLatitude()) + " Lon=" + Double.toString(location.getLongitude()) +
        "\nUTC=" + android.text.format.DateFormat.format("E, MMMM dd, yyyy h:mm:ssaa", new Date(location.getTime())) +
        "\nInstant Speed=" + instantSpeed;

    Log.d("C25kBackgroundService", "onGpsLocation " + (fused ? "Fused" : "Legacy") + " " + geoState);
    notifyActivity(31, geoState);
  }

  @Override
  public void onGpsStatus(int provider, boolean fused)
  {
    Log.d("C25kBackgroundService", "onGpsStatus " + provider + " " + (fused ? "Fused" : "Legacy"));
    // Out of service and unavailable both show GPS off and clear the location text; other values
    // send nothing.
    switch (provider) {
    case LocationProvider.OUT_OF_SERVICE:
    case LocationProvider.TEMPORARILY_UNAVAILABLE:
      notifyActivity(21);
      notifyActivity(31,"");
      break;
    case LocationProvider.AVAILABLE:
      notifyActivity(26);
      break;
    }
  }


  private static void initMediaButtonMethods()
  {
    try {
      // Each method is looked up only once; a missing method leaves its field null and is ignored
      // by the empty catch.
      if (registerMediaButtonMethod == null) {
        registerMediaButtonMethod = AudioManager.class.getMethod("registerMediaButtonEventReceiver", new Class[] { ComponentName.class });
      }

      if (unregisterMediaButtonMethod == null) {
        unregisterMediaButtonMethod = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", new Class[] { ComponentName.class });
      }

    } catch (NoSuchMethodException e) {
    }
  }

  private void registerRemoteControl()
  {
      if (!remoteControlRegistered) {
        try {
          // The flag is set before the calls, so unregister undoes the receiver even if the media
          // button call throws.
          remoteControlRegistered = true;
          // The noisy-audio broadcast arrives when audio output is about to switch, such as
          // headphones being unplugged.
          registerReceiver(mediaButtonReceiver, noisyFilter);

          // Without the method only the receiver is registered, and the success log is skipped.
          if (registerMediaButtonMethod == null)
            return;
          registerMediaButtonMethod.invoke(audioManager, remoteControlName);

        } catch (InvocationTargetException ite) {
          // Unpack original exception when possible
          Throwable cause = ite.getCause();
          // Unwraps the exception thrown inside the reflected call so the caller sees it
          // unchanged.
          if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
          } else if (cause instanceof Error) {
            throw (Error) cause;
          } else {
            // Unexpected checked exception; wrap and re-throw
            throw new RuntimeException(ite);
          }
        } catch (IllegalAccessException ie) {
          Log.e("C25kBackgroundService", "unexpected", ie);
        }

        Log.v("C25kBackgroundService", "registerRemoteControl succeeded");
      }
  }

  private void unregisterRemoteControl()
  {
    if (remoteControlRegistered) {
      try {
        // Cleared first, so a second call does nothing even if this one throws.
        remoteControlRegistered = false;
        unregisterReceiver(mediaButtonReceiver);

        if (unregisterMediaButtonMethod == null)
          return;
        unregisterMediaButtonMethod.invoke(audioManager, remoteControlName);

      } catch (InvocationTargetException ite) {
        // Unpack original exception when possible
        Throwable cause = ite.getCause();
        if (cause instanceof RuntimeException) {
          throw (RuntimeException) cause;
        } else if (cause instanceof Error) {
          throw (Error) cause;
        } else {
          // Unexpected checked exception; wrap and re-throw
          throw new RuntimeException(ite);
        }
      } catch (IllegalAccessException ie) {
        Log.e("C25kBackgroundService", "unexpected", ie);
      }

      Log.v("C25kBackgroundService", "unregisterRemoteControl succeeded");
    }
  }

  /**
   * Used only by registerRemoteControl to receive the noisy-audio broadcast.
   */
  private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
  
  @Override
  public void onBeginTalking()
  {
    Log.v("C25kBackgroundService", "onBeginTalking");

    // Music is lowered while a cue speaks, and focus argument 1 is taken for the cue; onEndTalking
    // undoes both.
    if (talkAudio != null)
      talkAudio.duck();

    // Request audio focus for playback
    if (audioFocusHelper != null) {
      if (audioFocusHelper.requestFocus(1))
        Log.v("C25kBackgroundService", "requestFocus(true) suceeded");
      else
        Log.e("C25kBackgroundService", "requestFocus(true) failed");
    }

  }

  @Override
  public void onEndTalking()
  {
    Log.v("C25kBackgroundService", "onEndTalking");

    if (talkAudio != null)
      talkAudio.restore();

    if (audioFocusHelper != null)
      audioFocusHelper.abandonFocus(1);
  }

  public void onAudioFocusChanged(int focusChange)
  {
    switch (focusChange) {
    // On a gain the player starts a track if none is prepared, resumes if paused, or restores a
    // lowered volume.
    case AudioManager.AUDIOFOCUS_GAIN:
    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
      if (!trackBusy) {
        if (!trackPrepared) {
          playTrack();
        } else if (playbackPaused) {
          if (audioFocusHelper != null)
            audioFocusHelper.requestFocus(2);
          playbackPaused = false;
          mediaPlayer.start();
          notifyActivity(12);
        } else if (talkAudio != null) {
          talkAudio.restore();
        }
      }
      break;
    // Both losses pause a prepared track and give up music focus; playing again needs a gain or a
    // play command.
    case AudioManager.AUDIOFOCUS_LOSS:
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      if (trackPrepared && !trackBusy) {
        if (audioFocusHelper != null)
          audioFocusHelper.abandonFocus(2);
        playbackPaused = true;
        mediaPlayer.pause();
        notifyActivity(13);        
      } 
      break;
    // Only lowers the volume; the track keeps playing.
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
      if (talkAudio != null)
        talkAudio.duck();
      break;
    }
  }
  
  public static boolean isServiceCreated() {
    return serviceCreated;
  }

  /**
   * Lets other code clear the flag without waiting for onDestroy.
   */
  public static void clearServiceCreated() {
    serviceCreated = false;
  }

  public static boolean isWorkoutActive() {
    return workoutActive;
  }
  
}
