/*
 * Base class for a named converter that maps a value between the imperial and metric styles; only
 * the name is stored.
 */
package com.pelvivio.aps.runner.model.appunits;

public abstract class UnitConverter
{
    private final String name;

    public UnitConverter(String name, AppUnitsContext.UnitsStyle style)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public abstract double convert(double value, AppUnitsContext.UnitsStyle from, AppUnitsContext.UnitsStyle to);

}
