package app.advertising;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Base class for local binder stubs.
 */
public class LocalBinder extends Binder implements IInterface {

    /**
     * A local stub is its own binder.
     */
    @Override
    public IBinder asBinder() {
        return this;
    }
}
