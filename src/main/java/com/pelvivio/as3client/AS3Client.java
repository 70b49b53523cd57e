package com.pelvivio.as3client;

import com.android.volley.RequestQueue;

import request.EventSearchRequestListeners;

/**
 * This class provides a static reference to an initialized <code>VolleyRequestManager</code>
 * and a static <code>addRequest</code> method that can be used to send request
 * objects out via Volley without having worry about how Volley has been setup.
 *
 */
public class AS3Client
{
    /**
     * This singleton is created when the class loads, but it cannot send requests until init
     * supplies a queue.
     */
    public static VolleyRequestManager client = VolleyRequestManager.getInstance();
    private static String environmentUrl;
    public static enum ConfigEnvironment {
        INT, QA, STAGE, PROD, REG, PINT
    };

    /**
     * Must be called before addRequest, otherwise the manager has no queue to add to.
     */
    public static void init(RequestQueue requestQueue,String environment) {
        client.start(requestQueue, environmentUrl != null ? environmentUrl : getEnvironmentUrl(environment));
    }

    /**
     * Sets the feed URL that init uses instead of the named environment's.
     */
    public static void setEnvironmentUrl(String url) {
        environmentUrl = url;
    }
    public static String getEnvironmentUrl(String env) {
        // valueOf throws IllegalArgumentException for a name outside the enum and
        // NullPointerException for null. The default branch is never reached.
        ConfigEnvironment environment = ConfigEnvironment.valueOf(env);

        String url = null;

        switch(environment) {
            case INT:
                url  = "https://awmobile-vip.int.aw.dev.activenetwork.com/feed";
                break;
            case QA:
                url  = "https://awmobile-vip.qa.aw.dev.activenetwork.com/feed";
                break;
            case STAGE:
                url  = "https://awmobile-vip.stage.aw.dev.activenetwork.com/feed";
                break;
            case PROD:
                url = "https://awmobile.pelvivio.com/feed";
                break;
            case REG:
                url  = "https://awmobile-vip.reg.aw.dev.activenetwork.com/feed";
                break;
            case PINT:
                url  = "https://awmobile-vip.pint.aw.dev.activenetwork.com/feed";
                break;
            default:
                throw new IllegalArgumentException("Unsupported Assert Service Environment Configuration");
        }
        return  url;
    }

    /**
     * Returns the request's sequence number, which is assigned once the queue accepts it.
     */
    public static int addRequest(EventSearchRequestListeners request) {
        return client.add(request);
    }

    public static String getUrl()
    {
        return client.getCustomUrl();
    }
}
