/*
 * Shows the workout options preference screen and keeps each entry's summary in step with the
 * stored shared preferences. setupPreferences removes GPS entries depending on the advanced GPS
 * flag and the in-workout argument, then attaches listeners and fills the summaries. The fragment
 * is registered on EventBus from onCreate to onDestroy. A SettingsChangedEvent sets a flag that
 * makes onResume rebuild the whole screen, but only outside a workout. Settings are saved on each
 * pause, and a Flurry session spans onStart to onStop.
 */
package com.pelvivio.aps.runner.fragments;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.UnitSystem;
import com.pelvivio.aps.runner.data.CueTable;
import com.pelvivio.aps.runner.data.TrainerRepository;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.flurry.android.FlurryAgent;

import events.EventBus;
import events.SettingsChangedEvent;
import music.Playlist;
import music.PlaylistLoader;

/**
 * Create settings fragment for the user to select a music playlist and trainer type
 */
public class WorkoutOptionsSettingsFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read from the "ARGS_IN_WORKOUT" argument. It defaults to false when no arguments are given.
     */
    private boolean inWorkout;
    boolean gpsAdvanced;
    private boolean settingsChanged = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Devices below API 11 load a separate preference XML.
        if (Build.VERSION.SDK_INT>=11) {
            addPreferencesFromResource(R.xml.workout_options_settings);
        } else {
            addPreferencesFromResource(R.xml.workout_options_settings_low);
        }

        // Registered here and unregistered in onDestroy, so SettingsChangedEvent arrives even
        // while the fragment is paused.
        EventBus.register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        this.inWorkout = false;
        if (getArguments() != null) {
            inWorkout = getArguments().getBoolean("ARGS_IN_WORKOUT", false);
        }

        // When GPS advanced is off, the fused option is hidden
        gpsAdvanced = getPreferenceManager().getSharedPreferences().
        		getBoolean("settings_gps_advanced", false);

        this.setupPreferences();
        SettingsChangedEvent.reset();
    }

    private void setupPreferences() {
        Preference advanced = findPreference("settings_fused");
        // Without advanced GPS, the fused entry is removed from the "other" group. The same
        // Preference object is still passed to the long-click listener below.
        if (!gpsAdvanced && null!=advanced) {
        	((PreferenceGroup) findPreference("other")).
        		removePreference(advanced);
        }

        // During a workout, the GPS entry is removed along with the fused entry. Fused is removed
        // only when both the GPS entry and the "other" category are found.
        if (inWorkout) {
            PreferenceCategory prcOtherCat = (PreferenceCategory) findPreference("other");
            Preference gpsPrc              = findPreference("settings_gps");

            if (null!=gpsPrc && null!=prcOtherCat) {
            	prcOtherCat.removePreference(gpsPrc);
                Preference fused = findPreference("settings_fused");
                if (fused!=null) {
                	((PreferenceGroup) findPreference("other")).
                		removePreference(fused);
                }
            }
        }
        
        getListView().setOnItemLongClickListener(new PlaylistLongClickListener(
        		this, advanced));
        
        CheckBoxPreference vibrate = (CheckBoxPreference) 
        		findPreference("settings_vibration");
        if (vibrate != null) {
            vibrate.setOnPreferenceChangeListener(new VibrationChangeListener(this));
        }
        Preference trainerPreference = findPreference("settings_trainer");
        if (trainerPreference != null)
            trainerPreference.setOnPreferenceClickListener(new TrainerClickListener(this));

        Preference playlistPreference = findPreference("settings_playlist");
        if (playlistPreference != null)
            playlistPreference.setOnPreferenceClickListener(new PlaylistClickListener(this));
       
        // The null key is never dereferenced, because isFirstRun short-circuits each key.equals
        // test.
        updateSummaries(null, true);
        
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        sp.registerOnSharedPreferenceChangeListener(this);
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        TransparentActionBar mActionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (null!=mActionBar) {
            mActionBar.setCenterText(R.string.settings_header_workout);
            mActionBar.hideRightButton();
        }
        
        // If the settings have changed, rebuild the preference
        // list so the changes will be reflected.
        if (!inWorkout && settingsChanged) {  
            // The existing screen is cleared before the XML is added again, so entries are not
            // duplicated. setupPreferences then reapplies removals, listeners and summaries.
            setPreferenceScreen(null);
            
            if (Build.VERSION.SDK_INT>=11) {
            	addPreferencesFromResource(R.xml.workout_options_settings);
            } else {
            	addPreferencesFromResource(R.xml.workout_options_settings_low);
            }
            this.setupPreferences();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity(), getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        EventBus.unregister(this);
    }
    
    @Override
    public void onPause() {
        ((RunnerAndroidApplication)getActivity().getApplication()).getSettingsHelper().save();
        super.onPause(); 
    }

    public void onEvent(SettingsChangedEvent event) {
        Log.v("WorkoutOSFragment", "onEvent "+event);
        settingsChanged = true;
    }
    
    /**
     * Updates the summaries for the list preferences.
     */
    private void updateSummaries(String key, boolean isFirstRun) {
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        
        // The cues
        if (isFirstRun || key.equals("settings_trainer")) {
        	Preference trainerPref = findPreference("settings_trainer");
			if (null != trainerPref) {
				// Falls back to the default trainer id when none is stored. An id with no matching
				// cue table gives an empty summary.
				String cuesUUID =
					sp.getString("settings_trainer",
							getResources().getString(R.string.default_trainer_id));

				TrainerRepository trainerRepository = new TrainerRepository(getActivity());
				CueTable cueTable = trainerRepository.findCueTable(cuesUUID, null);
				if (null == cueTable) {
					trainerPref.setSummary("");
				} else {
					trainerPref.setSummary(cueTable.getName());
				}
			}
        }
    	
        // Playlist
        if (isFirstRun || key.equals("settings_playlist") ||
        		key.equals("settings_music")) {
			Preference musicPlayListPref = findPreference("settings_playlist");
			if (null != musicPlayListPref) {
				// With music off, the summary reads as no playlist. Otherwise the stored id is
				// loaded, with -1 used when none is stored.
				if (!sp.getBoolean("settings_music", true)) {
					// No music, no playlist to show
					musicPlayListPref.setSummary(R.string.playlist_none);
				} else { // Display the playlist selected by user
					long playlistID =
						sp.getLong("settings_playlist", -1);
					PlaylistLoader pll  = null;
					Playlist pl = null;

					try {
						pll = new PlaylistLoader(this.getActivity());

						if (null != pll) {
							pl = pll.loadPlaylist(playlistID, false);

							if (null == pl) {
								musicPlayListPref.setSummary(R.string.playlist_none);
							} else musicPlayListPref.setSummary(pl.getName());
						}
					} finally {
						// Both the playlist and the loader are closed in finally, even if loading
						// throws.
						if (pl != null) {
							pl.close();
						}
						if (pll != null) {
							pll.close();
						}
					}
				}
			}
        }

        // Distance Unit
        if (isFirstRun || key.equals("settings_distance_unit")) {
        	ListPreference uomPrefs = (ListPreference) findPreference("settings_distance_unit");
        	if (null!=uomPrefs) {
        		String[] uomValues = getResources().getStringArray(R.array.distance_unit_value);   
        		String[] uomLabels = getResources().getStringArray(R.array.distance_unit_label);

        		for (int i=0;i<uomValues.length;++i) {
        			if (uomValues[i].equals(uomPrefs.getValue())) {

        				// The first unit value gets the current system's label appended. For
        				// example, under METRIC its summary is label 0 followed by label 1 in
        				// parentheses, and otherwise label 2 is used.
        				if (0==i) {

        					if (UnitSystem.getCurrent()==UnitSystem.METRIC) {
        						uomPrefs.setSummary( uomLabels[i]+" ("+uomLabels[1]+")" );
        					} else uomPrefs.setSummary( uomLabels[i]+" ("+uomLabels[2]+")" );
        				} else uomPrefs.setSummary( uomLabels[i] );

        				return;
        			}
        		}
        	}
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key) {
        Log.d("WorkoutOSFragment", "Shared preference changed: "+key);
        // Refreshes only the summary that belongs to the changed key.
        updateSummaries(key,false);
    }
}
