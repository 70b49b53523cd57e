/*
 * Declares the custom tabs service calls as a Binder interface and sends incoming transactions to
 * them. Stub registers itself under the descriptor and answers the interface query with that
 * descriptor. For each known code it checks the caller's interface token, reads the arguments from
 * the parcel in order, calls the matching method, then writes a no-exception header followed by
 * the result. Codes it does not handle go to Binder's default handling.
 */
package customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;

import java.util.List;

/**
 * Binder interface of the custom tabs service; {@link Stub} unpacks incoming transactions.
 */
public interface CustomTabsService extends IInterface {

  boolean warmUp(long flags) throws RemoteException;

  boolean newSession(ICustomTabsCallback callback) throws RemoteException;

  /**
   * When called through Stub, code is the raw int read from the parcel right after the callback
   * binder.
   */
  boolean mayLaunchUrl(ICustomTabsCallback callback, int code, Uri uri, Bundle extras)
      throws RemoteException;

  boolean prepareUrl(ICustomTabsCallback callback, Uri uri) throws RemoteException;

  boolean mayLaunchUrlList(ICustomTabsCallback callback, Uri uri, Bundle extras, List<Bundle> bundles)
      throws RemoteException;

  int sendPostMessage(ICustomTabsCallback callback, String message, Bundle extras) throws RemoteException;

  boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) throws RemoteException;

  /**
   * May return null; Stub writes a presence flag before the bundle so the caller can tell.
   */
  Bundle sendExtraCommand(String command, Bundle args) throws RemoteException;

  abstract class Stub extends Binder implements CustomTabsService {

    private static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";
    /**
     * These codes must match the numbering the client uses when it writes parcels. A mismatch
     * would route a call to the wrong method or misread its arguments.
     */
    private static final int TRANSACTION_warmup = 2;
    private static final int TRANSACTION_newSession = 3;
    private static final int TRANSACTION_mayLaunchUrl = 9;
    private static final int TRANSACTION_mayLaunchUrlList = 4;
    private static final int TRANSACTION_updateVisuals = 6;
    private static final int TRANSACTION_prepareUrl = 7;
    private static final int TRANSACTION_sendPostMessage = 8;
    private static final int TRANSACTION_sendExtraCommand = 5;

    public Stub() {
      // Attaching the interface lets a local queryLocalInterface call with this descriptor return
      // this object directly instead of a proxy.
      this.attachInterface(this, DESCRIPTOR);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      boolean result;
      switch (code) {
        // The standard interface query is answered with the descriptor and skips the interface
        // check.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_warmup:
          // enforceInterface throws if the parcel was not written for this descriptor, before any
          // argument is read.
          data.enforceInterface(DESCRIPTOR);
          result = this.warmUp(data.readLong());
          reply.writeNoException();
          // Booleans are sent as ints, with 1 for true and 0 for false.
          reply.writeInt(result ? 1 : 0);
          return true;
        case TRANSACTION_newSession:
          data.enforceInterface(DESCRIPTOR);
          result = this.newSession(ICustomTabsCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        case TRANSACTION_mayLaunchUrl:
          data.enforceInterface(DESCRIPTOR);
          // Arguments are read in parcel order: callback binder, an int code, then each nullable
          // parcelable. Each parcelable is preceded by a presence int, where nonzero means a value
          // follows and zero yields null.
          result = this.mayLaunchUrl(ICustomTabsCallback.Stub.asInterface(data.readStrongBinder()),
              data.readInt(), data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null,
              data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        case TRANSACTION_mayLaunchUrlList:
          data.enforceInterface(DESCRIPTOR);
          // The optional uri and bundle come first, and the bundle list is read last as a typed
          // list.
          result = this.mayLaunchUrlList(ICustomTabsCallback.Stub.asInterface(data.readStrongBinder()),
              data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null,
              data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null,
              data.createTypedArrayList(Bundle.CREATOR));
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        case TRANSACTION_sendExtraCommand:
          data.enforceInterface(DESCRIPTOR);
          Bundle commandResult =
              this.sendExtraCommand(data.readString(), data.readInt() != 0 ? Bundle.CREATOR
                  .createFromParcel(data) : null);
          reply.writeNoException();
          // A null result bundle is written as a single 0. Otherwise 1 is written, then the
          // bundle, using the return-value write flag.
          if (commandResult != null) {
            reply.writeInt(1);
            commandResult.writeToParcel(reply, 1);
          } else {
            reply.writeInt(0);
          }
          return true;
        case TRANSACTION_updateVisuals:
          data.enforceInterface(DESCRIPTOR);
          result = this.updateVisuals(ICustomTabsCallback.Stub.asInterface(data.readStrongBinder()),
              data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        case TRANSACTION_prepareUrl:
          data.enforceInterface(DESCRIPTOR);
          result = this.prepareUrl(ICustomTabsCallback.Stub.asInterface(data.readStrongBinder()),
              data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        case TRANSACTION_sendPostMessage:
          data.enforceInterface(DESCRIPTOR);
          int postResult = this.sendPostMessage(ICustomTabsCallback.Stub.asInterface(data.readStrongBinder()),
              data.readString(),
              data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          // The int result is written unchanged rather than reduced to 1 or 0.
          reply.writeInt(postResult);
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }
  }
}
