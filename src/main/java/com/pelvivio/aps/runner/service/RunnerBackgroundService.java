/*
 * Runs an interval workout in a started Android service, together with music playback and GPS pace
 * tracking, and reports every change to one client through a Messenger passed in a start intent.
 * Clients send commands as intent extras, which onStartCommand applies in a fixed order. A 100 ms
 * handler poll calls updateProgress. That method turns the workout clock into elapsed seconds,
 * picks the step, records segments, plays voice cues and completes the workout when no step
 * remains. GpsManager callbacks add fixes to the session route and a running speed average, and
 * MediaPlayer callbacks chain the songs of the loaded playlist. Pause and resume shift the stored
 * start times by the paused span, so elapsed workout time leaves pauses out.
 */
package com.pelvivio.aps.runner.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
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
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.ActivityLifecycleManager;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.location.GpsManager;
import com.pelvivio.aps.runner.model.location.LocationSmoother;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData;
import com.pelvivio.aps.runner.receiver.RemoteControlReceiver;
import com.pelvivio.aps.runner.ui.view.runworkout.RunWorkoutActivity;
import com.pelvivio.aps.runner.utils.DistanceUnit;
import com.flurry.android.FlurryAgent;

import app.data.RouteData;
import app.data.SampleRange;
import app.data.Workout;
import app.data.WorkoutSession;
import app.data.WorkoutUserData;
import app.media.AlbumArtLoader;
import app.media.AudioFocusHelper;
import app.media.PlaylistManager;
import app.media.PlaylistSongs;
import app.media.Song;
import app.media.VoicePlayer;
import app.media.VolumeFader;
import app.runner.db.LocalDataCleaner;
import notification.WorkoutNotification;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

/**
 * Acts as its own listener for the music MediaPlayer, the voice cue player and GpsManager, so all
 * their callbacks arrive here and read or change the same player and workout fields that
 * onStartCommand uses.
 */
public class RunnerBackgroundService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, VoicePlayer.PlaybackListener, GpsManager.GpsCallback {

    /**
     * Each MESSAGE_TYPE value is sent in Message.arg1 to clientMessenger. An int payload rides in
     * arg2, and a double or String payload rides in the message Bundle under
     * BUNDLE_KEY_DOUBLE_PARAMETER or BUNDLE_KEY_STRING_PARAMETER. These three are sent on destroy
     * and in answer to a resync request.
     */
    public static final int MESSAGE_TYPE_STOP_SERVICE = 65547;
    public static final int MESSAGE_TYPE_WORKOUT_SELECTION_SYNC = 65545;
    public static final int MESSAGE_TYPE_FREE_RUN_SELECTION_SYNC = 65546;

    /**
     * Workout lifecycle messages. WORKOUT_PROGRESS carries whole elapsed seconds in arg2, and
     * RECENT_PACE carries 1 or 0 from sendRecentStatus.
     */
    public static final int MESSAGE_TYPE_WORKOUT_STARTED = 65538;
    public static final int MESSAGE_TYPE_WORKOUT_SUSPENDED = 65539;
    public static final int MESSAGE_TYPE_WORKOUT_RESUMED = 65540;
    public static final int MESSAGE_TYPE_WORKOUT_COMPLETED = 65541;
    public static final int MESSAGE_TYPE_WORKOUT_ABORTED = 65542;
    public static final int MESSAGE_TYPE_WORKOUT_PROGRESS = 65543;
    public static final int MESSAGE_TYPE_RECENT_PACE = 65548;

    /**
     * Sent instead of playing the matching voice cue while the run screen is resumed, so the
     * screen handles the cue itself.
     */
    private static final int MESSAGE_TYPE_HALFWAY_CUE = 65549;
    private static final int MESSAGE_TYPE_SPLIT_CUE = 65550;

    /**
     * GPS state messages, sent from onStatus, onLocation, completeWorkout and the resync block.
     * LOCATION_DETAILS carries a readable text dump of each fix.
     */
    private static final int MESSAGE_TYPE_GPS_INACTIVE = 196609;
    private static final int MESSAGE_TYPE_GPS_UNAVAILABLE = 196611;
    private static final int MESSAGE_TYPE_GPS_LOCATING = 196612;
    private static final int MESSAGE_TYPE_GPS_LOCATED = 196613;
    private static final int MESSAGE_TYPE_GPS_LOST = 196614;
    private static final int MESSAGE_TYPE_GPS_FIXED = 196615;
    /** Carries the distance run so far, in metres. */
    public static final int MESSAGE_TYPE_GPS_CURRENT_PACE = 196616;
    /** Carries the average pace, in seconds per metre; 0 while unknown. */
    public static final int MESSAGE_TYPE_GPS_AVERAGE_PACE = 196617;
    private static final int MESSAGE_TYPE_GPS_LOCATION_DETAILS = 196618;
    private static final int MESSAGE_TYPE_GPS_STOPPED = 196610;

    /**
     * Music player messages. TRACKCHANGED carries the title from buildSongTitle and TRACKART the
     * album art URI, and stopTrack sends both as null. INFO and ERROR carry the MediaPlayer what
     * code.
     */
    public static final int MESSAGE_TYPE_PLAYER_STARTED = 131074;
    public static final int MESSAGE_TYPE_PLAYER_PLAYING = 131075;
    public static final int MESSAGE_TYPE_PLAYER_PAUSED = 131076;
    public static final int MESSAGE_TYPE_PLAYER_STOPPED = 131078;
    public static final int MESSAGE_TYPE_PLAYER_TRACKCHANGED = 131079;
    public static final int MESSAGE_TYPE_PLAYER_TRACKART = 131080;
    private static final int MESSAGE_TYPE_PLAYER_INFO = 131081;
    private static final int MESSAGE_TYPE_PLAYER_ERROR = 131082;

    public static final String BUNDLE_KEY_STRING_PARAMETER = "BUNDLE_KEY_STRING_PARAMETER";
    public static final String BUNDLE_KEY_DOUBLE_PARAMETER = "BUNDLE_KEY_DOUBLE_PARAMETER";

    /**
     * Intent extras read by onStartCommand. Each one is tested separately with hasExtra, so one
     * intent may carry several of them, and they are applied in the fixed order of that method.
     */
    private static final String EXTRA_MESSENGER = "EXTRA_MESSENGER";

    private static final String EXTRA_WORKOUT_INDEX = "EXTRA_WORKOUT_INDEX";
    private static final String EXTRA_WORKOUT_COMMAND = "EXTRA_WORKOUT_COMMAND";

    private static final String EXTRA_SHOW_NOTIFICATIONS = "EXTRA_SHOW_NOTIFICATIONS";

    private static final String EXTRA_GPS_COMMAND = "EXTRA_GPS_COMMAND";

    private static final String EXTRA_ACTIVITY_RESYNC = "EXTRA_ACTIVITY_RESYNC";

    private static final String EXTRA_PLAYER_COMMAND = "EXTRA_PLAYER_COMMAND";
    private static final String EXTRA_PLAYER_LONG_PARAM = "EXTRA_PLAYER_LONG_PARAM";

    private static final String EXTRA_TRAINER_CHANGED = "EXTRA_TRAINER_CHANGED";

    private static final String EXTRA_VIBRATION_COMMAND = "EXTRA_VIBRATION_COMMAND";
    private static final String EXTRA_HALFWAY_CUE_COMMAND = "EXTRA_HALFWAY_CUE_COMMAND";

    private static final String AUDIO_FOCUS_CHANGED = "AUDIO_FOCUS_CHANGED";

    private static final String EXTRA_FREE_RUN_COMMAND = "EXTRA_FREE_RUN_COMMAND";

    /**
     * Default when a command extra holds no int. It matches no case, so the command is ignored.
     */
    private static final int COMMAND_NULL = 0;

    /**
     * Values of EXTRA_WORKOUT_COMMAND.
     */
    private static final int COMMAND_START_WORKOUT = 1;
    public static final int COMMAND_PAUSE_WORKOUT = 2;
    public static final int COMMAND_RESUME_WORKOUT = 3;
    public static final int COMMAND_PREV_INTERVAL = 4;
    public static final int COMMAND_NEXT_INTERVAL = 5;
    private static final int COMMAND_ABORT_WORKOUT = 6;

    private static final int COMMAND_COMPLETE_WORKOUT = 8;
    private static final int COMMAND_SEND_RECENT_STATUS = 7;

    /**
     * Values of EXTRA_PLAYER_COMMAND. They share numbers with the workout commands but stay apart
     * because each set is read from its own extra.
     */
    private static final int COMMAND_START_PLAYER = 1;
    private static final int COMMAND_PAUSE_PLAYER = 2;
    private static final int COMMAND_PREV_TRACK = 3;
    private static final int COMMAND_NEXT_TRACK = 4;
    private static final int COMMAND_PLAY_PLAYLIST = 5;
    private static final int COMMAND_ENABLE_SHUFFLE = 6;
    private static final int COMMAND_DISABLE_SHUFFLE = 7;
    private static final int COMMAND_ENABLE_REPEAT = 8;
    private static final int COMMAND_DISABLE_REPEAT = 9;
    private static final int COMMAND_TOGGLE_PLAYER = 10;
    private static final int COMMAND_PLAYLIST_SELECTION_SYNC = 101;
    private static final int COMMAND_ENABLE_PLAYER = 102;
    private static final int COMMAND_DISABLE_PLAYER = 103;
    private static final int COMMAND_SELECT_PLAYLIST = 104;

    /**
     * The only EXTRA_GPS_COMMAND value acted on; any other value is ignored.
     */
    private static final int GPS_COMMAND_REQUEST_UPDATES = 5;

    /**
     * Accuracy limit in metres. A fix at or below it that also reports a speed counts as
     * GPS_FIXED, and the same limit is passed to the route, distance and pace calculations.
     */
    private static final int GPS_GOOD_ACCURACY_METERS = 35;

    private static final int VIBRATION_COMMAND_ENABLE = 1;
    private static final int VIBRATION_COMMAND_DISABLE = 2;

    private static final int HALFWAY_CUE_COMMAND_ENABLE = 1;
    private static final int HALFWAY_CUE_COMMAND_DISABLE = 2;

    private static final String TAG = "C25kBackgroundService";

    /**
     * Static state readable without an instance. serviceRunning is set in onCreate and cleared in
     * onDestroy or clearServiceRunning. workoutRunning is set by startWorkout and cleared by
     * completion, abort or destroy.
     */
    private static boolean serviceRunning = false;
    private static boolean workoutRunning = false;
    /**
     * Incremented in onCreate, decremented in onDestroy and read by hasActiveInstances.
     */
    private static int activeInstances = 0;
    /**
     * Looked up once by reflection in the static initializer. Either one stays null when
     * AudioManager lacks it, and register and unregister then skip the media button step.
     */
    private static Method registerMediaButtonMethod;
    private static Method unregisterMediaButtonMethod;

    /**
     * Set from EXTRA_MESSENGER by any start intent that carries it, replacing the previous client.
     * While it is null, every sendMessage call drops its message.
     */
    private Messenger clientMessenger = null;
    private NoisyReceiver noisyReceiver;
    private ComponentName mediaButtonReceiver;
    private PowerManager.WakeLock wakeLock;
    private MediaPlayer mediaPlayer;
    private AudioFocusHelper audioFocusHelper;
    /**
     * Fades the music volume down while a voice cue or a ducking focus loss is active, and back up
     * afterwards.
     */
    private VolumeFader volumeDucker;
    private Song currentSong;
    /**
     * Position of currentSong in the playlist's current order, which changes when shuffle is
     * toggled.
     */
    private int songIndex;
    private PlaylistSongs playlist;
    /**
     * -2 stands for no playlist, the same value that loadPlaylist treats as clearing the playlist.
     */
    private long lastPlaylistId;
    private boolean shuffleEnabled;
    private boolean repeatEnabled;
    private boolean playerEnabled;
    /**
     * Music state. playerBusy is true from the moment playTrack starts preparing a track until
     * onPrepared or a prepare failure, and most player commands are ignored while it is set.
     * songPrepared means a track is loaded and can be started or paused.
     */
    private boolean songPrepared;
    private boolean playerBusy;
    private boolean playerPaused;
    /**
     * Last text shown in the notification, reused when notifications are switched on later.
     */
    private String readyText;
    private boolean showNotifications;
    private Workout workout;
    private SampleRange currentExercise;
    private VoicePlayer voiceCues;
    private boolean freeRunMode;
    /**
     * Index of the workout session being recorded, taken from getNextOpenSessionIndex in
     * startWorkout.
     */
    private int workoutIndex;
    private boolean workoutStarted;
    private boolean workoutCompleted;
    private boolean workoutPaused;
    /**
     * All timestamps in these fields are SystemClock.elapsedRealtime milliseconds, so they keep
     * counting while the device sleeps and ignore wall clock changes.
     */
    private long pauseStartTime;
    private long pausedTotal = 0L;
    /**
     * -1 before the first step, a step level during the workout, and getStepCount once no step
     * covers the elapsed time.
     */
    private int exerciseIndex;
    /**
     * Virtual zero of the workout clock: elapsed seconds are (now - exerciseStartTime) / 1000.
     * Each pause shifts it forward and interval jumps move it. A value of 0 means the clock has
     * not started, and updateProgress then starts it.
     */
    private long exerciseStartTime;
    /**
     * Start of the current step's segment. pausedTotal holds the pause time inside that segment
     * and is subtracted when the segment is recorded.
     */
    private long exerciseSegmentStart;
    /**
     * segmentStartTime is shifted by pauses, so now minus it gives exercising time.
     * lastSegmentTime is not, so now minus it gives elapsed time including pauses. For example, a
     * 30 minute workout with one 5 minute pause ends with 1800000 and 2100000 ms.
     */
    private long segmentStartTime;
    private long lastSegmentTime;
    /**
     * -1 so the first progress tick always differs and sends an update.
     */
    private long lastElapsedSecond;
    private int lastExerciseIndex;
    private Trainer trainer;
    private boolean vibrateEnabled;
    private boolean halfwayCueEnabled;
    /**
     * Each cue plays at most once per workout, and startWorkout clears both flags.
     */
    private boolean halfwayCuePlayed;
    private boolean threeQuarterCuePlayed;

    /**
     * Caps paceSampleCount at GPS_HISTORY_SIZE - 1, that is 29. After that, updatePace's mean acts
     * as a weighted average in which the newest sample weighs 1/29.
     */
    private static final int GPS_HISTORY_SIZE = 30;

    /**
     * averagePace stays 0 until this many consecutive samples above the walking floor have
     * arrived.
     */
    private static final int GPS_SAMPLE_THRESHOLD = 5;

    /**
     * Speed floor in metres per second, the unit of Location speeds. Any sample below it resets
     * the average.
     */
    private static final double GPS_MIN_SPEED_WALK = 0.44704;

    private GpsManager gpsManager;
    private LocationSmoother routeRecorder;
    /**
     * Elapsed realtime of the previous fix, used to time speed estimates on platforms before
     * JELLY_BEAN_MR1. It is reset to 0 on start and resume.
     */
    private long lastLocationTime;
    private Location lastLocation = null;
    private AudioManager audioManager;
    private boolean receiverRegistered = false;
    /**
     * A receiver with this filter gets ACTION_AUDIO_BECOMING_NOISY, which is sent when audio
     * output is about to move to the speaker.
     */
    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Value returned by the route's addLocation for the last fix. It is -1 until a fix arrives and
     * is sent as GPS_CURRENT_PACE.
     */
    private double lastPaceValue;
    private double averagePace;
    /**
     * Running mean of speed in metres per second, and the number of samples in it; see updatePace.
     */
    private double weightedSpeed;
    private int paceSampleCount;

    /**
     * Created on the thread that constructs the service, so pollRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable pollRunnable = new Runnable() {
        public void run() {
            // Once no workout is selected, the poll ends instead of rescheduling itself.
            if (workout == null) {
                return;
            }
            updateProgress(false);
            // Ticks every 100 ms. updateProgress sends updates only when the whole second or the
            // step changes, so most ticks send nothing.
            handler.postDelayed(this, 100L);
        }
    };

    private final Random random = new Random();

    /**
     * True only while the run screen is in the RESUMED state. Cues are then sent to it as
     * messages, or stopped, instead of played here.
     */
    private boolean isRunWorkoutVisible(){
        return ActivityLifecycleManager.Status.RESUMED.equals(
                ActivityLifecycleManager.getInstance().getStatus(RunWorkoutActivity.class.getName()));
    }

    /**
     * Needs a non-null currentSong. With a playlist, the title gets the one-based position as a
     * prefix, so index 2 in a 10-song list gives "3/10 " followed by the song title.
     */
    private String buildSongTitle() {
        String songTitle = "";
        if (playlist != null) {
            songTitle = songTitle + (songIndex + 1) + "/" + playlist.getCount() + " ";
        }
        songTitle = songTitle + currentSong.getTitle();
        return songTitle;
    }

    /**
     * Runs once when the class loads, before any instance exists.
     */
    static
    {
        RunnerBackgroundService.initMediaButtonMethods();
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    public static boolean hasActiveInstances() {
        return activeInstances > 0;
    }

    public static boolean isWorkoutRunning() {
        return workoutRunning;
    }

    /**
     * A NoSuchMethodException leaves the failing method null, along with any not yet reached. A
     * method found before the failure stays set.
     */
    private static void initMediaButtonMethods() {
        try {
            if (registerMediaButtonMethod == null) {
                registerMediaButtonMethod = AudioManager.class.getMethod("registerMediaButtonEventReceiver", ComponentName.class);
            }
            if (unregisterMediaButtonMethod == null) {
                unregisterMediaButtonMethod = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", ComponentName.class);
            }
        } catch (NoSuchMethodException e) {
            return;
        }
    }

    /**
     * Sets every field to its idle state, starts GPS tracking and counts the instance. No workout
     * or playlist is loaded until a start intent selects one.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "[+++++] onCreate");
        // The partial wake lock keeps the CPU running with the screen off for timing and GPS. It
        // is acquired in startWorkout and resumeWorkout and released on pause, completion, abort
        // and destroy.
        PowerManager localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = localPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":C25kWakeLock");
        mediaPlayer = new MediaPlayer();
        // The music stream, so the volume keys and audio focus apply to it.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        // The fader drives the volume of this one MediaPlayer, so it has to be created after the
        // player.
        volumeDucker = new VolumeFader(mediaPlayer);
        audioFocusHelper = null;
        // audioFocusHelper stays null when the platform is too old or the class cannot load, and
        // every later use checks for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                audioFocusHelper = new AudioFocusHelper(this);
            } catch (NoClassDefFoundError e) {
                Log.e(TAG, "Audio Focus not supported by this device: ", e);
            }
        }
        // On Android O and later, the service posts a foreground notification as soon as it is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundNotification();
        readyText = getString(R.string.workout_get_ready);
        showNotifications = false;
        freeRunMode = false;
        workout = null;
        currentExercise = null;
        workoutStarted = false;
        workoutCompleted = false;
        workoutPaused = false;
        pauseStartTime = 0L;
        songPrepared = false;
        playerBusy = false;
        // Paused by default, so a toggle with no track loaded starts playback.
        playerPaused = true;
        vibrateEnabled = false;
        halfwayCueEnabled = false;
        receiverRegistered = false;
        // -1 sentinels make the first updateProgress tick treat both the step and the second as
        // new.
        lastExerciseIndex = -1;
        lastElapsedSecond = -1L;
        exerciseIndex = -1;
        exerciseStartTime = 0L;
        segmentStartTime = 0L;
        lastSegmentTime = 0L;
        lastPaceValue = -1.0D;
        averagePace = 0.0D;
        exerciseSegmentStart = 0L;
        playlist = null;
        lastPlaylistId = -2L;
        currentSong = null;
        songIndex = 0;
        shuffleEnabled = false;
        repeatEnabled = false;
        // GPS tracking starts with the service, not with the workout, so fixes and pace are
        // available before startWorkout.
        gpsManager = new GpsManager(this, this);
        gpsManager.startTracking();
        trainer = ((RunnerAndroidApplication) getApplication()).getTrainer();
        // The voice player belongs to the application. Registering this service as its listener
        // lets onPlayerInit and onPlaybackStopped duck the music around each cue, and onDestroy
        // removes the listener again.
        voiceCues = ((RunnerAndroidApplication) getApplication()).getVolumeController();
        if (voiceCues != null)
            voiceCues.setListener(this);
        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        noisyReceiver = new NoisyReceiver();
        mediaButtonReceiver = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        FlurryAgent.onStartSession(this);
        lastLocationTime = 0L;
        activeInstances += 1;
        workoutIndex = 0;
        serviceRunning = true;
    }

    /**
     * Tears down in order: flags, wake lock, receivers, the poll, foreground state, audio focus,
     * GPS, player and playlist. Then it tells the client the service stopped.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "[-----] onDestroy");
        activeInstances -= 1;
        workoutRunning = false;
        serviceRunning = false;
        if (wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        unregisterNoisyReceiver();
        cancelPoll();
        stopForeground(true);
        if (voiceCues != null)
            voiceCues.setListener(null);
        if (volumeDucker != null) {
            volumeDucker.cancel();
            volumeDucker = null;
        }
        if (audioFocusHelper != null) {
            // Releases both focus requests: the one made for voice cues and the one made for
            // music.
            audioFocusHelper.releaseFocus(1);
            audioFocusHelper.releaseFocus(2);
            audioFocusHelper = null;
        }
        gpsManager.pauseTracking();
        gpsManager.reset();
        gpsManager.release();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playlist != null) {
            playlist.close();
            playlist = null;
        }
        // Sent after teardown, while clientMessenger is still set, so the client learns the
        // service is gone.
        sendMessage(MESSAGE_TYPE_STOP_SERVICE);
        FlurryAgent.onEndSession(this);
    }

    /**
     * Handles every client command. Each request is a start intent whose extras are read in a
     * fixed order; the service is never bound.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundNotification();
        // An intent without extras carries no command and is ignored.
        if (intent.getExtras() == null)
            return Service.START_NOT_STICKY;
        for (String key : intent.getExtras().keySet()) {
            try {
                String item = "Extra " + key + " " + intent.getExtras().get(key).toString();
            } catch (Exception e) {
                String item = "Extra " + key + " [exception]";
            }
        }
        try {
            // freeRunMode and the trainer are read before the workout index and the commands
            // below, so a single intent can switch mode and start a workout in it.
            if (intent.hasExtra(EXTRA_FREE_RUN_COMMAND))
                freeRunMode = intent.getBooleanExtra(EXTRA_FREE_RUN_COMMAND, false);
            if (intent.hasExtra(EXTRA_TRAINER_CHANGED))
                trainer = ((RunnerAndroidApplication) getApplication()).getTrainer();
            // Taking the messenger before the resync block lets a newly attached client receive
            // the replayed state.
            if (intent.hasExtra(EXTRA_MESSENGER))
                clientMessenger = (Messenger) intent.getExtras().get(EXTRA_MESSENGER);
            // Replays the current state to a client that has just attached: selection, workout
            // stage and last progress second, player state and track, and GPS pace.
            if (intent.hasExtra(EXTRA_ACTIVITY_RESYNC)) {
                if (freeRunMode)
                    sendMessage(MESSAGE_TYPE_FREE_RUN_SELECTION_SYNC);
                if (workout != null)
                    sendMessage(MESSAGE_TYPE_WORKOUT_SELECTION_SYNC, workout.getWeekNumber());
                // Completion wins over started. A paused workout also gets SUSPENDED after
                // STARTED, so the client ends up in the paused state.
                if (workoutCompleted) {
                    sendMessage(MESSAGE_TYPE_WORKOUT_COMPLETED);
                } else if (workoutStarted) {
                    sendMessage(MESSAGE_TYPE_WORKOUT_STARTED);
                    sendMessage(MESSAGE_TYPE_WORKOUT_PROGRESS, (int) lastElapsedSecond);
                    if (workoutPaused)
                        sendMessage(MESSAGE_TYPE_WORKOUT_SUSPENDED);
                }
                // A track still preparing reports STARTED, and a prepared one reports PLAYING or
                // PAUSED. With nothing loaded, no player state is sent.
                if (playerBusy)
                    sendMessage(MESSAGE_TYPE_PLAYER_STARTED);
                else if (songPrepared) {
                    if (playerPaused)
                        sendMessage(MESSAGE_TYPE_PLAYER_PAUSED);
                    else
                        sendMessage(MESSAGE_TYPE_PLAYER_PLAYING);
                }
                if (currentSong != null) {
                    sendMessage(MESSAGE_TYPE_PLAYER_TRACKCHANGED, buildSongTitle());
                    sendMessage(MESSAGE_TYPE_PLAYER_TRACKART, AlbumArtLoader.albumArtUri(currentSong.getAlbumId()));
                }
                // While locating, the GPS manager resends its own status. Otherwise the client is
                // told GPS is unavailable if it is switched off, and the average pace is cleared.
                if (gpsManager.isLocating()) {
                    gpsManager.resendStatus();
                    sendMessage(MESSAGE_TYPE_GPS_AVERAGE_PACE, averagePace);
                } else {
                    if (!GpsManager.isGpsEnabled())
                        sendMessage(MESSAGE_TYPE_GPS_UNAVAILABLE);
                    resetPace();
                }
                sendMessage(MESSAGE_TYPE_GPS_CURRENT_PACE, lastPaceValue);
            }
            // Focus changes can arrive as an intent extra and are handled exactly like
            // onAudioFocusChange.
            if (intent.hasExtra(AUDIO_FOCUS_CHANGED))
                onAudioFocusChange(intent.getIntExtra(AUDIO_FOCUS_CHANGED, 0));
            // The index picks a week of the default plan. In free run mode the index is ignored
            // and week 0 of the free run plan is used. A null result is only logged, and later
            // workout commands then find workout null.
            if (intent.hasExtra(EXTRA_WORKOUT_INDEX))
            {
                if (freeRunMode == false)
                    workout = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan().getWeek(intent.getIntExtra(EXTRA_WORKOUT_INDEX, 0));
                else
                    workout = ((RunnerAndroidApplication) getApplication()).getFreeRunPlan().getWeek(0);
                if (workout == null)
                {
                    FlurryAgent.logEvent("SERVICE_WORKOUT_IS_NULL");
                }
            }
            // Setting the flag shows or hides the notification immediately, using the last
            // notification text.
            if (intent.hasExtra(EXTRA_SHOW_NOTIFICATIONS))
            {
                showNotifications = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATIONS, false);
                updateNotificationText(readyText);
            }
            // Workout commands run after the workout and messenger have been set from the same
            // intent.
            if (intent.hasExtra(EXTRA_WORKOUT_COMMAND)) {
                switch (intent.getIntExtra(EXTRA_WORKOUT_COMMAND, COMMAND_NULL)) {
                    case COMMAND_START_WORKOUT:
                        startWorkout();
                        break;
                    case COMMAND_PAUSE_WORKOUT:
                        pauseWorkout();
                        break;
                    case COMMAND_RESUME_WORKOUT:
                        resumeWorkout();
                        break;
                    case COMMAND_PREV_INTERVAL:
                        // Interval jumps move one step. setExerciseIndex ignores moves outside
                        // 0..getStepCount.
                        setExerciseIndex(exerciseIndex - 1);
                        break;
                    case COMMAND_NEXT_INTERVAL:
                        setExerciseIndex(exerciseIndex + 1);
                        break;
                    case COMMAND_ABORT_WORKOUT:
                        abortWorkout();
                        break;
                    case COMMAND_SEND_RECENT_STATUS:
                        sendRecentStatus();
                        break;
                    case COMMAND_COMPLETE_WORKOUT:
                        completeWorkout();
                        break;
                }
            }

            // Commands that drive the MediaPlayer return early while playerBusy is set, because
            // the player is then between reset and prepared.
            if (intent.hasExtra(EXTRA_PLAYER_COMMAND)) {
                int playerCommand = intent.getIntExtra(EXTRA_PLAYER_COMMAND, COMMAND_NULL);
                switch (playerCommand) {
                    case COMMAND_ENABLE_SHUFFLE:
                    case COMMAND_DISABLE_SHUFFLE:
                        // Shuffle reorders the loaded playlist, so songIndex is looked up again
                        // for the current song to keep the shown position correct.
                        shuffleEnabled = playerCommand == COMMAND_ENABLE_SHUFFLE;
                        if (playlist != null) {
                            playlist.setShuffle(shuffleEnabled);
                            if (currentSong != null) {
                                songIndex = playlist.indexOfSong(currentSong.getId());
                                sendMessage(MESSAGE_TYPE_PLAYER_TRACKCHANGED, buildSongTitle());
                            }
                        }
                        break;
                    // Reads the current song's position again and resends the title with it.
                    case COMMAND_PLAYLIST_SELECTION_SYNC:
                        if (playlist != null &&
                                currentSong != null) {
                            songIndex = playlist.indexOfSong(currentSong.getId());
                            sendMessage(MESSAGE_TYPE_PLAYER_TRACKCHANGED, buildSongTitle());
                        }
                        break;
                    case COMMAND_ENABLE_PLAYER:
                    case COMMAND_DISABLE_PLAYER:
                        // Disabling stops the track first, which does nothing while a track is
                        // preparing. It then stops listening for noisy-audio and media button
                        // events.
                        playerEnabled = playerCommand == COMMAND_ENABLE_PLAYER;
                        if (playerEnabled) {
                            registerNoisyReceiver();
                        } else {
                            stopTrack();
                            unregisterNoisyReceiver();
                        }
                        break;
                    case COMMAND_PAUSE_PLAYER:
                        // Pausing needs a prepared track and no prepare in progress. It gives up
                        // the music focus request.
                        if ((songPrepared) && (!playerBusy)) {
                            if (audioFocusHelper != null)
                                audioFocusHelper.releaseFocus(2);
                            playerPaused = true;
                            mediaPlayer.pause();
                            sendMessage(MESSAGE_TYPE_PLAYER_PAUSED);
                        }
                        break;
                    case COMMAND_START_PLAYER:
                        // Starts the song at the current songIndex when nothing is loaded, and
                        // otherwise resumes the loaded track with music focus.
                        if (playerBusy) {
                            break;
                        }
                        if (!songPrepared) {
                            playTrack();
                        } else {
                            if (audioFocusHelper != null)
                                audioFocusHelper.requestFocus(2);
                            playerPaused = false;
                            mediaPlayer.start();
                            sendMessage(MESSAGE_TYPE_PLAYER_PLAYING);
                        }
                        break;
                    // Toggle applies the start rule when paused and the pause rule otherwise.
                    case COMMAND_TOGGLE_PLAYER:
                        if (playerPaused) {
                            if (playerBusy) {
                                break;
                            }
                            if (!songPrepared) {
                                playTrack();
                            } else {
                                if (audioFocusHelper != null)
                                    audioFocusHelper.requestFocus(2);
                                playerPaused = false;
                                mediaPlayer.start();
                                sendMessage(MESSAGE_TYPE_PLAYER_PLAYING);
                            }
                        } else {
                            if ((songPrepared) && (!playerBusy)) {
                                if (audioFocusHelper != null)
                                    audioFocusHelper.releaseFocus(2);
                                playerPaused = true;
                                mediaPlayer.pause();
                                sendMessage(MESSAGE_TYPE_PLAYER_PAUSED);
                            }
                        }
                        break;
                    case COMMAND_PREV_TRACK:
                        if (playerBusy) {
                            break;
                        }
                        // Previous restarts the track once two seconds or more have played.
                        // Otherwise it steps back, and from the first song it wraps to the last
                        // only with repeat on. For example, at 1.5 s into song 0 of 8 with repeat
                        // on, songIndex becomes 7.
                        if ((songPrepared) && (mediaPlayer.getCurrentPosition() >= 2000)) {
                            mediaPlayer.seekTo(0);
                        } else if ((playlist != null) && (songIndex > 0)) {
                            songIndex -= 1;
                            playTrack();
                        } else if ((playlist == null) || (!repeatEnabled) || (playlist.getCount() <= 0)) {
                            break;
                        } else {
                            songIndex = (playlist.getCount() - 1);
                            playTrack();
                        }
                        break;
                    case COMMAND_NEXT_TRACK:
                        if (playerBusy) {
                            break;
                        }
                        // Next advances, and after the last song it wraps to song 0 only with
                        // repeat on. With no playlist, or at the last song without repeat, nothing
                        // happens.
                        if ((playlist != null) && (songIndex < playlist.getCount() - 1)) {
                            songIndex += 1;
                            playTrack();
                        } else if ((playlist == null) || (!repeatEnabled) || (playlist.getCount() <= 0)) {
                            break;
                        } else {
                            songIndex = 0;
                            playTrack();
                        }
                        break;
                    case COMMAND_ENABLE_REPEAT:
                        repeatEnabled = true;
                        break;
                    case COMMAND_DISABLE_REPEAT:
                        repeatEnabled = false;
                        break;
                    case COMMAND_PLAY_PLAYLIST:
                    case COMMAND_SELECT_PLAYLIST:
                        // Reload only when the playlist changed, or always when asked to play it
                        long playlistId = intent.getLongExtra(EXTRA_PLAYER_LONG_PARAM, -2L);
                        if ((lastPlaylistId != playlistId) || (playerCommand == COMMAND_PLAY_PLAYLIST)) {
                            lastPlaylistId = playlistId;
                            // A missing extra gives -2, which loadPlaylist turns into no playlist.
                            loadPlaylist(lastPlaylistId);
                            if (playerCommand == COMMAND_PLAY_PLAYLIST) {
                                playTrack();
                            }
                        }
                        break;
                }
            }
            // Asks the GPS manager for fresh location updates.
            if (intent.hasExtra(EXTRA_GPS_COMMAND) && (intent.getIntExtra(EXTRA_GPS_COMMAND, COMMAND_NULL) == GPS_COMMAND_REQUEST_UPDATES))
                gpsManager.requestUpdates();
            // The vibration and halfway cue flags are read on each step change and progress tick
            // in updateProgress.
            if (intent.hasExtra(EXTRA_VIBRATION_COMMAND)) {
                switch (intent.getIntExtra(EXTRA_VIBRATION_COMMAND, COMMAND_NULL)) {
                    case VIBRATION_COMMAND_ENABLE:
                        vibrateEnabled = true;
                        break;
                    case VIBRATION_COMMAND_DISABLE:
                        vibrateEnabled = false;
                        break;
                }
            }
            if (intent.hasExtra(EXTRA_HALFWAY_CUE_COMMAND)) {
                switch (intent.getIntExtra(EXTRA_HALFWAY_CUE_COMMAND, COMMAND_NULL)) {
                    case HALFWAY_CUE_COMMAND_ENABLE:
                        halfwayCueEnabled = true;
                        break;
                    case HALFWAY_CUE_COMMAND_DISABLE:
                        halfwayCueEnabled = false;
                        break;
                }
            }
        } catch (IllegalArgumentException|IllegalStateException ignore) {}
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * A transient loss where ducking is allowed fades the music. Gains resume it or fade it back
     * in. Loss and transient loss pause it.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (volumeDucker != null)
                    volumeDucker.fadeOut();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                // On a gain, a track still preparing is left alone, an unloaded player starts the
                // current song, a paused one resumes and a playing one fades back up.
                if (playerBusy) {
                    break;
                }
                if (!songPrepared) {
                    playTrack();
                } else {
                    if (playerPaused) {
                        if (audioFocusHelper != null)
                            audioFocusHelper.requestFocus(2);
                        playerPaused = false;
                        mediaPlayer.start();
                        sendMessage(MESSAGE_TYPE_PLAYER_PLAYING);
                    } else {
                        if (volumeDucker != null)
                            volumeDucker.fadeIn();
                    }
                }
                break;

            // Full and transient losses pause the music the same way COMMAND_PAUSE_PLAYER does. A
            // loss while a track is preparing changes nothing.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if ((songPrepared) && (!playerBusy)) {
                    if (audioFocusHelper != null)
                        audioFocusHelper.releaseFocus(2);
                    playerPaused = true;
                    mediaPlayer.pause();
                    sendMessage(MESSAGE_TYPE_PLAYER_PAUSED);
                }
        }
    }

    /**
     * Chains playback: the next song, then song 0 if repeat is on and the list is not empty, else
     * stop. With 5 songs at index 4 and repeat off, the player stops and songIndex returns to 0.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if ((playlist != null) && (songIndex < playlist.getCount() - 1)) {
            songIndex += 1;
            playTrack();
        } else if ((playlist != null) && (repeatEnabled) && (playlist.getCount() > 0)) {
            songIndex = 0;
            playTrack();
        }
        else {
            stopTrack();
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled. MediaPlayer then calls
     * onCompletion, so playback moves on to the next song.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        sendMessage(MESSAGE_TYPE_PLAYER_ERROR, what);
        return false;
    }

    /**
     * Forwards the info code to the client.
     */
    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        sendMessage(MESSAGE_TYPE_PLAYER_INFO, what);
        return false;
    }

    /**
     * Binding is not supported. Clients talk through start intents and get replies through the
     * Messenger they pass.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when a voice cue starts: the music fades down and the voice focus request is made.
     */
    @Override
    public void onPlayerInit() {
        if (volumeDucker != null)
            volumeDucker.fadeOut();
        if ((audioFocusHelper != null) && (!audioFocusHelper.requestFocus(1)))
            Log.e(TAG, "requestFocus(true) failed");
    }

    /**
     * Reverses onPlayerInit when a cue ends.
     */
    @Override
    public void onPlaybackStopped() {
        if (volumeDucker != null)
            volumeDucker.fadeIn();
        if (audioFocusHelper != null)
            audioFocusHelper.releaseFocus(1);
    }

    /**
     * Ends the busy state set in playTrack and starts playback. From here on, songPrepared lets
     * pause, toggle and previous-track act on this track.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        songPrepared = true;
        playerPaused = false;
        sendMessage(MESSAGE_TYPE_PLAYER_PLAYING);
        playerBusy = false;
        player.start();
    }

    /**
     * Foreground notification without workout details, posted on Android O and later before any
     * command is handled.
     */
    private void startForegroundNotification(){
        startForeground(34, WorkoutNotification.build(this));
    }

    /**
     * Shows a string resource as notification text; nothing is spoken here.
     */
    private void announceResource(int speakerResId) {
        String text = getText(speakerResId).toString();
        updateNotificationText(text);
    }

    /**
     * Stops timing and GPS and saves the current session as aborted (status 2), together with its
     * route, the open segment and where in the workout it stopped.
     */
    public void abortWorkout() {
        // Resuming first folds any pause into the start times, so the durations below leave out
        // paused time.
        resumeWorkout();
        cancelPoll();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (workout == null) {
            FlurryAgent.logEvent("SERVICE_WORKOUT_IS_NULL");
            return;
        }
        gpsManager.reset();
        workoutStarted = false;
        workoutRunning = false;
        WorkoutUserData sessionData = workout.getSessionData(workoutIndex);
        long currentTime = SystemClock.elapsedRealtime();
        // Duration of the unfinished step so far, without its paused time.
        long segmentTime = currentTime - exerciseSegmentStart - pausedTotal;
        if (currentExercise != null) {
            sessionData.addSegment(currentExercise.getGroup(), segmentTime, -10000.0D);
            long currentTimestamp = SystemClock.elapsedRealtime();
            // Records the step level and group, plus how far into the workout clock and into
            // exercising time the stop happened.
            sessionData.setAbortInfo(new WorkoutUserData.AbortInfo(currentExercise.getLevel(), currentExercise.getGroup(), currentTimestamp - exerciseStartTime, currentTimestamp - segmentStartTime));
        }
        sessionData.setStatus(2);
        // Exercising time leaves out pauses and elapsed time includes them; see segmentStartTime
        // and lastSegmentTime.
        sessionData.setExercisingTime((int) (currentTime - segmentStartTime));
        sessionData.setElapsedTime((int) (currentTime - lastSegmentTime));
        sessionData.save(this);
        workout.getTrack(workoutIndex).save(this);


        // Analytics event with the plan name, week number and trainer. It is sent only when a
        // workout was selected.
        Map<String, String> flurryParams = new HashMap<>();
        String currentTrainingPlan = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan().getName();
        flurryParams.put("trainingPlan", currentTrainingPlan);
        flurryParams.put("workoutIndex", Integer.toString(workout.getWeekNumber()));
        String currentTrainer = ((RunnerAndroidApplication) getApplication()).getTrainer().getTrainerId();
        flurryParams.put("trainerId", currentTrainer);
        FlurryAgent.logEvent("WORKOUT_ABORTED", flurryParams);

        sendMessage(MESSAGE_TYPE_WORKOUT_ABORTED);
    }

    /**
     * Acts only on the first call; repeated calls do nothing. The wake lock is released, the pause
     * start is noted for resumeWorkout, and the route gets a last-location marker.
     */
    public void pauseWorkout() {
        if (!workoutPaused) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            pauseStartTime = SystemClock.elapsedRealtime();
            workoutPaused = true;
            sendMessage(MESSAGE_TYPE_WORKOUT_SUSPENDED);
            gpsManager.reset();
            if (workout == null) {
                FlurryAgent.logEvent("SERVICE_WORKOUT_IS_NULL");
            } else {
                workout.getTrack(workoutIndex).addLastLocation(this, -100);
            }
        }
    }

    /**
     * Moves the clock start times forward by the length of the pause. For example, a pause from
     * 100000 to 130000 ms adds 30000 to exerciseStartTime, segmentStartTime and pausedTotal, so
     * elapsed seconds continue from where they stopped.
     */
    public void resumeWorkout() {
        if (workoutPaused) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            long currentTime = SystemClock.elapsedRealtime();
            exerciseStartTime += currentTime - pauseStartTime;
            segmentStartTime += currentTime - pauseStartTime;
            pausedTotal += currentTime - pauseStartTime;
            workoutPaused = false;
            // Sends progress at once, so the client sees the resumed second without waiting for
            // the next tick.
            updateProgress(false);
            sendMessage(MESSAGE_TYPE_WORKOUT_RESUMED);
            gpsManager.refresh();
            // Clears the previous fix time that the older-platform speed estimate uses.
            lastLocationTime = 0L;
        }
    }

    /**
     * For each fix during a selected, unfinished workout, this smooths the fix, adds it to the
     * session route once started, estimates speed, updates the average pace and reports fix
     * quality. The readable details message is sent for every fix.
     */
    @Override
    public void onLocation(Location location) {
        double instantaneousSpeed = 0.0D;
        if ((!workoutCompleted) && (workout != null)) {
            if (routeRecorder != null) {
                routeRecorder.smooth(location);
            }
            long currentTimestamp = SystemClock.elapsedRealtime();
            if (workoutStarted) {
                // The group passed with the fix is -1 before the first step, -101 while paused and
                // the step's group otherwise.
                int groupIndex = (currentExercise == null) ? -1 : (workoutPaused) ? -101 : currentExercise.getGroup();
                lastPaceValue = workout.getTrack(workoutIndex).addLocation(this, location, groupIndex, GPS_GOOD_ACCURACY_METERS, 0.0F);
            }
            long elapsedMicros;
            // Speed comes from the fix when it has one, and otherwise from distance over time
            // since the previous fix. For example, 10 m in 4 s gives elapsedMicros 4000000 and 10
            // * 1000000 / 4000000 = 2.5 m/s.
            if (location.hasSpeed()) {
                instantaneousSpeed = location.getSpeed();
            } else if (lastLocation != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    elapsedMicros = (currentTimestamp - lastLocationTime) * 1000L;
                } else {
                    elapsedMicros = (location.getElapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000L;
                }
                // Fixes 500 microseconds apart or closer are not used, which also avoids dividing
                // by zero. Speed then stays 0 and resets the average.
                if (elapsedMicros > 500L) {
                    instantaneousSpeed = lastLocation.distanceTo(location) * 1000000.0D / elapsedMicros;
                }
            }
            updatePace(instantaneousSpeed);
            lastLocation = location;
            lastLocationTime = currentTimestamp;
            // While paused, the pace is sent once and the average is cleared, so the client shows
            // no average during a pause.
            if (workoutPaused) {
                sendMessage(MESSAGE_TYPE_GPS_CURRENT_PACE, lastPaceValue);
                resetPace();
            }
            // Fixed means accuracy within GPS_GOOD_ACCURACY_METERS plus a reported speed; anything
            // else is reported as lost.
            sendMessage((location.getAccuracy() <= GPS_GOOD_ACCURACY_METERS && location.hasSpeed()) ? MESSAGE_TYPE_GPS_FIXED : MESSAGE_TYPE_GPS_LOST);
        }
        long utcTime = location.getTime();
        String accuracyLabel = location.hasAccuracy() ? String.valueOf(location.getAccuracy()) : "N/A";
        String speedLabel = location.hasSpeed() ? String.valueOf(location.getSpeed()) : "N/A";
        String bearingLabel = location.hasBearing() ? String.valueOf(location.getBearing()) : "N/A";
        String latitudeLabel = Double.toString(location.getLatitude());
        String longitudeLabel = Double.toString(location.getLongitude());
        String timestampLabel = android.text.format.DateFormat.format("E, MMMM dd, yyyy h:mm:ssaa", new Date(utcTime)).toString();
        String details = "Accuracy=" + accuracyLabel + " Speed=" + speedLabel + " Bearing=" + bearingLabel + "\nLat=" + latitudeLabel + " Lon=" + longitudeLabel + "\nUTC=" + timestampLabel + "\nInstant Speed=" + instantaneousSpeed;

        sendMessage(MESSAGE_TYPE_GPS_LOCATION_DETAILS, details);
    }

    /**
     * Maps GPS manager states to client messages. Stopping, disabling and failure also clear the
     * average pace.
     */
    @Override
    public void onStatus(GpsManager.Status gpsStatus) {
        switch (gpsStatus) {
            case STOPPED:
            case DISABLE:
                sendMessage(MESSAGE_TYPE_GPS_STOPPED);
                resetPace();
                break;
            case FAILED:
                sendMessage(MESSAGE_TYPE_GPS_LOCATING);
                resetPace();
                break;
            case STARTED:
            case ENABLE:
                sendMessage(MESSAGE_TYPE_GPS_LOCATED);
                break;
            case FIRSTFIXED:
                sendMessage(MESSAGE_TYPE_GPS_FIXED);
        }
    }


    /**
     * Clears the average and tells the client with a value of 0.
     */
    private void resetPace() {
        averagePace = 0.0D;
        sendMessage(MESSAGE_TYPE_GPS_AVERAGE_PACE, 0);
    }

    /**
     * Reports 1 when less than 60 s of workout clock have passed, counting the current pause as
     * not elapsed. For example, 80 s after exerciseStartTime with the last 30 s paused gives 50 s,
     * so 1 is sent.
     */
    private void sendRecentStatus() {
        boolean isRecent = false;
        long currentTime = SystemClock.elapsedRealtime();
        long recentTime = exerciseStartTime;
        if (workoutPaused) {
            recentTime += currentTime - pauseStartTime;
        }
        if (SystemClock.elapsedRealtime() - recentTime < 60000L) {
            isRecent = true;
        }
        sendMessage(MESSAGE_TYPE_RECENT_PACE, isRecent ? 1 : 0);
    }

    /**
     * Opens the next free session, resets its stats, clears its route and starts the poll.
     * updateProgress starts the clock on its first tick while exerciseStartTime is 0.
     */
    public void startWorkout() {
        wakeLock.acquire();
        if (workout == null) {
            FlurryAgent.logEvent("SERVICE_WORKOUT_IS_NULL");
            return;
        }
        workoutIndex = workout.getNextOpenSessionIndex(true);
        WorkoutUserData sessionData = workout.getSessionData(workoutIndex);
        sessionData.setStatus(1);
        sessionData.setExercisingTime(0);
        sessionData.setElapsedTime(0);
        sessionData.setComments("");
        sessionData.setFeeling(0);
        sessionData.resetSegments(true, true);
        sessionData.save(this);
        workout.getTrack(workoutIndex).clear(this);
        workoutStarted = true;
        workoutRunning = true;
        halfwayCuePlayed = false;
        threeQuarterCuePlayed = false;
        // Uses a new smoother for each workout, so fixes from an earlier run do not carry over.
        routeRecorder = new LocationSmoother();
        sendMessage(MESSAGE_TYPE_WORKOUT_STARTED);
        schedulePoll();
        gpsManager.refresh();
        lastLocationTime = 0L;
    }

    private void cancelPoll() {
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Removing before posting keeps at most one tick pending.
     */
    private void schedulePoll() {
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 100L);
    }

    /**
     * Shows or removes the foreground workout notification, with a progress bar built from max and
     * progress. The text is kept in readyText either way.
     */
    private void updateNotification(String text, int max, int progress) {
        readyText = text;
        if (showNotifications) {
            startForeground(4660, WorkoutNotification.build(text, max, progress, freeRunMode, this));
        } else {
            stopForeground(true);
        }
    }

    private void updateNotificationText(String text) {
        updateNotification(text, 0, 0);
    }

    /**
     * Finishes the workout: stops timing and GPS, stamps the session as status 3, closes the open
     * segment, saves the route and stats, queues a cloud sync record and reports to analytics and
     * the client. updateProgress calls it when no step remains.
     */
    public void completeWorkout() {
        // Folds any pause into the start times before the durations are computed.
        resumeWorkout();
        workoutCompleted = true;
        workoutStarted = false;
        workoutRunning = false;
        cancelPoll();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        gpsManager.reset();
        sendMessage(MESSAGE_TYPE_GPS_INACTIVE);
        if (workout == null) {
            FlurryAgent.logEvent("SERVICE_WORKOUT_IS_NULL");
            return;
        }
        boolean isImperial;
        WorkoutSession workoutSession = workout.getSession(workoutIndex);
        WorkoutUserData workoutUserData = workoutSession.getStats();
        if (DistanceUnit.fromPreferences(this) == DistanceUnit.imperial) {
            isImperial = true;
        }else{
            isImperial = false;
        }
        long currentTime = SystemClock.elapsedRealtime();
        workoutUserData.setStatus(3);
        workoutUserData.setExercisingTime((int) (currentTime - segmentStartTime));
        workoutUserData.setElapsedTime((int) (currentTime - lastSegmentTime));
        workoutUserData.stampCompletion();
        if (currentExercise != null) {
            long segmentDuration = currentTime - exerciseSegmentStart - pausedTotal;
            workoutUserData.addSegment(currentExercise.getGroup(), segmentDuration, -10000.0D);
            long completeTimestamp = SystemClock.elapsedRealtime();
            workoutUserData.setAbortInfo(new WorkoutUserData.AbortInfo(currentExercise.getLevel(), currentExercise.getGroup(), completeTimestamp - exerciseStartTime, completeTimestamp - segmentStartTime));
        }
        // The route is saved before segments and comments are derived from it, and the stats are
        // saved afterwards, so both carry the final data.
        RouteData routeData = workoutSession.getTrack();
        routeData.save(this);

        routeData.applySegments(this, workoutUserData, GPS_GOOD_ACCURACY_METERS, 0);
        workoutUserData.generateComments(this, isImperial, GPS_GOOD_ACCURACY_METERS, 0);
        workoutUserData.updateCalories();

        workoutUserData.save(this);

        // The cloud sync entry is queued only when a user id is present.
        String currentUserId = CurrentUser.getCurrentUserId();
        if (!TextUtils.isEmpty(currentUserId)) {
            LocalDataCleaner.insertWorkoutCloudData(currentUserId, workout.getPlanUniqueId(), workout.getWeekNumber(), workoutSession.getIndex(), WorkoutCloudData.Status.IDLE);
        }

        Map<String, String> flurryParams = new HashMap<>();
        String currentTrainingPlan = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan().getName();
        flurryParams.put("trainingPlan", currentTrainingPlan);
        flurryParams.put("workoutIndex", Integer.toString(workout.getWeekNumber()));
        flurryParams.put("workoutDate", DateFormat.getDateInstance(DateFormat.MEDIUM).format(workoutUserData.getDateOfCompletion()));
        String currentTrainer = ((RunnerAndroidApplication) getApplication()).getTrainer().getTrainerId();
        flurryParams.put("trainerId", currentTrainer);
        double distance;
        double pace;
        // Unit code 2 is passed for imperial and 1 for metric.
        if (isImperial) {
            distance = workoutSession.getDistanceInUnit(this, 2, false, GPS_GOOD_ACCURACY_METERS, 0);
            pace = workoutSession.getPace(this, 2, false, GPS_GOOD_ACCURACY_METERS, 0);
            flurryParams.put("workoutDistance", getString(R.string.format_distance_imperial, (float) distance));
            // Pace is split into whole minutes and seconds, so 372 gives 6 and 12.
            flurryParams.put("workoutPace", getString(R.string.format_pace_imperial, (int) (pace / 60), (int) (pace % 60)));
        }else{
            distance = workoutSession.getDistanceInUnit(this, 1, false, GPS_GOOD_ACCURACY_METERS, 0);
            pace = workoutSession.getPace(this, 1, false, GPS_GOOD_ACCURACY_METERS, 0);
            flurryParams.put("workoutDistance", getString(R.string.format_distance_metric, (float) distance));
            flurryParams.put("workoutPace", getString(R.string.format_pace_metric, (int) (pace / 60), (int) (pace % 60)));
        }

        FlurryAgent.logEvent("WORKOUT_COMPLETE", flurryParams);

        sendMessage(MESSAGE_TYPE_WORKOUT_COMPLETED);
    }

    /**
     * Jumps the workout clock to the start of step newIndex, or to the end when newIndex equals
     * getStepCount, then forces a progress update. A move outside 0..getStepCount, or to the
     * current step, does nothing.
     */
    private void setExerciseIndex(int newIndex) {
        Log.i(TAG, "setExerciseIndex " + newIndex);
        if (workout == null) {
            return;
        }
        if (newIndex < 0 || newIndex > workout.getStepCount() || exerciseIndex == newIndex) {
            return;
        }
        exerciseIndex = newIndex;
        long currentTime = SystemClock.elapsedRealtime();
        if (exerciseIndex < workout.getStepCount()) {
            currentExercise = workout.getStep(exerciseIndex);
            // Placing the clock zero that many start seconds back makes elapsed time equal the
            // step start: a step starting at 90 s gives now - 90000.
            exerciseStartTime = currentTime - (currentExercise.getStart() * 1000L);
        }else{
            exerciseStartTime = currentTime - (workout.getTotalDuration() * 1000L);
        }
        // While paused, the pause is restarted at the jump, so time already paused is moved into
        // segmentStartTime and pausedTotal.
        if (workoutPaused) {
            segmentStartTime += currentTime - pauseStartTime;
            pausedTotal += currentTime - pauseStartTime;
            pauseStartTime = currentTime;
        }
        // Forced, so the jump is shown and recorded even while paused.
        updateProgress(true);
    }

    /**
     * Called every 100 ms and after jumps. It turns the clock into elapsed seconds and finds the
     * step. On a step change it records a segment and plays cues. Once per second it updates the
     * notification and the client, and it completes the workout when no step covers the time.
     * Paused ticks are skipped unless forced.
     */
    private void updateProgress(boolean forceUpdate) {
        if (workout == null) {
            return;
        }
        if (workoutPaused && !forceUpdate) {
            return;
        }
        long timeElapsed;
        // First tick: every clock starts now.
        if (exerciseStartTime == 0L) {
            exerciseStartTime = exerciseSegmentStart = SystemClock.elapsedRealtime();
            lastSegmentTime = segmentStartTime = exerciseStartTime;
            timeElapsed = 0L;
        } else {
            long lastTime = SystemClock.elapsedRealtime();
            timeElapsed = (lastTime - exerciseStartTime) / 1000L;
        }
        // The step is looked up again only when the cached one no longer covers the elapsed
        // second. Null means the time is past the end.
        if (currentExercise == null || !currentExercise.covers((int) timeElapsed)) {
            currentExercise = workout.getStepAtTime(timeElapsed);
            Log.i(TAG, "New exercise for time=" + timeElapsed);
        }
        if (currentExercise == null) {
            exerciseIndex = workout.getStepCount();
        } else {
            exerciseIndex = currentExercise.getLevel();
        }
        // A step change closes the previous step's segment, if there was one, and starts a new
        // segment with no paused time.
        if (lastExerciseIndex != exerciseIndex) {
            Log.i(TAG, "New exercise=" + exerciseIndex + " (was " + lastExerciseIndex + ")");
            if (lastExerciseIndex >= 0) {
                long currentTime = SystemClock.elapsedRealtime();
                workout.getSessionData(workoutIndex).addSegment(workout.getStep(lastExerciseIndex).getGroup(), currentTime - exerciseSegmentStart - pausedTotal, -10000.0D);
            }
            exerciseSegmentStart = SystemClock.elapsedRealtime();
            pausedTotal = 0L;
            lastExerciseIndex = exerciseIndex;
            // The new step's group picks the trainer's voice track. The end of the workout plays
            // its own track, unless the run screen is showing, in which case the voice is stopped
            // instead.
            if (voiceCues != null) {
                int trackResId = 0;
                if (currentExercise == null) {
                    if (!isRunWorkoutVisible()) {
                        trackResId = trainer.getVoiceTrack(14);
                    }else{
                        voiceCues.stop();
                    }
                } else {
                    trackResId = trainer.getVoiceTrack(currentExercise.getGroup());
                }
                if (trackResId > 0) {
                    // The first and last steps queue one more track after the step's own, except
                    // in free run mode.
                    if (lastExerciseIndex == 0 && !freeRunMode) {
                        LinkedList<Integer> queue = new LinkedList<>();
                        queue.add(trainer.getVoiceTrack(8));
                        voiceCues.playResourceQueue(this, trackResId, queue);
                    }else if (lastExerciseIndex == workout.getStepCount() - 1 && !freeRunMode) {
                        LinkedList<Integer> queue = new LinkedList<>();
                        queue.add(trainer.getVoiceTrack(9));
                        voiceCues.playResourceQueue(this, trackResId, queue);
                    } else {
                        voiceCues.playResource(this, trackResId);
                    }
                }
            }

            if (vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // A 300 ms buzz on each step change.
                vibrator.vibrate(300L);
            }
            // When the step changed within the same second, the per-second block below will not
            // run, so the notification is updated here.
            if (lastElapsedSecond == timeElapsed) {
                if (currentExercise != null)
                {
                    updateNotification(currentExercise.getLabel(), currentExercise.getLength(), (int) (timeElapsed - currentExercise.getStart()));
                }
                else
                    announceResource(R.string.workout_complete);
            }
            // No step left, so the workout completes on this tick.
            if (currentExercise == null) {
                completeWorkout();
            }
        }
        // Once per elapsed second, the notification, the progress and both pace values are sent.
        if (lastElapsedSecond != timeElapsed) {
            if (currentExercise != null) {
                updateNotification(currentExercise.getLabel(), currentExercise.getLength(), (int) (timeElapsed - currentExercise.getStart()));
            }else{
                announceResource(R.string.workout_complete);
            }
            lastElapsedSecond = timeElapsed;
            sendMessage(MESSAGE_TYPE_WORKOUT_PROGRESS, (int) timeElapsed);
            sendMessage(MESSAGE_TYPE_GPS_CURRENT_PACE, lastPaceValue);
            sendMessage(MESSAGE_TYPE_GPS_AVERAGE_PACE, averagePace);

            // A forced jump past a cue point marks that cue as already played
            if (forceUpdate) {
                if (!halfwayCuePlayed && timeElapsed > (workout.getTotalDuration() / 2)) {
                    halfwayCuePlayed = true;
                }
            }

            if (forceUpdate) {
                if (!threeQuarterCuePlayed && timeElapsed > ((long) workout.getTotalDuration() * 0.65f)) {
                    threeQuarterCuePlayed = true;
                }
            }

            // At most one cue per second, and only while no voice cue plays: the halfway cue when
            // enabled, or else, from week 6 on, a cue at 65% of the total duration. For example,
            // with 1800 s total these fire at 900 s and 1170 s.
            if ((voiceCues != null) && (!voiceCues.isPlaying())) {
                if (halfwayCueEnabled && !halfwayCuePlayed && timeElapsed >= (workout.getTotalDuration() / 2)) {
                    halfwayCuePlayed = true;
                    if (isRunWorkoutVisible()) {
                        sendMessage(MESSAGE_TYPE_HALFWAY_CUE);
                    } else {
                        int trackResId = trainer.getVoiceTrack(10);
                        voiceCues.playResource(this, trackResId);
                    }
                } else if (!threeQuarterCuePlayed && workout.getWeekNumber() > 5 && timeElapsed >= ((long) workout.getTotalDuration() * 0.65f)) {
                        threeQuarterCuePlayed = true;
                        if (isRunWorkoutVisible()) {
                            sendMessage(MESSAGE_TYPE_SPLIT_CUE);
                        } else {
                            int trackResId = trainer.getVoiceTrack(random.nextBoolean() ? 12 : 13);
                            voiceCues.playResource(this, trackResId);
                        }
                }
            }
        }
    }

    /**
     * Lets other code mark the service as stopped without an instance.
     */
    public static void clearServiceRunning() {
        serviceRunning = false;
    }

    /**
     * Mean speed capped at 29 samples, giving pace in seconds per metre once 5 samples are in. For
     * example, samples of 3 m/s give weightedSpeed 3 at count 1, and at count 5 averagePace
     * becomes 1/3 s/m. Any sample under the walking floor resets everything.
     */
    private void updatePace(double speed) {
        if (speed < GPS_MIN_SPEED_WALK) {
            weightedSpeed = 0.0D;
            paceSampleCount = 0;
            averagePace = 0.0D;
        } else {
            if (paceSampleCount < GPS_HISTORY_SIZE - 1) {
                paceSampleCount += 1;
            }
            // With the count capped at 29, this is (old * 28 + speed) / 29.
            weightedSpeed = ((weightedSpeed * (paceSampleCount - 1) + speed) / paceSampleCount);
            if ((weightedSpeed <= 0.0D) || (paceSampleCount < GPS_SAMPLE_THRESHOLD)) {
                averagePace = 0.0D;
            } else {
                averagePace = (1.0D / weightedSpeed);
            }
        }
    }

    /**
     * Closes the old playlist, restarts at song 0 and loads the playlist with this id in the
     * current shuffle order. An id of -2 leaves no playlist.
     */
    public void loadPlaylist(long id) {
        Log.i(TAG, "loadPlaylist " + id);
        if (playlist != null) {
            playlist.close();
        }
        songIndex = 0;
        if (id != -2L) {
            PlaylistManager playlistManager = new PlaylistManager(this);
            playlist = playlistManager.getPlaylistById(id, shuffleEnabled);
            playlistManager.close();
        } else {
            playlist = null;
        }
    }

    /**
     * Listens for audio becoming noisy, limited to senders holding the given permission, and
     * registers the media button receiver by reflection. The flag makes repeated calls do nothing.
     */
    private void registerNoisyReceiver() {
        if (receiverRegistered) {
            return;
        }
        try {
            receiverRegistered = true;
            registerReceiver(noisyReceiver, noisyFilter, "permission.ALLOW_BROADCAST", null);
            if (registerMediaButtonMethod == null) {
                return;
            }
            registerMediaButtonMethod.invoke(audioManager, mediaButtonReceiver);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(e);
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "unexpected", e);
        }
    }

    /**
     * Undoes registerNoisyReceiver, and does nothing if it is not registered.
     */
    private void unregisterNoisyReceiver() {
        if (!receiverRegistered) {
            return;
        }
        try {
            receiverRegistered = false;
            unregisterReceiver(noisyReceiver);
            if (unregisterMediaButtonMethod == null) {
                return;
            }
            unregisterMediaButtonMethod.invoke(audioManager, mediaButtonReceiver);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(e);
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "unexpected", e);
        }
    }

    /**
     * Loads and starts the song at songIndex. It does nothing while busy or while the player is
     * disabled. With no playlist, or no song at that index, it stops instead. The track and art
     * messages go out before preparing.
     */
    public void playTrack() {
        if (playerBusy) {
            Log.w(TAG, "playTrack called while player is busy");
            return;
        }
        if (!playerEnabled) {
            Log.w(TAG, "playTrack called while player disabled");
            return;
        }
        if (playlist != null) {
            // A negative index falls back to the first song.
            if (songIndex < 0) {
                songIndex = 0;
            }
            currentSong = playlist.getSong(songIndex);
            if (currentSong != null) {
                Uri trackUri = currentSong.getUri();
                if (trackUri != null) {
                    try {
                        songPrepared = false;
                        playerPaused = false;
                        sendMessage(MESSAGE_TYPE_PLAYER_STARTED);
                        sendMessage(MESSAGE_TYPE_PLAYER_TRACKCHANGED, buildSongTitle());
                        sendMessage(MESSAGE_TYPE_PLAYER_TRACKART, AlbumArtLoader.albumArtUri(currentSong.getAlbumId()));
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        if ((audioFocusHelper != null) && (!audioFocusHelper.requestFocus(2)))
                            Log.e(TAG, "requestFocus(false) failed");
                        // Busy from here until onPrepared. reset clears the previous source before
                        // the new one is set.
                        playerBusy = true;
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(trackUri.toString());
                        mediaPlayer.prepare();
                    } catch (IllegalArgumentException | IllegalStateException | IOException unaccessible) {
                        playerBusy = false;
                    }
                }
            } else {
                stopTrack();
                Log.e(TAG, "mSong is null for index " + songIndex);
            }
        } else {
            stopTrack();
        }
    }

    /**
     * Refused while a track is preparing. Otherwise it gives up music focus, stops playback,
     * returns to song 0 and clears the track and art on the client.
     */
    public void stopTrack() {
        if (playerBusy) {
            Log.e(TAG, "stopTrack called while player is busy");
            return;
        }
        if (audioFocusHelper != null) {
            audioFocusHelper.releaseFocus(2);
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        songIndex = 0;
        songPrepared = false;
        playerPaused = true;
        sendMessage(MESSAGE_TYPE_PLAYER_STOPPED);
        sendMessage(MESSAGE_TYPE_PLAYER_TRACKCHANGED, null);
        sendMessage(MESSAGE_TYPE_PLAYER_TRACKART, null);
    }

    /**
     * Every overload drops the message when no client is attached, or when sending to the client
     * throws RemoteException.
     */
    public boolean sendMessage(int type) {
        return sendMessage(type, 0);
    }

    public boolean sendMessage(int type, int value) {
        return sendMessage(type, value, null);
    }

    /**
     * A double payload goes in the Bundle, with arg2 set to 0.
     */
    public boolean sendMessage(int type, double value) {
        if (clientMessenger != null) {
            Message message = Message.obtain();
            message.arg1 = type;
            message.arg2 = 0;
            Bundle bundle = new Bundle();
            bundle.putDouble(BUNDLE_KEY_DOUBLE_PARAMETER, value);
            message.setData(bundle);
            try {
                clientMessenger.send(message);
            } catch (RemoteException ignore) { }
        }
        return false;
    }

    public boolean sendMessage(int type, String strExtip) {
        return sendMessage(type, 0, strExtip);
    }

    /**
     * Int payload in arg2, with an optional string in the Bundle.
     */
    public boolean sendMessage(int type, int value, String strExtip) {
        if (clientMessenger != null) {
            Message message = Message.obtain();
            message.arg1 = type;
            message.arg2 = value;
            if (strExtip != null) {
                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_KEY_STRING_PARAMETER, strExtip);
                message.setData(bundle);
            }
            try {
                clientMessenger.send(message);
            } catch (RemoteException ignore) { }
        }
        return false;
    }

    /**
     * Pauses the music when audio becomes noisy, by the same rule as COMMAND_PAUSE_PLAYER.
     */
    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) && (songPrepared) && (!playerBusy)) {
                if (audioFocusHelper != null)
                    audioFocusHelper.releaseFocus(2);
                playerPaused = true;
                mediaPlayer.pause();
                sendMessage(MESSAGE_TYPE_PLAYER_PAUSED);
            }
        }
    }
}
