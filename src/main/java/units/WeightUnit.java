/*
 * Converts body weight between the imperial and metric unit styles; Definition registers it as
 * NAME and creates it in imperial style.
 */
package units;

import com.pelvivio.aps.runner.model.appunits.AppUnitsContext;
import com.pelvivio.aps.runner.model.appunits.UnitConverter;
import com.pelvivio.aps.runner.model.appunits.UnitsDefinition;

/**
 * Body weight in pounds (imperial) or kilograms (metric), registered as "Weight".
 */
public class WeightUnit extends UnitConverter
{
    public static final String NAME = "Weight";

    /**
     * Pounds in one kilogram, the factor DistanceConverter.kilogramsToPounds uses.
     */
    private static final double POUNDS_PER_KG = 2.2046226;

    public WeightUnit(AppUnitsContext.UnitsStyle style)
    {
        super(NAME, style);
    }

    @Override
    public double convert(double value, AppUnitsContext.UnitsStyle from, AppUnitsContext.UnitsStyle to)
    {
        // Only from decides the direction, so any non-imperial from is taken as kilograms. For
        // example, 70 kg * 2.2046226 = 154.323582 lb, and dividing that by 2.2046226 gives 70 kg
        // back.
        if (from == to)
            return value;
        // pounds to kilograms, or kilograms to pounds
        return from == AppUnitsContext.UnitsStyle.IMPERIAL ? value / POUNDS_PER_KG : value * POUNDS_PER_KG;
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
            // A new weight unit starts out in pounds.
            return new WeightUnit(AppUnitsContext.UnitsStyle.IMPERIAL);
        }
    }
}
