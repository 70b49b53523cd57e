package presenter;

import android.os.Message;

import com.pelvivio.aps.runner.ui.widget.GpsStatusView;

/**
 * Turns the GPS messages of the workout service (RunnerBackgroundService, type in Message.arg1)
 * into the signal quality a scene shows, as WorkoutActivity does: no GPS hides the indicator,
 * waiting for a fix shows it searching, a located fix counts as weak, a fix too coarse for
 * distance as middle and a good fix as strong.
 */
public class DefaultSceneController implements SceneController {

    private static final int MESSAGE_TYPE_GPS_INACTIVE = 196609;
    private static final int MESSAGE_TYPE_GPS_STOPPED = 196610;
    private static final int MESSAGE_TYPE_GPS_UNAVAILABLE = 196611;
    private static final int MESSAGE_TYPE_GPS_LOCATING = 196612;
    private static final int MESSAGE_TYPE_GPS_LOCATED = 196613;
    private static final int MESSAGE_TYPE_GPS_LOST = 196614;
    private static final int MESSAGE_TYPE_GPS_FIXED = 196615;

    private GpsStatusListener listener;
    /** The last status reported, or null before the first GPS message. */
    private GpsStatusView.Status lastStatus;

    @Override
    public void attach(GpsStatusListener listener) {
        this.listener = listener;
        if (listener != null && lastStatus != null) {
            listener.onGpsStatus(lastStatus);
        }
    }

    @Override
    public void detach() {
        this.listener = null;
    }

    @Override
    public void handleMessage(Message message) {
        GpsStatusView.Status status;
        switch (message.arg1) {
            case MESSAGE_TYPE_GPS_INACTIVE:
            case MESSAGE_TYPE_GPS_STOPPED:
            case MESSAGE_TYPE_GPS_UNAVAILABLE:
                status = GpsStatusView.Status.DISABLE;
                break;
            case MESSAGE_TYPE_GPS_LOCATING:
                // The service reports a failed search as locating too, so it waits for a fix.
                status = GpsStatusView.Status.SEARCHING;
                break;
            case MESSAGE_TYPE_GPS_LOCATED:
                status = GpsStatusView.Status.WEAK;
                break;
            case MESSAGE_TYPE_GPS_LOST:
                status = GpsStatusView.Status.MIDDLE;
                break;
            case MESSAGE_TYPE_GPS_FIXED:
                status = GpsStatusView.Status.STRONG;
                break;
            default:
                return;
        }
        lastStatus = status;
        if (listener != null) {
            listener.onGpsStatus(status);
        }
    }
}
