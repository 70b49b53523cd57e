/*
 * Names the shared-preference keys used by the settings screens as static strings.
 * "settings_trainer" is the key SelectTrainerFragment writes the chosen trainer id under.
 */
package com.pelvivio.aps.runner.ui.view.settings;

public class SettingsKeys {
	public static String volumeKey = "settings_volume";
	public static String trainerKey = "settings_trainer";
	public static String halfwayCueKey = "settings_halfway_cue";
	public static String vibrationKey = "settings_vibration";
	public static String musicKey = "settings_music";
	public static String playlistKey = "settings_playlist";
	public static String shuffleKey = "settings_shuffle";
	public static String repeatKey = "settings_repeat";
	public static String distanceUnitKey = "settings_distance_unit";
}
