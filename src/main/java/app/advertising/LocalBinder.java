package app.advertising;

import android.os.Binder;
import android.os.IInterface;

/**
 * Base class for local binder stubs.
 */
public class LocalBinder extends Binder implements IInterface {
}
