package app.advertising;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub for the 'com.google.android.gms.ads.identifier.internal.IAdvertisingIdService' interface.
 * Returns the local implementation if one exists, otherwise a proxy to the remote binder.
 */
public abstract class AdIdServiceStub extends LocalBinder implements AdIdService {

    /**
     * Returns null for a null binder, so callers must check before use.
     */
    public static AdIdService asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iinterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        // A binder in the same process gives its local object directly; otherwise every call goes
        // through a parcel proxy.
        return iinterface instanceof AdIdService ? (AdIdService) iinterface : new AdIdServiceProxy(binder);
    }
}
