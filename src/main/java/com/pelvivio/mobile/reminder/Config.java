package com.pelvivio.mobile.reminder;

/**
 * Class for configuration of upgrade reminder
 *
 * <p><b>Environment Notice</b></p>
 * <p>API endpoint at this moment: </p>
 * <p>{@link Environment#PROD}
 * <p>
 * <p>update this class when add new environment
 *
 * @see UpgradeReminder#initialize(android.app.Application, Config.Environment, String, String, String)
 */
public class Config {

    /**
     * Each constant carries the base URL handed to Retrofit as its baseUrl, so it must be an
     * absolute http or https URL or building the client fails.
     */
    public enum Environment {
        PING("https://mobile-vip.pint.dev.example"),
        INT("https://mobile-vip.int.dev.example"),
        QA("https://mobile-vip.qa.dev.example"),
        REG("https://mobile-vip.reg.dev.example"),
        STAGE("https://mobile-vip.stage.dev.example"),
        PROD("https://mobile.example");

        private String mEndPoint;

        Environment(String endPoint) {
            mEndPoint = endPoint;
        }
    }

    /**
     * API version
     */
    private static final int API_VERSION = 1;

    private Environment mEnv;
    private String mAppName;
    private String mAppVersion;
    private String mUpgradeUrl;
    private boolean mUseV7Support;
    private String mEndPoint;

    /**
     * Defaults to the androidx appcompat dialog; use the five-argument constructor to get the
     * platform dialog instead.
     */
    public Config(Environment env, String appName, String appVersion, String upgradeUrl) {
        mEnv = env;
        mAppName = appName;
        mAppVersion = appVersion;
        mUpgradeUrl = upgradeUrl;
        mUseV7Support = true;
    }

    public Config(Environment env, String appName, String appVersion, String upgradeUrl,
                  boolean useV7Support) {
        mEnv = env;
        mAppName = appName;
        mAppVersion = appVersion;
        mUpgradeUrl = upgradeUrl;
        mUseV7Support = useV7Support;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public int getApiVersion() {
        return API_VERSION;
    }

    /**
     * Without an end point of its own, throws NullPointerException when the config was built with a
     * null environment, since the URL is read from the enum constant.
     */
    public String getEndPoint() {
        return mEndPoint != null ? mEndPoint : mEnv.mEndPoint;
    }

    /** Sets the base URL to use instead of the environment's. */
    public void setEndPoint(String endPoint) {
        mEndPoint = endPoint;
    }

    public String getUpgradeUrl() {
        return mUpgradeUrl;
    }

    public boolean isUseV7Support() {
        return mUseV7Support;
    }


}
