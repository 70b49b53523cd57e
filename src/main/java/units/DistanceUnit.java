/*
 * Converts distances between the imperial and metric unit styles for the app's units framework.
 * The nested Definition registers the unit under NAME and creates it in imperial style.
 */
package units;

import com.pelvivio.aps.runner.model.appunits.AppUnitsContext;
import com.pelvivio.aps.runner.model.appunits.UnitConverter;
import com.pelvivio.aps.runner.model.appunits.UnitsDefinition;

/**
 * Distance in miles (imperial) or kilometres (metric), registered as "Distance".
 */
public class DistanceUnit extends UnitConverter
{
    public static final String NAME = "Distance";

    /**
     * Kilometres in one mile.
     */
    private static final double KM_PER_MILE = 1.609344;

    public DistanceUnit(AppUnitsContext.UnitsStyle style)
    {
        super(NAME, style);
    }

    @Override
    public double convert(double value, AppUnitsContext.UnitsStyle from, AppUnitsContext.UnitsStyle to)
    {
        // Equal styles return the value unchanged. Otherwise only from is checked, so any
        // non-imperial from is treated as kilometres. For example, 5 miles give 8.04672 km, and 10
        // km give about 6.2137 miles.
        if (from == to)
            return value;
        // miles to kilometres, or kilometres to miles
        return from == AppUnitsContext.UnitsStyle.IMPERIAL ? value * KM_PER_MILE : value / KM_PER_MILE;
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
            // A freshly created distance unit starts in imperial style.
            return new DistanceUnit(AppUnitsContext.UnitsStyle.IMPERIAL);
        }
    }
}
