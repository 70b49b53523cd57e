/*
 * Callback through which a scene controller pushes each new GPS signal status.
 */
package presenter;

import com.pelvivio.aps.runner.ui.widget.GpsStatusView;

/**
 * Told the GPS signal quality whenever the workout service reports a change.
 */
public interface GpsStatusListener {

    void onGpsStatus(GpsStatusView.Status status);
}
