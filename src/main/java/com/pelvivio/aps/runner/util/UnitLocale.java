/*
 * Wraps one UnitSetting as a Parcelable so a unit choice can be passed in intents and bundles,
 * with shared instances for auto, imperial and metric. Parcelling writes the setting with
 * writeSerializable and the private Parcel constructor reads it back, so an unparcelled object is
 * a new instance. equals and hashCode depend only on the setting.
 */
package com.pelvivio.aps.runner.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A dimension unit locale type to base metric conversion on.
 */
public class UnitLocale implements Parcelable {
    /**
     * Auto selected unit system
     */
    public static UnitLocale autoLocale = new UnitLocale(UnitSetting.AUTO);

    /**
     * US Customary unit system
     */
    public static UnitLocale imperialLocale = new UnitLocale(UnitSetting.IMPERIAL);

    /**
     * Metric unit system
     */
    public static UnitLocale metricLocale = new UnitLocale(UnitSetting.METRIC);

    private UnitSetting unitSetting;

    private UnitLocale(UnitSetting unitSetting) {
        this.unitSetting = unitSetting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only state written; the Parcel constructor must read the same single value back.
        dest.writeSerializable(unitSetting);
    }

    public static final Parcelable.Creator<UnitLocale> CREATOR
            = new UnitLocaleCreator();

    private static class UnitLocaleCreator implements Parcelable.Creator<UnitLocale> {

        public UnitLocale createFromParcel(Parcel in) {
            return new UnitLocale(in);
        }

        public UnitLocale[] newArray(int size) {
            return new UnitLocale[size];
        }
    }

    private UnitLocale(Parcel in) {
        unitSetting = (UnitSetting) in.readSerializable();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnitLocale that = (UnitLocale) o;

        // Compared with ==, so two objects are equal exactly when they hold the same setting
        // reference.
        return unitSetting == that.unitSetting;

    }

    @Override
    public int hashCode() {
        return unitSetting.hashCode();
    }

    @Override
    public String toString() {
        return "UnitLocale{" +
                "mUnitSetting=" + unitSetting +
                '}';
    }
}
