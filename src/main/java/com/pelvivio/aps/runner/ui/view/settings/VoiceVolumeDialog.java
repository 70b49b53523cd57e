/*
 * Shows a voice-volume seek bar. onCreate loads the saved level from default preferences, with 100
 * when none is stored. User drags update the label. Releasing the bar plays a voice clip from the
 * current trainer at the chosen level. Dismissing releases the player and saves the level. show()
 * routes hardware volume keys to the music stream.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import app.media.VoicePlayer;

public class VoiceVolumeDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnDismissListener {
    private SeekBar seekBar;
    private TextView volumeText;
    /**
     * Last value set by the user. Saved on dismiss even if unchanged.
     */
    private int progress;
    private VoicePlayer volumeHelper;
    private SharedPreferences preferences;

    protected VoiceVolumeDialog(Context context) {
        super(context);
    }

    private void saveVolume() {
        // this saves the main volume level
        preferences.edit().putInt(SettingsKeys.volumeKey, progress).apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voicevolume_layout);

        volumeHelper = new VoicePlayer();

        // get references to shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance());
        progress = preferences.getInt(SettingsKeys.volumeKey, 100);

        // onProgressChanged(), onStartTrackingTouch(), onStopTrackingTouch()
        seekBar = findViewById(R.id.seekBarVoiceVolume);
        seekBar.setOnSeekBarChangeListener(this);
        // The listener is set first, but onProgressChanged ignores changes not made by the user.
        // This is why the label is filled explicitly just below.
        seekBar.setProgress(progress);

        volumeText = findViewById(R.id.textViewVoiceVolume);
        volumeText.setText(getContext().getResources().getString(R.string.format_volume, progress));
        setOnDismissListener(this);
    }

    /**
     * Frees the voice player first and then saves the level, so a clip still playing is stopped on
     * close.
     */
    @Override
    public void onDismiss(DialogInterface arg0) {
        // make sure to free the voice player
        volumeHelper.stopAndRelease();

        // save preference
        saveVolume();
    }

    @Override
    public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
        // Zero shows the volume-off text instead of a percentage-style label.
        if( pFromUser ) {
            progress = pProgress;
            if (progress > 0)
                volumeText.setText(getContext().getResources().getString(R.string.format_volume, progress));
            else
                volumeText.setText(getContext().getResources().getString(R.string.volume_off));

        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        // Without an application instance nothing is played. Otherwise the player volume is set
        // before the clip starts.
        if (app != null) {
            volumeHelper.setVolume(progress);
            volumeHelper.playResource(getContext(), app.getTrainer().getVoiceTrack(18));
        }
    }

    @Override
    public void show() {
        // Android's volume keys then adjust STREAM_MUSIC while the dialog is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.show();
    }
}
