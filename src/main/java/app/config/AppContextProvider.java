/*
 * Holds the process-wide configuration in one static holder: the Application, an Environment, a
 * configuration string and the mobile service base URL. init must run before any getter, because
 * every getter reads the holder and throws NullPointerException while it is unset. A later init
 * replaces the whole holder, so nothing from an earlier call carries over.
 */
package app.config;

import android.app.Application;

import com.ralnoro.consumer.spider.config.Environment;

public class AppContextProvider {

    private static ConfigHolder config;

    public static void init(Application application, String configValue, Environment environment) {
        // Derives the base URL from the environment and passes null when no environment is given,
        // so a null environment is accepted.
        init(application, configValue, environment, environment == null ? null : environment.getMobileBaseUrl());
    }

    /**
     * As above, with the base URL of the mobile service that the REST clients call.
     */
    public static void init(Application application, String configValue, Environment environment,
                            String mobileBaseUrl) {
        if (config != null) config = null;
        // This check runs after any earlier holder has been dropped, so a call with a null
        // application leaves the provider unset and later getters throw.
        if (application == null) {
            throw new RuntimeException("Application can not be null");
        }
        config = new ConfigHolder();
        config.setApplication(application);
        config.setEnvironment(environment);
        config.setConfigValue(configValue);
        // The base URL is assigned directly because the holder has no setter for it; it may be
        // null.
        config.mobileBaseUrl = mobileBaseUrl;
    }

    public static Application getApplication() {
        return config.application;
    }

    public static Environment getEnvironment() {
        return config.environment;
    }

    public static String getMobileBaseUrl() {
        return config.mobileBaseUrl;
    }

    public static String getConfigValue() {
        return config.configValue;
    }

    private static class ConfigHolder {
        private Application application;
        private Environment environment;
        private String configValue;
        private String mobileBaseUrl;

        private void setApplication(Application application) {
            this.application = application;
        }

        private void setEnvironment(Environment environment) {
            this.environment = environment;
        }

        private void setConfigValue(String configValue) {
            this.configValue = configValue;
        }
    }

}
