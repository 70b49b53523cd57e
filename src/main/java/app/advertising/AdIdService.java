/*
 * Declares three binder calls that may throw RemoteException: reading the ad-tracking-limit flag,
 * setting it, and fetching the advertising id string.
 */
package app.advertising;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Advertising-id service interface reached through a binder.
 */
public interface AdIdService extends IInterface {
    boolean isAdTrackingLimited() throws RemoteException;
    boolean setAdTrackingLimited(boolean flag) throws RemoteException;
    String getAdvertisingId() throws RemoteException;
}
