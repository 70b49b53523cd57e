/*
 * Mirrors the workout service's music player into a PlayerView. connect reads the setting and
 * permission and pushes them, with the last known title, to the view; handleMessage maps each
 * player message to a view update. Title and availability are cached so a view set later shows
 * them on the next connect.
 */
package playback;

import static com.pelvivio.aps.runner.service.RunnerBackgroundService.*;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import app.content.PermissionHelper;

/**
 * Playback controller for the music that RunnerBackgroundService plays. The music setting
 * ("settings_music", on by default) and the storage permission decide whether there is playback;
 * the service's player messages (type in Message.arg1, text in the data bundle) give the play or
 * pause state, the song title and its album art.
 */
public class ServicePlaybackController implements PlaybackController {

    private final Context context;
    private PlayerView view;
    /**
     * Set by connect only; false until connect first runs.
     */
    private boolean playbackAvailable;
    /** Title of the song playing, or null. */
    private String title;

    public ServicePlaybackController(Context context) {
        this.context = context;
    }

    @Override
    public void setView(PlayerView view) {
        this.view = view;
    }

    @Override
    public void connect(Context context) {
        // A null argument falls back to the context given at construction.
        Context source = context != null ? context : this.context;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(source);
        boolean musicEnabled = preferences.getBoolean("settings_music", true);
        playbackAvailable = musicEnabled
                && PermissionHelper.hasPermission(source, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Availability is stored before this check, so a later view sees it through handleMessage
        // and the next connect.
        if (view == null) {
            return;
        }
        // Active follows the setting alone, while visibility also needs the permission: music on
        // without the permission gives active true and a hidden bar.
        view.setPlaybackActive(musicEnabled);
        view.setPlayerVisible(playbackAvailable);
        view.setTitle(title, playbackAvailable);
    }

    @Override
    public void handleMessage(Message message) {
        // Without a view, messages are dropped, title changes included, so the cached title stays
        // as it was.
        if (view == null) {
            return;
        }
        switch (message.arg1) {
            case MESSAGE_TYPE_PLAYER_STARTED:
            case MESSAGE_TYPE_PLAYER_PLAYING:
                view.setPaused(false);
                break;
            case MESSAGE_TYPE_PLAYER_PAUSED:
            case MESSAGE_TYPE_PLAYER_STOPPED:
                view.setPaused(true);
                break;
            case MESSAGE_TYPE_PLAYER_TRACKCHANGED:
                // A stopped player sends the message without a title.
                title = message.getData().getString(BUNDLE_KEY_STRING_PARAMETER);
                view.setTitle(title, playbackAvailable);
                break;
            case MESSAGE_TYPE_PLAYER_TRACKART:
                // Artwork is not cached; a view set later has none until the next art message.
                view.setArtwork(message.getData().getString(BUNDLE_KEY_STRING_PARAMETER));
                break;
            default:
                break;
        }
    }
}
