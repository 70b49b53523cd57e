/*
 * Manages WebView cookies through the shared CookieManager. removeCookie expires a named cookie
 * for a URL. setSessionCookies writes the passport id and the works cookie from the application's
 * PassportSession. Both create the CookieSyncManager instance before use and call sync after
 * writing, so changes are flushed to storage.
 */
package com.pelvivio.aps.runner.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.passport.data.PassportSession;

public class CookieHelper {
    /**
     * remove session cookie.
     * @param url target url.
     * @param context context.
     * @param cookieName cookieName.
     */
    @SuppressWarnings("deprecation")
    public static void removeCookie(String url, Context context, String cookieName) {
        if (url == null || context == null || TextUtils.isEmpty(cookieName)) {
            return;
        }

        CookieSyncManager.createInstance(context);
        CookieManager cm = CookieManager.getInstance();
        String cookie = cm.getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            // The cookie header is split on ';' into pairs and each pair on '=' to get its trimmed
            // name; every pair whose name matches exactly is expired, so duplicates are all
            // handled.
            String[] cookies = cookie.split(";");
            for (int i = 0; i < cookies.length; i++) {
                String[] cookieInfos = cookies[i].split("=");
                String oldCookieName = cookieInfos[0].trim();

                if (oldCookieName.equals(cookieName)) {
                    // Removal sets an empty value with an expiry at the epoch; for example a
                    // cookie named b becomes "b=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/".
                    String newValue = "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/";
                    String cookiestring = oldCookieName.trim() + newValue;
                    cm.setCookie(url, cookiestring);
                    // The second write adds a domain attribute, so a cookie stored for the whole
                    // domain is expired as well as the host-only one.
                    cm.setCookie(url, cookiestring + "; domain=.runner.example");
                }
            }
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * sets the passport id and session cookie to the url passed
     * @param context context
     * @param url url
     */
    @SuppressWarnings("deprecation")
    public static void setSessionCookies(Context context, String url) {
        PassportSession session = RunnerAndroidApplication.getPassportSession();
        // With no session, nothing is written or synced.
        if (session != null) {
            CookieSyncManager.createInstance(context);
            String activeName ="ACTIVEPASSPORTID";
            String activeWorksName = "ACTIVEWORKSCOOKIE";
            String domain=".runner.example";
            // Both cookies share this suffix, which sets path / and the same domain.
            String cookieManager = "; ; path=/; domain=" + domain + "; ";
            CookieManager cm = CookieManager.getInstance();
            cm.setCookie(url, activeName + "="  + session.getActivePassportId() + cookieManager);
            cm.setCookie(url, activeWorksName + "=" + session.getActiveWorksCookie() + cookieManager);
            CookieSyncManager.getInstance().sync();
            String cookieInfo = "reg url cookie end: " + cm.getCookie(url);
        }
    }
}
