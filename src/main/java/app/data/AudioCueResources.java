/*
 * Maps a cue group number to a raw audio resource name and looks up its resource id at runtime.
 * Unknown groups return -1.
 */
package app.data;

import android.content.Context;
import android.util.SparseArray;

public class AudioCueResources {
	public final static SparseArray<String> audioNames = new SparseArray<String>();
	
	static {
		audioNames.put(1, "pace_descr");
		audioNames.put(2, "fast_run_descr");
		audioNames.put(3, "tempo_run_descr");
		audioNames.put(4, "steady_run_descr");
	}
	
	public static int getAudioResourceId(Context context, int group) {
		String audioName = audioNames.get(group);
		if (audioName == null) {
			return -1;
		}
		// The name is resolved by string at runtime. getIdentifier returns 0 when no such raw
		// resource exists, so a missing cue gives 0, not -1.
		int resourceId = context.getResources().getIdentifier("raw/audio_general_" + audioName, null, context.getPackageName());
		return resourceId;
	}
}
