/*
 * Holds only a nested enum of four session-check outcomes; the class has no methods.
 */
package com.pelvivio.aps.runner.utils;

public class ActivePassportTokenRefreshHelper {

    private static final String TAG = ActivePassportTokenRefreshHelper.class.getSimpleName();


    public static enum ASSET_SESSION_VALID_RESULT { 
        ALIVE, 
        LOGOUT,
        EXPIRED_CAN_REFRESH, 
        EXPIRED_CAN_NOT_REFRESH 
    }
}
