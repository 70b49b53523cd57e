/*
 * Contract between a workout screen and whatever tracks its music playback.
 */
package playback;

import android.content.Context;
import android.os.Message;

/**
 * Keeps a {@link PlayerView} in step with the music playback of the workout.
 */
public interface PlaybackController {

    /**
     * Receives the updates from connect and handleMessage.
     */
    void setView(PlayerView view);

    /**
     * Applies the music setting to the view; called again whenever the setting or the storage
     * permission may have changed.
     */
    void connect(Context context);

    /**
     * Takes a message the workout service sent to the screen; player messages update the view.
     */
    void handleMessage(Message message);
}
