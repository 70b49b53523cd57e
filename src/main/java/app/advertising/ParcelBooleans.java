/*
 * These are static helpers used in pairs. A value written with writeBoolean takes one int slot,
 * and readBoolean must read it back at the same position.
 */
package app.advertising;

import android.os.Parcel;

/**
 * Reads and writes booleans in a parcel the way binder interfaces marshal them: as an int,
 * 1 for true and 0 for false.
 */
final class ParcelBooleans {

    private ParcelBooleans() {
    }

    /**
     * Reads a boolean written as an int; any value other than 0 reads as true.
     */
    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    /**
     * Writes a boolean as an int, 1 for true and 0 for false.
     */
    static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
