/*
 * Builds one process-wide connector around an AppMeasurement instance and forwards events and user
 * properties to it after static checks. getInstance uses double-checked locking on the class
 * object with a volatile field, so concurrent first callers create only one connector. When
 * app.e() returns true, it also subscribes to com.google.firebase.a events and puts the current
 * data collection default into the bundle used to create the measurement. Each event flag is then
 * pushed into the measurement under the same class lock.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.t_2;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;

import java.util.concurrent.ConcurrentHashMap;

import event.EventSubscriber;

public class AppMeasurementConnector implements AnalyticsConnector {
    
    /**
     * Volatile so the unlocked first null check sees a fully constructed connector once another
     * thread has assigned it.
     */
    private static volatile AnalyticsConnector instance;
    private final AppMeasurement measurement;
    
    private AppMeasurementConnector(AppMeasurement measurement) {
        t_2.a(measurement);
        this.measurement = measurement;
        new ConcurrentHashMap<>();
    }
    
    public static AnalyticsConnector getInstance(FirebaseApp app, Context context, EventSubscriber publisher) {
        t_2.a(app);
        t_2.a(context);
        t_2.a(publisher);
        t_2.a(context.getApplicationContext());
        if (instance == null) {
            synchronized (AppMeasurementConnector.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // When this is false, no subscription is made and the measurement is created
                    // from an empty bundle.
                    if (app.e()) {
                        // Forwards changes of the data collection default to the measurement instance
                        publisher.subscribe(com.google.firebase.a.class,
                                Runnable::run,
                                event -> {
                                    boolean enabled = ((com.google.firebase.a) event.getPayload()).a;
                                    // Taking the class lock makes a handler fired on another
                                    // thread wait until the creating block has assigned instance.
                                    synchronized (AppMeasurementConnector.class) {
                                        ((AppMeasurementConnector) instance).measurement.a(enabled);
                                    }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    // Assigned last, after the subscription and bundle are ready, so the unlocked
                    // read never sees a half-configured connector.
                    instance = new AppMeasurementConnector(AppMeasurement.a(context, bundle));
                }
            }
        }
        
        return instance;
    }
    
    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        // A null bundle is replaced with an empty one so the checks and the measurement call below
        // never receive null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        
        // Three gates run in order; if any returns false the event is dropped silently, with
        // nothing thrown or logged.
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
            return;
        }
        
        if (!com.google.firebase.analytics.connector.internal.b.a(name, bundle)) {
            return;
        }
        
        if (!com.google.firebase.analytics.connector.internal.b.a(origin, name, bundle)) {
            return;
        }
        
        com.google.firebase.analytics.connector.internal.b.b(origin, name, bundle);
        this.measurement.logEventInternal(origin, name, bundle);
    }
    
    @Override
    public void setUserProperty(String origin, String name, Object object) {
        // Same silent-drop pattern as logEvent, with two gates before the property reaches the
        // measurement.
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
            return;
        }
        
        if (!com.google.firebase.analytics.connector.internal.b.a(origin, name)) {
            return;
        }
        
        this.measurement.a(origin, name, object);
    }
}
