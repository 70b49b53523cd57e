package app.storage2;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Sets up the Realm database used by the app
 */
public class AppEventTracker {

    private static final String C25K_REALM_FILE_NAME = "c25k_realm.realm";
    private static final long C25K_REALM_VERSION = 1L;

    // holder class for lazy instance creation
    private interface InstanceHolder {
        /**
         * Interface fields are static final, so the JVM creates the instance once, on the first
         * getInstance call.
         */
        AppEventTracker INSTANCE = new AppEventTracker();
    }

    public static AppEventTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AppEventTracker() {
    }

    /**
     * Initializes Realm and applies the app's configuration
     */
    public void initRealm(Context context) {
        // Realm must be initialised before a RealmConfiguration.Builder is created.
        Realm.init(context);

        RealmConfiguration.Builder configBuilder = new RealmConfiguration.Builder();
        configBuilder.name(C25K_REALM_FILE_NAME);
        configBuilder.schemaVersion(C25K_REALM_VERSION);
        RealmConfiguration config = configBuilder.build();
        Realm.setDefaultConfiguration(config);
    }

}
