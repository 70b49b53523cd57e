/*
 * Shows the workout settings screen and keeps each control in step with the default shared
 * preferences. On view creation refreshAll reads every stored value into the trainer row, the
 * volume label and the halfway, vibration and music toggles, and each toggle listener writes its
 * change straight back with apply. The fragment registers itself as a preference listener from
 * onActivityCreated until onDestroyView, so volume, trainer and playlist values changed while the
 * screen is shown are re-rendered. Trainer selection runs in a separate activity started for
 * result, after which the rows are rebound and the trainer theme is reapplied. The music options
 * are dimmed and locked while the music toggle is off.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.player.PlaylistManagerActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.trainerStyle.TrainerColorToggle;

import app.media.PlaylistManager;
import app.media.PlaylistSongs;

public class WorkoutOptionsSettingsFragment extends BaseFragment2 implements SharedPreferences.OnSharedPreferenceChangeListener {
    private View             trainerLayout;
    private TextView         trainerText;
    private View             voiceVolumeLayout;
    private TextView         volumeText;
    private TrainerColorToggle halfwayToggle;
    private TrainerColorToggle vibrationToggle;
    private TrainerColorToggle playerToggle;
    private TextView         musicDescText;
    private View             musicOptionsLayout;
    private View             playlistLayout;
    private TextView         playlistNameText;
    private TrainerColorToggle shuffleToggle;
    private TrainerColorToggle repeatToggle;

    /**
     * Set in onCreate, so it is ready before onViewCreated binds the views; every bind method and
     * listener reads or writes through it.
     */
    private SharedPreferences preferences;

    public WorkoutOptionsSettingsFragment() { }

    /**
     * Returns the playlist title shown under the music options. With music switched off (the
     * stored default is on) it returns the none label without opening the playlist store;
     * otherwise it looks up the stored id, defaulting to -1, and keeps the none label when the
     * lookup gives null.
     */
    private String getPlaylistName() {

        String playlistName = getString(R.string.playlist_none);

        if (!this.preferences.getBoolean(SettingsKeys.musicKey, true)) {
            return playlistName;
        }

        long playlistId = this.preferences.getLong(SettingsKeys.playlistKey, -1L);

        PlaylistSongs p     = null;
        PlaylistManager playlistManager = null;
        try {
            playlistManager = new PlaylistManager(getActivity());
            p = playlistManager.getPlaylistById(playlistId, false);

            if (p != null) {
                playlistName = p.getName();
            }

        } finally {

            // Closes both the playlist and the manager even if the lookup throws, each only if it
            // was actually created.
            if (p != null) {
                p.close();
            }

            if (playlistManager != null) {
                playlistManager.close();
            }
        }
        return playlistName;
    }

    private void openPlaylistManager() {
        // Hands the stored playlist id (-1 when none is saved) to the playlist manager under
        // EXTRA_PLAYLIST_ID.
        long playlistId = this.preferences.getLong(SettingsKeys.playlistKey, -1L);

        Intent i = new Intent().setClass(getActivity(), PlaylistManagerActivity.class);
        i.putExtra("EXTRA_PLAYLIST_ID", playlistId);

        startActivity(i);
    }

    private void openTrainerSelector() {
        // Clicks that arrive while the fragment is not resumed are dropped, so no selector is
        // started from a paused or leaving screen.
        if (!isResumed())
            return;

        Intent i = new Intent(getActivity(), SettingsSelectTrainerActivity.class);
        // Request code 4097 is the one onActivityResult checks to rebind the screen after the
        // selector closes.
        startActivityForResult(i, 4097);
    }

    private void showVolumeDialog() {
        VoiceVolumeDialog dialog = new VoiceVolumeDialog(getActivity());
        dialog.show();
    }

    private void refreshAll() {
        bindTrainer();
        bindVolume();
        bindHalfwayToggle();
        bindVibrationToggle();
        bindMusicToggle();
    }

    private void bindHalfwayToggle() {
        // The halfway cue defaults to on when nothing is stored; each change is saved at once with
        // apply.
        halfwayToggle.setChecked(this.preferences.getBoolean(SettingsKeys.halfwayCueKey, true));
        halfwayToggle.setOnCheckedChangeListener(isChecked -> preferences.edit().putBoolean(SettingsKeys.halfwayCueKey, isChecked).apply());
    }

    private void bindMusicToggle() {
        boolean isEnable = this.preferences.getBoolean(SettingsKeys.musicKey, true);

        // Lays out the options before the toggle state is set; the listener below reruns
        // bindMusicOptions on every change, so the dimming and clickability follow the toggle.
        bindMusicOptions(isEnable);
        playerToggle.setChecked(isEnable);
        musicDescText.setText(isEnable
                ? R.string.settings_music_summary_on
                : R.string.settings_music_summary_off);

        playerToggle.setOnCheckedChangeListener(isChecked -> {
            preferences.edit()
                    .putBoolean(SettingsKeys.musicKey, isChecked)
                    .apply();

            bindMusicOptions(isChecked);
        });
    }

    private void refreshPlaylistName() {
        this.playlistNameText.setText(getPlaylistName());
    }

    private void bindTrainer() {
        // Reads the trainer from the application instance, not from preferences; trainer key
        // changes reach onSharedPreferenceChanged, which calls this again.
        final Trainer selected   = RunnerAndroidApplication.getInstance().getTrainer();
        trainerText.setText(selected.getName());

        trainerLayout.setOnClickListener(v -> openTrainerSelector());
    }

    /**
     * Asks the hosting activity to reapply the trainer theme, passing null; the host must be a
     * RunnerCompatBaseActivity or the cast throws.
     */
    private void applyTrainerSelection() {
        ((RunnerCompatBaseActivity)this.getActivity()).applyTrainerTheme((Trainer) null);
    }

    private void bindVibrationToggle() {

        vibrationToggle.setChecked(preferences.getBoolean(SettingsKeys.vibrationKey, false));
        vibrationToggle.setOnCheckedChangeListener(isChecked -> {
            preferences.edit().putBoolean(SettingsKeys.vibrationKey, isChecked).apply();

            // Turning vibration on gives a 300 ms buzz as immediate feedback; turning it off only
            // saves the value.
            if (isChecked) {
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
            }
        });
    }

    private void bindVolume() {
        // Volume defaults to 100. Any positive value, e.g. 75, is shown through format_volume with
        // that number; 0 or below shows the volume-off label instead.
        int volume = this.preferences.getInt(SettingsKeys.volumeKey, 100);

        final String volumeText = volume > 0
                ? getString(R.string.format_volume, volume)
                : getString(R.string.volume_off);

            this.volumeText.setText(volumeText);

        voiceVolumeLayout.setOnClickListener(v -> showVolumeDialog());
    }

    /**
     * Called on first bind and on every music toggle change. It rebinds the playlist row, shuffle
     * and repeat each time, so their listeners are replaced rather than stacked.
     */
    private void bindMusicOptions(boolean enabled) {
        if (enabled) {
            this.musicOptionsLayout.setAlpha(1f);

            this.playlistLayout.setOnClickListener(v -> openPlaylistManager());

            shuffleToggle.setEnabled(true);
            repeatToggle.setEnabled(true);

        } else {
            // In the disabled state the group is drawn at half opacity and its controls stop
            // responding.
            this.musicOptionsLayout.setAlpha(0.5f);

            this.playlistLayout.setOnClickListener(null);
            // Needed because setOnClickListener, even with null, marks the view clickable again.
            this.playlistLayout.setClickable(false);            //this is to enforce the click off.

            shuffleToggle.setEnabled(false);
            repeatToggle.setEnabled(false);
        }

        // When music is off, getPlaylistName returns the none label, so the row reads none while
        // disabled.
        refreshPlaylistName();

        // Shuffle defaults to on and repeat to off; their stored values are shown even while the
        // toggles are disabled.
        shuffleToggle.setChecked(preferences.getBoolean(SettingsKeys.shuffleKey, true));
        shuffleToggle.setOnCheckedChangeListener(isChecked -> preferences.edit().putBoolean(SettingsKeys.shuffleKey, isChecked).apply());

        repeatToggle.setChecked(preferences.getBoolean(SettingsKeys.repeatKey, false));
        repeatToggle.setOnCheckedChangeListener(isChecked -> preferences.edit().putBoolean(SettingsKeys.repeatKey, isChecked).apply());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hardware volume keys on this screen adjust the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Paired with the unregister call in onDestroyView.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Rebinds whatever the result code is, so a cancelled selector also refreshes the screen.
        if (requestCode == 4097) {
            refreshAll();

            applyTrainerSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RunnerAndroidApplication c = RunnerAndroidApplication.getInstance();
        // Uses the application object as the context. This must run before onViewCreated, whose
        // refreshAll reads these preferences.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(c);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_workout_options, container, false);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes away, because the change handlers below write into
        // views that are no longer valid after this point.
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        RunnerAndroidApplication app = (RunnerAndroidApplication) getActivity().getApplication();
        // Stops the application-wide volume controller whenever this screen pauses, before the
        // fragment's own pause handling.
        app.getVolumeController().stop();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header belongs to the hosting activity; a host without a transparentActionBar view
        // is left untouched.
        TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar == null)
            return;

        actionBar.setCenterText(R.string.settings_header_workout);
        actionBar.refresh();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Keys are matched ignoring case; only the volume, trainer and playlist keys cause a
        // rebind, and any other key changes nothing.
        if (SettingsKeys.volumeKey.equalsIgnoreCase(key)) {
            bindVolume();
        } else if (SettingsKeys.trainerKey.equalsIgnoreCase(key)) {
            // A trainer change both rewrites the trainer name and reapplies the activity theme.
            bindTrainer();
            applyTrainerSelection();
        } else if (SettingsKeys.playlistKey.equalsIgnoreCase(key)) {
            refreshPlaylistName();
        } else if (SettingsKeys.distanceUnitKey.equalsIgnoreCase(key)) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every view lookup must finish before refreshAll, which writes into each of these views.
        this.trainerLayout = view.findViewById(R.id.layout_trainer);
        this.trainerText = view.findViewById(R.id.text_view_trainer);
        this.voiceVolumeLayout = view.findViewById(R.id.layout_voice_volume);
        this.volumeText = view.findViewById(R.id.text_view_desc_volume);
        this.halfwayToggle = view.findViewById(R.id.toggle_halfway);
        this.vibrationToggle = view.findViewById(R.id.toggle_vibration);
        this.playerToggle = view.findViewById(R.id.toggle_player);
        this.musicDescText = view.findViewById(R.id.text_view_music_desc);
        this.musicOptionsLayout = view.findViewById(R.id.layout_group_music_options);
        this.playlistLayout = view.findViewById(R.id.layout_playlist);
        this.playlistNameText = view.findViewById(R.id.text_view_play_list_name);
        this.shuffleToggle = view.findViewById(R.id.toggle_shuffle);
        this.repeatToggle = view.findViewById(R.id.toggle_repeat);

        refreshAll();
        applyTrainerSelection();
    }
}
