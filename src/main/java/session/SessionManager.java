/*
 * A process-wide singleton that holds the settings the dataset API calls read: the environment, an
 * optional base-URL override, the user session that provides cookies, and the app's name and
 * version. Every field is volatile, so a value set on one thread is seen by calls made from
 * another.
 */
package session;

import com.pelvivio.runner.dataset.retrofit.CookieProvider;
import com.pelvivio.runner.dataset.retrofit.config.Environment;

/**
 * Process-wide holder of what the dataset API calls need from the app: the backend environment,
 * the user session that supplies the cookie and user id, and the app's name and version. The
 * Application sets them once at start.
 */
public class SessionManager {

    /**
     * PROD until the app sets another environment.
     */
    private volatile Environment environment = Environment.PROD;
    private volatile String mobileBaseUrl;
    private volatile CookieProvider userSession;
    private volatile String appName;
    private volatile String appVersion;

    /**
     * Holder idiom: the instance is created when getInstance is first called, and class loading
     * makes that creation thread-safe.
     */
    private interface InstanceHolder {
        SessionManager INSTANCE = new SessionManager();
    }

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * The base URL of the dataset API: the one the app sets from its environment setting, else
     * the environment's own.
     */
    public String getMobileBaseUrl() {
        // A null override falls back to the URL of the current environment.
        return mobileBaseUrl != null ? mobileBaseUrl : environment.getMobileBaseUrl();
    }

    public void setMobileBaseUrl(String mobileBaseUrl) {
        this.mobileBaseUrl = mobileBaseUrl;
    }

    /**
     * The session of the signed-in user; its calls throw MissCookieException while nobody is
     * signed in.
     */
    public CookieProvider getSession() {
        // Null until setUserSession is called.
        return userSession;
    }

    public void setUserSession(CookieProvider userSession) {
        this.userSession = userSession;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppInfo(String appName, String appVersion) {
        // Set together, though the two separate volatile writes are not seen as one step by other
        // threads.
        this.appName = appName;
        this.appVersion = appVersion;
    }
}
