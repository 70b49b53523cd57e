package app.content;

import java.math.BigDecimal;

/**
 * Converts workout time into a whole count, rounded half up.
 */
public class DecimalRounder {

    public static int computeRoundedValue(double cardioFactor, double workoutHours, double workoutMins) {
        // 6 per hour and 8 per minute, scaled by cardioFactor; e.g. 1 h, 30 min, factor 1.5 gives
        // 9 + 360 = 369.
        final BigDecimal earnedWalruses = new BigDecimal(workoutHours * 6 * cardioFactor + workoutMins * 8 * cardioFactor);
        final BigDecimal roundedWalruses = earnedWalruses.setScale(0, BigDecimal.ROUND_HALF_UP);
        // Values past the int range wrap silently.
        return roundedWalruses.intValue();
    }

}
