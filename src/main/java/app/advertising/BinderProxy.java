package app.advertising;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base proxy that forwards transactions to a remote binder
 * using a fixed interface descriptor.
 */
public class BinderProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    /**
     * @param binder original service-binder
     * @param descriptor binder-descriptor
     */
    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /**
     * Sends a transaction to the wrapped binder and returns the reply parcel.
     * The request parcel is always recycled.
     *
     * @param id transaction code
     * @param parcel request parcel
     * @return reply parcel
     * @throws RemoteException
     */
    protected final Parcel transact(int id, Parcel parcel) throws RemoteException {
        // The caller owns the returned reply and must recycle it. The request parcel is always
        // recycled here, even on failure.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(id, parcel, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before the caller reads
            // results.
            reply.readException();
        } catch (RuntimeException ex) {
            reply.recycle();
            throw ex;
        } finally {
            parcel.recycle();
        }
        return reply;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    /**
     * Obtains a parcel with the interface token already written.
     *
     * @return created parcel
     */
    protected final Parcel createRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The service checks this token against its descriptor, so it must be written before any
        // arguments.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }
}
