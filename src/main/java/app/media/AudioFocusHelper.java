/*
 * Tracks two independent claims on audio focus, type 1 and type 2, and turns them into one system
 * focus request registered with this listener. requestFocus asks AudioManager only when the
 * requested claim isn't already covered. releaseFocus abandons focus only after both claims are
 * cleared. Focus changes from the system are not handled here but forwarded to the background
 * service.
 */
package app.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.pelvivio.aps.runner.service.RunnerBackgroundService;

import util.ServiceLauncher;

/**
 * Helper class to manage audio focus.
 * <p>
 * Focus type 1 is the primary focus, type 2 the secondary focus.
 *
 * @see android.media.AudioManager
 * @see android.media.AudioManager.OnAudioFocusChangeListener
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    
    private AudioManager audioManager;
    
    private boolean hasSecondaryFocus = false;
    private boolean hasPrimaryFocus = false;
    
    private Context context;
    
    public AudioFocusHelper(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    /**
     * Returns false for an unknown type. Otherwise it returns true unless both claims are now
     * clear, in which case the result is whether abandoning was granted. Example: with both held,
     * releaseFocus(1) keeps focus and returns true; a later releaseFocus(2) abandons it.
     */
    public boolean releaseFocus(int type) {
    	if (type == 1) {
    		hasPrimaryFocus = false;
    	} else if (type == 2) {
    		hasSecondaryFocus = false;
    	} else {
    		return false;
    	}

    	if (!hasPrimaryFocus && !hasSecondaryFocus) {
    		return android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this); 
    	}
    	
    	return true;
    }
    
    public boolean requestFocus(int type) {
    	if (type == 1) {
    		// A type 2 claim already covers a type 1 request, so no second request is made.
    		if (hasPrimaryFocus || hasSecondaryFocus) {
    			return true;
    		}
            
	    	hasPrimaryFocus = android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                // use the music stream
                AudioManager.STREAM_MUSIC,
                // gain temporary focus, other players may duck
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	    	
	    	return hasPrimaryFocus;
    	} else if (type == 2) {
    		if (hasSecondaryFocus) {
    			return true;
    		}
            
	    	hasSecondaryFocus = android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                // use the music stream
                AudioManager.STREAM_MUSIC,
                // gain focus
                AudioManager.AUDIOFOCUS_GAIN);
	    	
	    	return hasSecondaryFocus; 
    	}
    	
    	return false;
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) {
		// The change code travels to the service as an int extra; the two flags here are left
		// unchanged.
		Intent intent = new Intent(context, RunnerBackgroundService.class);
    	intent.putExtra("AUDIO_FOCUS_CHANGED", focusChange);
    	ServiceLauncher.startService(intent, context);
    }
}
