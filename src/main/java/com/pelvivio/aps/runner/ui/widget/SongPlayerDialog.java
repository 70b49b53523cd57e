/*
 * Builds its whole layout in code and drives one MediaPlayer at a time over an array of MediaStore
 * audio ids. setSongs, or its alias setup, stores the list and the optional playlist, then calls
 * playAt. playAt clamps the index, releases any old player, shows the song's title and artist, and
 * prepares and starts a new player synchronously. The buttons and onCompletion all route back
 * through playAt or togglePause, sharing position, songIds and player. release must run before
 * player is replaced and when the dialog goes away.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;

import app.media.PlaylistSongs;
import app.media.Song;

/**
 * "Now playing" dialog of the music screens: plays the given songs one after the other from a
 * start position, shows the current song, and has previous, play/pause and next buttons. Given a
 * playlist, it also offers to add the current song to it. Playback stops when the dialog is
 * dismissed.
 */
public class SongPlayerDialog extends Dialog implements MediaPlayer.OnCompletionListener {
    private static final String TAG = SongPlayerDialog.class.getSimpleName();

    private final TextView songTitleView;
    private final TextView songArtistView;
    private final Button playPauseButton;
    private final Button addButton;

    private MediaPlayer player;
    private PlaylistSongs playlist;
    private long[] songIds;
    private int position;

    public SongPlayerDialog(Context context) {
        super(context);
        // While the dialog has focus, the volume keys change the music volume rather than the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // 16dp, truncated to whole pixels.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        songTitleView = new TextView(context);
        songArtistView = new TextView(context);
        content.addView(songTitleView);
        content.addView(songArtistView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button previousButton = new Button(context);
        previousButton.setText(R.string.player_previous);
        // The index is passed unchecked and playAt clamps it. Previous on the first song therefore
        // restarts the first song, and next on the last song restarts the last.
        previousButton.setOnClickListener(v -> playAt(position - 1));
        playPauseButton = new Button(context);
        playPauseButton.setOnClickListener(v -> togglePause());
        Button nextButton = new Button(context);
        nextButton.setText(R.string.player_next);
        nextButton.setOnClickListener(v -> playAt(position + 1));
        buttons.addView(previousButton);
        buttons.addView(playPauseButton);
        buttons.addView(nextButton);
        content.addView(buttons);

        addButton = new Button(context);
        addButton.setText(R.string.context_menu_add);
        addButton.setOnClickListener(v -> addCurrentSong());
        content.addView(addButton);

        setContentView(content);
        // Whichever way the dialog closes, the player is stopped and released here.
        setOnDismissListener(dialog -> stop());
    }

    /**
     * Starts playing songIds from the given position.
     *
     * @param title    the dialog's title
     * @param playlist the playlist the current song can be added to, or null for none
     */
    public void setSongs(String title, PlaylistSongs playlist, long[] songIds, int position) {
        setTitle(title);
        this.playlist = playlist;
        this.songIds = songIds;
        // The add button is hidden when there is no playlist; addCurrentSong also checks this
        // itself.
        addButton.setVisibility(playlist != null ? android.view.View.VISIBLE : android.view.View.GONE);
        // Until this runs, songIds is null and every button does nothing, since playAt returns at
        // once.
        playAt(position);
    }

    /**
     * Same as {@link #setSongs(String, PlaylistSongs, long[], int)}.
     */
    public void setup(String title, PlaylistSongs playlist, long[] songIds, int position) {
        setSongs(title, playlist, songIds, position);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The last song ends the playback; the dialog stays open.
        if (songIds != null && position + 1 < songIds.length) {
            playAt(position + 1);
        } else {
            // The completed player is kept rather than released. Pressing play then calls start()
            // on it, which replays the same song from the beginning.
            updatePlayPause();
        }
    }

    private void playAt(int index) {
        // A null or empty list leaves position and any current player untouched.
        if (songIds == null || songIds.length == 0) {
            return;
        }
        // For example, with 5 songs an index of 7 becomes 4 and an index of -1 becomes 0.
        position = Math.max(0, Math.min(index, songIds.length - 1));
        // The old player must be freed before a new one is made, or two songs would play at once.
        release();

        long songId = songIds[position];
        Song song = Song.getSongById(getContext(), songId);
        // An unknown id still tries to play, with a blank title and artist.
        songTitleView.setText(song != null ? song.getTitle() : "");
        songArtistView.setText(song != null ? song.getArtist() : "");

        // The song id is appended to the external audio table's URI, giving the content URI
        // MediaPlayer reads from.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(getContext(), uri);
            player.setOnCompletionListener(this);
            // prepare() is synchronous and runs on the calling thread, so start() can follow
            // directly.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // Any failure, such as a bad id or an unreadable file, is logged and the half-built
            // player released. player is left null, the button shows play, and togglePause will
            // retry through playAt.
            Log.e(TAG, "Cannot play song " + songId, e);
            release();
        }
        updatePlayPause();
    }

    private void togglePause() {
        // There is no player after a failure or a dismiss, so the current song is prepared again
        // from its start.
        if (player == null) {
            playAt(position);
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePlayPause();
    }

    private void updatePlayPause() {
        // A null player counts as not playing.
        boolean playing = player != null && player.isPlaying();
        playPauseButton.setText(playing ? R.string.player_pause : R.string.player_play);
    }

    private void addCurrentSong() {
        if (playlist == null || songIds == null || songIds.length == 0) {
            return;
        }
        // position is always a valid index here, because playAt clamped it when songIds was set.
        boolean added = playlist.addSong(songIds[position]);
        Toast.makeText(getContext(), added ? R.string.toast_playlist_song_added
                : R.string.toast_playlist_songs_add_error, Toast.LENGTH_SHORT).show();
    }

    private void stop() {
        release();
        updatePlayPause();
    }

    private void release() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            // Nulling the field after release is what togglePause and updatePlayPause rely on to
            // see that there is no player.
            player.release();
            player = null;
        }
    }
}
