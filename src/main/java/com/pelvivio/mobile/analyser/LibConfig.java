package com.pelvivio.mobile.analyser;

/**
 * Settings passed to AnalyticsManager.init; the environment chooses the analytics base URL.
 */
public class LibConfig {

    private String appName;
    private int configVersion;
    private Environment environment;
    private String apiKey;
    private String endpoint;

    public LibConfig(Environment environment, String appName, int configVersion, String apiKey) {
        this.environment = environment;
        this.appName = appName;
        this.configVersion = configVersion;
        this.apiKey = apiKey;

    }

    public String getAppName() {
        return appName;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public String getEndpoint() {
        // Without an endpoint of its own, a null environment makes this throw a
        // NullPointerException when a service is created.
        return endpoint != null ? endpoint : environment.mEndPoint;
    }

    /** Sets the base URL to use instead of the environment's. */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getApiKey() {
        return apiKey;
    }

    public enum Environment {
        PING("https://analytics-pint.example"),
        INT("https://analytics-int.example"),
        QA("https://analytics-qa.example"),
        REG("https://analytics-reg.example"),
        STAGE("https://analytics-stage.example"),
        PROD("https://analytics.example");

        private String mEndPoint;

        Environment(String endPoint) {
            mEndPoint = endPoint;
        }
    }
}
