/*
 * Converts a distance to meters from miles (1609.344 m) or kilometers (1000 m) by the imperial
 * flag, and back again, and rounds kilograms to whole pounds.
 */
package com.pelvivio.aps.runner.utils;

import java.math.BigDecimal;

public class DistanceConverter {

    public static double toMeters(boolean isImperial, double distance) {
        if(isImperial)
            return distance*1609.344;
        return distance*1000;
    }

    public static double fromMeters(boolean isImperial, double distance) {
        if(isImperial)
            return distance/1609.344;
        return distance/1000;
    }

    public static int kilogramsToPounds(double kg) {
        // Rounds half up, so 70 kg gives 154.32 pounds and returns 154.
        return new BigDecimal(kg * 2.2046226).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }
}
