/*
 * A named factory: AppUnitsContext registers it under getName and calls createUnit once.
 */
package com.pelvivio.aps.runner.model.appunits;

public abstract class UnitsDefinition
{
    private final String name;

    public UnitsDefinition(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public abstract UnitConverter createUnit();
}
