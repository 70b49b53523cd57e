package app.content;

import java.math.BigDecimal;

/**
 * Converts weight and workout time into whole calories, rounded half up.
 */
public class DecimalRounder {

    public static int computeRoundedValue(double weight, double normalHours, double intervalHours) {
        // 6 per normal hour and 8 per interval hour, scaled by weight; e.g. weight 70, 1 h normal
        // and 0.5 h interval give 420 + 280 = 700.
        final BigDecimal calories = new BigDecimal(normalHours * 6 * weight + intervalHours * 8 * weight);
        final BigDecimal roundedCalories = calories.setScale(0, BigDecimal.ROUND_HALF_UP);
        // Values past the int range wrap silently.
        return roundedCalories.intValue();
    }

}
