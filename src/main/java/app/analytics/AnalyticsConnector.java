/*
 * Abstraction for sending analytics events and user properties to a backend.
 */
package app.analytics;

import android.os.Bundle;

public interface AnalyticsConnector {
    
    void logEvent(String name, String param, Bundle bundle);
    
    void setUserProperty(String name, String param, Object object);
}
