package app.advertising;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy that calls the advertising-id service over its binder.
 */
public final class AdIdServiceProxy extends BinderProxy implements AdIdService {

    AdIdServiceProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    /**
     * Transaction 6; reads a boolean from the reply.
     */
    @Override
    public final boolean isAdTrackingLimited() throws RemoteException {
        // The reply is recycled here after reading, since transact hands ownership to the caller.
        Parcel parcel = transact(6, createRequestParcel());
        boolean result = ParcelBooleans.readBoolean(parcel);
        parcel.recycle();
        return result;
    }

    /**
     * Transaction 2; always writes true as the argument, regardless of the flag.
     */
    @Override
    public final boolean setAdTrackingLimited(boolean flag) throws RemoteException {
        Parcel parcel = createRequestParcel();
        // The flag argument is never sent; the service always receives true.
        ParcelBooleans.writeBoolean(parcel, true);
        Parcel reply = transact(2, parcel);
        boolean flagResult = ParcelBooleans.readBoolean(reply);
        reply.recycle();
        return flagResult;
    }

    /**
     * Transaction 1; reads the advertising id string from the reply.
     */
    @Override
    public final String getAdvertisingId() throws RemoteException {
        Parcel parcel = transact(1, createRequestParcel());
        // The reply may hold a null string, which is returned as is.
        String result = parcel.readString();
        parcel.recycle();
        return result;
    }
}
