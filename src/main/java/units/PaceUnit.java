/*
 * Converts running pace, a time per distance, between the imperial and metric styles; Definition
 * registers it as NAME with an imperial start style. The factor is applied the opposite way to
 * DistanceUnit, because distance is the denominator.
 */
package units;

import com.pelvivio.aps.runner.model.appunits.AppUnitsContext;
import com.pelvivio.aps.runner.model.appunits.UnitConverter;
import com.pelvivio.aps.runner.model.appunits.UnitsDefinition;

/**
 * Pace as time per mile (imperial) or time per kilometre (metric), registered as "Pace".
 */
public class PaceUnit extends UnitConverter
{
    public static final String NAME = "Pace";

    /**
     * Kilometres in one mile.
     */
    private static final double KM_PER_MILE = 1.609344;

    public PaceUnit(AppUnitsContext.UnitsStyle style)
    {
        super(NAME, style);
    }

    @Override
    public double convert(double value, AppUnitsContext.UnitsStyle from, AppUnitsContext.UnitsStyle to)
    {
        // For example, 600 s per mile / 1.609344 gives about 372.82 s per km, and 360 s per km *
        // 1.609344 gives 579.36384 s per mile.
        if (from == to)
            return value;
        // A mile is longer than a kilometre, so the time per kilometre is the smaller number.
        return from == AppUnitsContext.UnitsStyle.IMPERIAL ? value / KM_PER_MILE : value * KM_PER_MILE;
    }

    public static class Definition extends UnitsDefinition
    {
        public Definition()
        {
            super(NAME);
        }

        @Override
        public UnitConverter createUnit()
        {
            // New pace units start in imperial style.
            return new PaceUnit(AppUnitsContext.UnitsStyle.IMPERIAL);
        }
    }
}
