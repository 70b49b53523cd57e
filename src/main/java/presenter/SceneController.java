package presenter;

import android.os.Message;

/**
 * Feeds a scene of the run screen with what every scene shows from the workout service's messages.
 */
public interface SceneController {

    /**
     * From now on the listener is told; it is told the last known state at once.
     */
    void attach(GpsStatusListener listener);

    /**
     * Stops telling the attached listener.
     */
    void detach();

    /**
     * Takes a message the workout service sent to the screen.
     */
    void handleMessage(Message message);
}
