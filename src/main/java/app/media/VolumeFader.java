/*
 * Changes a MediaPlayer's volume between a reduced level and full level over half a second,
 * stepping every 20 ms on the handler's thread. fadeIn and fadeOut restart the clock and schedule
 * fadeRunnable. That runnable interpolates on a linear scale from 0.8 to 1.0 and maps the value
 * onto the player's gain. cancel stops the steps at the current level.
 */
package app.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;

public class VolumeFader {
    /**
     Fades the player volume in or out
     **/
    private final static long FADE_DURATION = 500; // milliseconds
    private final static float FADEOUT_MAX = 0.8f;
    /**
     * Equals 1 - FADEOUT_MAX, so both directions cover the same 0.8 to 1.0 range.
     */
    private final static float FADEIN_DELTA = 0.2f;

    private MediaPlayer player;
    private Handler handler = new Handler();
    private long startTime = 0;
    private float volume = 1.0f;

    private boolean fadingIn = false;

    public VolumeFader(MediaPlayer player) {
        this.player = player;
    }

    private void stopFadeCallbacks() {
        handler.removeCallbacks(fadeRunnable);
    }

    public void cancel() {
        stopFadeCallbacks();
    }

    public void fadeOut() {
        startFade(false);
    }

    public void fadeIn() {
        startFade(true);
    }

    private void startFade(boolean fadeIn) {
        handler.removeCallbacks(fadeRunnable);

        fadingIn = fadeIn;

        startTime = SystemClock.elapsedRealtime();

        // run the first update 20 ms later
        handler.postDelayed(fadeRunnable, 20);
    }

    private Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            long timeDelta = SystemClock.elapsedRealtime() - startTime;

            // Once the duration has passed, the value snaps to its end point and no further step
            // is posted, which ends the fade.
            if (timeDelta >= FADE_DURATION) {
                if (fadingIn)
                    volume = 1;
                else
                    volume = FADEOUT_MAX;
            } else {
                // update again in 20 ms
                handler.postDelayed(fadeRunnable, 20);

                if (fadingIn)
                    volume = FADEOUT_MAX + FADEIN_DELTA * timeDelta / (float) FADE_DURATION;
                else
                    volume = 1 - FADEIN_DELTA * timeDelta / (float) FADE_DURATION;
            }

            if (player != null) {
                // Map the linear fade value onto an exponential volume curve
                final float volumeF = (float) Math.pow(10, volume * 5) / 100000;
                player.setVolume(volumeF, volumeF);
            }
        }
    };
}
