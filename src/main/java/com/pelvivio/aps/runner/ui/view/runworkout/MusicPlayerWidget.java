/*
 * Player bar view that inflates its layout, creates a ServicePlaybackController with itself as
 * that controller's view, and forwards button presses, preference changes and playback state to a
 * workout service held through a weak reference. setBackgroundServiceStub must run before any
 * method that reads backgroundServiceStub, because that field stays null until then. Each button
 * first asks for storage write permission under its own request code. When the answer comes back
 * through onPermissionResult, the same action runs again, or a dialog pointing to the app's
 * settings is shown. The controller drives the PlayerView overrides that set title, artwork,
 * visibility and the paused or active state.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.ActivityPermissionRequester;
import com.pelvivio.aps.runner.ui.view.base.PermissionRequester;
import com.pelvivio.aps.runner.ui.view.player.PlaylistManagerActivity;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.flurry.android.FlurryAgent;

import playback.PlaybackController;
import playback.PlayerView;
import playback.ServicePlaybackController;

import java.lang.ref.WeakReference;

import app.content.PermissionHelper;
import app.media.AlbumArtLoader;

/**
 * Music player bar with playback controls.
 */
public class MusicPlayerWidget extends LinearLayout implements PlayerView {
    private static final String TAG = MusicPlayerWidget.class.getSimpleName();

    private PlaybackController playbackController;
    /**
     * Only the most recent load task is held. cancelArtwork checks both the reference and its
     * target before cancelling.
     */
    private WeakReference<AlbumArtLoader.AlbumArtTask> artworkTask;
    private PermissionRequester permissionHelper;

    /**
     * Request codes passed to requestPermission and matched in onPermissionResult to pick the
     * action to run again. They must stay distinct from each other.
     */
    private static final int KEY_BUTTON_PLAYPAUSE = 10;
    private static final int KEY_BUTTON_NEXT = 11;
    private static final int KEY_BUTTON_PREVIOUS = 12;
    private static final int KEY_BUTTON_PLAYLIST = 13;

    /**
     * Listener for playback state changes.
     */
    interface PlaybackStateListener {
        /**
         * Notifies the client of a change in the playback state.
         *
         * @param available whether playback is now active
         */
        void onPlaybackStateChanged(boolean available);
    }

    /**
     * Package-private and null-checked in setPlaybackActive, so it may be left unset.
     */
    PlaybackStateListener listener;

    /**
     * Weak, so the service object can be collected. Every method that uses it checks get() for
     * null first and then does nothing.
     */
    private WeakReference<WorkoutServiceBridge> backgroundServiceStub;

    public MusicPlayerWidget(Context context) {
        this(context, null);
    }

    public MusicPlayerWidget(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MusicPlayerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    private void initView(Context context) {
        LinearLayout.inflate(context, R.layout.layout_player_bar, this);
        setOrientation(VERTICAL);

        // Sides and top get 16dp and the bottom 0. setLayoutStyle repeats these values when it
        // changes only the top.
        final int padding = ScreenUtils.dpToPx(16);
        setPadding(padding, padding, padding, 0);

        // Passing this widget as the view lets the controller call back into setTitle, setArtwork,
        // setPlayerVisible, setPaused and setPlaybackActive.
        playbackController = new ServicePlaybackController(context);
        playbackController.setView(this);

        permissionHelper = new ActivityPermissionRequester(context);

        // Bind player buttons.
        bindControls();
    }

    /**
     * Each listener calls a private method rather than doing the work inline, so
     * onPermissionResult can call the same method after a grant.
     */
    private void bindControls() {
        // Previous.
        View previousView = findViewById(R.id.imageButtonPlayerPrevious);
        previousView.setOnClickListener(v -> skipToPrevious());

        // Pause/Play.
        View pauseView = findViewById(R.id.imageButtonPlayerPlayPause);
        pauseView.setOnClickListener(v -> togglePlayPause());

        // Next.
        View nextView = findViewById(R.id.imageButtonPlayerNext);
        nextView.setOnClickListener(v -> skipToNext());

        // Playlist.
        View playlistView = findViewById(R.id.imageButtonPlaylist);
        playlistView.setOnClickListener(v -> openPlaylist());
    }

    private void skipToPrevious() {
        if (backgroundServiceStub.get() == null) {
            return;
        }
        // Sends the command only when requestPermission returns true. Otherwise nothing happens
        // here, and onPermissionResult with KEY_BUTTON_PREVIOUS calls this method again once
        // permission is granted.
        if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                KEY_BUTTON_PREVIOUS)) {
            backgroundServiceStub.get().sendPlayerCommand(3);
        }
    }

    private void togglePlayPause() {
        if (backgroundServiceStub.get() == null) {
            return;
        }
        if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                KEY_BUTTON_PLAYPAUSE)) {
            backgroundServiceStub.get().sendPlayerCommand(10);
        }
    }

    private void skipToNext() {
        if (backgroundServiceStub.get() == null) {
            return;
        }
        if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                KEY_BUTTON_NEXT)) {
            backgroundServiceStub.get().sendPlayerCommand(4);
        }
    }

    /**
     * Unlike the other three buttons, this needs no service stub, so it has no null check.
     */
    private void openPlaylist() {
        if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                KEY_BUTTON_PLAYLIST)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            Intent intent = new Intent().setClass(getContext(), PlaylistManagerActivity.class);
            // The playlist ID extra is added only while the music setting is on (default true). If
            // no playlist was saved, the extra is -2.
            if (preferences.getBoolean("settings_music", true)) {
                intent.putExtra("EXTRA_PLAYLIST_ID",
                        preferences.getLong("settings_playlist", -2));
            }
            FlurryAgent.logEvent("MUSIC_CONTROL_PLAYLIST_SELECT");
            // startActivityForResult needs an AppCompatActivity context. Any other context only
            // gets a log line, and no screen opens.
            if (getContext() instanceof AppCompatActivity) {
                ((AppCompatActivity) getContext()).startActivityForResult(intent, 0);
            } else {
                Log.e(TAG, "getContext() should be a instance of Activity.");
            }
        }
    }

    // Get Player standard height (for correct dock offsets)
    public static int getPlayerStandardHeight() {
        // 74dp is converted to pixels at each call, so the result follows the device density.
        return ScreenUtils.dpToPx(74); // In DP
    }

    /**
     * setPaused(true) runs before connecting. It does nothing while the stub is unset, so call
     * resume after setBackgroundServiceStub.
     */
    void resume() {
        setPaused(true);
        playbackController.connect(getContext());
    }

    /**
     * Does nothing if no load has started or the task object has already been collected.
     */
    void cancelArtwork() {
        if (artworkTask != null && artworkTask.get() != null) {
            artworkTask.get().cancel(true);
        }
    }

    void setBackgroundServiceStub(WorkoutServiceBridge serviceStub) {
        backgroundServiceStub = new WeakReference<>(serviceStub);
    }

    /**
     * Turns each known preference key into a service command. Halfway cue and vibration send 1 for
     * on and 2 for off, repeat sends 8 or 9, and shuffle sends 6 or 7. Defaults differ: halfway
     * cue and shuffle default true, vibration and repeat false. settings_music reconnects the
     * controller instead of messaging the service, and unknown keys are ignored.
     */
    public void onPreferenceChanged(SharedPreferences preferences, String key) {
        if (backgroundServiceStub.get() == null) {
            return;
        }

        if ("settings_halfway_cue".equals(key)) {
            backgroundServiceStub.get().sendHalfwayCueCommand(
                    preferences.getBoolean("settings_halfway_cue", true)
                            ? 1 : 2);
        } else if ("settings_vibration".equals(key)) {
            backgroundServiceStub.get().sendVibrationCommand(
                    preferences.getBoolean("settings_vibration", false)
                            ? 1 : 2);
        } else if ("settings_repeat".equals(key)) {
            backgroundServiceStub.get()
                    .sendPlayerCommand((preferences
                            .getBoolean("settings_repeat", false))
                            ? 8 : 9);
        } else if ("settings_shuffle".equals(key)) {
            backgroundServiceStub.get()
                    .sendPlayerCommand((preferences
                            .getBoolean("settings_shuffle", true))
                            ? 6 : 7);
        } else if ("settings_music".equals(key)) {
            playbackController.connect(getContext());
        } else if ("settings_playlist".equals(key)) {
            // Defaults to -1 here, while openPlaylist defaults to -2 for the same key.
            backgroundServiceStub.get().sendPlayerCommand(5,
                    preferences
                            .getLong("settings_playlist", -1));
        }
    }

    /**
     * On a grant, the controller reconnects before the pending action runs again. On a denial, the
     * dialog appears only for the four button codes, and any other code does nothing.
     */
    void onPermissionResult(boolean permissionGranted, int requestCode) {
        // Retry the pending action once permission is granted.
        if (permissionGranted) {
            playbackController.connect(getContext());

            if (KEY_BUTTON_PLAYPAUSE == requestCode) {
                togglePlayPause();
            } else if (KEY_BUTTON_NEXT == requestCode) {
                skipToNext();
            } else if (KEY_BUTTON_PREVIOUS == requestCode) {
                skipToPrevious();
            } else if (KEY_BUTTON_PLAYLIST == requestCode) {
                openPlaylist();
            }
        } else if (KEY_BUTTON_PLAYPAUSE == requestCode || KEY_BUTTON_NEXT == requestCode || KEY_BUTTON_PREVIOUS == requestCode || KEY_BUTTON_PLAYLIST == requestCode) {
            // Inform user.
            showPermissionDeniedDialog();
        }
    }

    // Notify the listener and forward the playback state to the service
    @Override
    public void setPlaybackActive(boolean playSound) {
        // The listener hears the change before the stub check, so it is told even when no service
        // is attached.
        if (listener != null) {
            listener.onPlaybackStateChanged(playSound);
        }

        if (backgroundServiceStub.get() == null) {
            return;
        }

        // Needs both playSound and the storage permission. For example, active with permission
        // sends 102, then 6 or 7 for shuffle, then 104 with the saved playlist ID (default -1),
        // then 8 or 9 for repeat. Inactive, or active without permission, sends only 103.
        if (playSound
                && PermissionHelper.hasPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            backgroundServiceStub.get().sendPlayerCommand(102);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            backgroundServiceStub.get().sendPlayerCommand(preferences
                    .getBoolean("settings_shuffle", true)
                    ? 6 : 7);
            backgroundServiceStub.get().sendPlayerCommand(104,
                    preferences.getLong("settings_playlist",
                            -1));
            backgroundServiceStub
                    .get().sendPlayerCommand(preferences
                            .getBoolean("settings_repeat", false)
                            ? 8 : 9);
        } else {
            backgroundServiceStub.get().sendPlayerCommand(103);
        }
    }

    // Pause or resume playback and update the play/pause button.
    @Override
    public void setPaused(boolean paused) {
        if (backgroundServiceStub.get() == null) {
            return;
        }

        // GPS is set to the opposite of paused. The button shows the play icon while paused and
        // the pause icon while playing. Both steps are skipped while the stub is unset.
        backgroundServiceStub.get().setGpsActive(!paused);
        final ImageView pauseView = findViewById(R.id.imageButtonPlayerPlayPause);
        pauseView.setImageResource(paused ? R.drawable.ic_play : R.drawable.ic_pause);
    }

    public void handlePlaybackMessage(Message message) {
        playbackController.handleMessage(message);
    }

    @Override
    public void setPlayerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so neighbouring views do
        // not shift.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setArtwork(String artworkUri) {
        final ImageView sleeve = findViewById(R.id.imagePlayerSleeve);
        // The sleeve's tag is reset to 0L before loading, matching the 0 passed to the loader in
        // loadArtwork.
        sleeve.setTag((long) 0);
        loadArtwork(artworkUri);
    }

    private void loadArtwork(String artworkUri) {
        // Replaces the held reference, so cancelArtwork reaches only the latest task.
        artworkTask = new WeakReference<>(AlbumArtLoader.loadAlbumArt(getContext(),
                artworkUri, findViewById(R.id.imagePlayerSleeve), 0l));
    }

    @Override
    public void setTitle(String title, boolean playbackAvailable) {
        final TextView titleView = findViewById(R.id.textViewSongTitle);
        // playback unavailable
        if (!playbackAvailable) {
            titleView.setText(getResources().getString(R.string.player_playback_disabled));
            // playback available but no music
        } else if (title == null || "".equals(title)) {
            titleView.setText(getResources().getString(R.string.player_playback_stopped));
            // playback available and music is playing
        } else {
            titleView.setText(title);
        }
    }

    public void setLayoutStyle(boolean backgroundPlay) {
        //same as in cosntructor
        final int padding = ScreenUtils.dpToPx(16);
        //smaller top padding in this style
        int topPadding = padding;
        // Background play uses a 6dp top padding. Otherwise the top stays at 16dp, the sides at
        // 16dp and the bottom at 0.
        if (backgroundPlay) {
            topPadding = ScreenUtils.dpToPx(6);
        }
        setPadding(padding, topPadding, padding, 0);
    }

    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The positive button opens the system details screen for this package, where the
        // permission can be changed. The negative button only dismisses the dialog.
        builder.setTitle(R.string.music_storage_app_permission_title)
                .setMessage(R.string.music_storage_app_permission_content).setPositiveButton(R.string.gps_app_permission_ok, (dialog, which) -> {
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                    getContext().startActivity(i);
                }).setNegativeButton(R.string.gps_app_permission_no, null);
        // Create and show the dialog
        builder.create().show();
    }
}
