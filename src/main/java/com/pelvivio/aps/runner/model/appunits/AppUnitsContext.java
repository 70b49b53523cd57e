/*
 * Keeps a registry of unit converters keyed by name, along with the app-wide imperial or metric
 * choice, which it persists through a SettingsStore. The constructor registers three unit
 * definitions and then reads the stored style. An absent or unrecognized stored value falls back
 * to IMPERIAL. Because the field starts as null, the first setUnitsStyle call always writes the
 * resolved style back to the store.
 */
package com.pelvivio.aps.runner.model.appunits;

import com.pelvivio.aps.runner.ui.view.settings.SettingsKeys;

import java.util.HashMap;
import java.util.Locale;

public class AppUnitsContext
{
    public enum UnitsStyle {IMPERIAL, METRIC}

    /**
     * Keyed by each definition's getName, which is the same name that getUnit expects.
     */
    HashMap<String, Entry> entries;

    private UnitsStyle unitsStyle;

    private SettingsStore store;

    public AppUnitsContext(SettingsStore store)
    {
        this.store = store;
        entries = new HashMap<>();
        registerUnit(new units.DistanceUnit.Definition());
        registerUnit(new units.PaceUnit.Definition());
        registerUnit(new units.WeightUnit.Definition());
        // Must run after store is assigned, because loading reads the setting through it.
        loadUnitsStyle();
    }

    private void loadUnitsStyle()
    {
        String unitsStyleString = store.getSetting(SettingsKeys.distanceUnitKey);
        UnitsStyle unitsStyle;
        if (unitsStyleString == null)
            unitsStyle = UnitsStyle.IMPERIAL;
        else
        {
            // validation
            if (!unitsStyleString.equalsIgnoreCase(UnitsStyle.IMPERIAL.toString()) &&
                    !unitsStyleString.equalsIgnoreCase(UnitsStyle.METRIC.toString()))
            {
                // For example, a stored "Metric" passes the case-insensitive check and becomes
                // METRIC, while a stored "km" is replaced with IMPERIAL.
                unitsStyleString = UnitsStyle.IMPERIAL.toString();
            }
            unitsStyle = UnitsStyle.valueOf(unitsStyleString.toUpperCase(Locale.US));
        }
        setUnitsStyle(unitsStyle);
    }

    public void registerUnit(UnitsDefinition unitsDefinition)
    {
        // The first registration of a name wins; a duplicate is ignored and its createUnit is
        // never called.
        if (!entries.containsKey(unitsDefinition.getName()))
        {
            Entry entry = new Entry(unitsDefinition);
            entries.put(entry.unit.getName(), entry);
        }
    }

    public void saveUnitsStyle()
    {
        store.setSetting(SettingsKeys.distanceUnitKey, unitsStyle.name().toLowerCase());
    }

    public UnitConverter getUnit(String name)
    {
        // For an unregistered name, get returns null and reading .unit throws
        // NullPointerException.
        return entries.get(name).unit;
    }

    public UnitsStyle getUnitsStyle()
    {
        return unitsStyle;
    }

    public void setUnitsStyle(UnitsStyle unitsStyle)
    {
        // Saves only on a change, so setting the same style again does not touch the store.
        if (unitsStyle != this.unitsStyle)
        {
            this.unitsStyle = unitsStyle;
            saveUnitsStyle();
        }
    }

    private static class Entry
    {
        UnitConverter unit;

        public Entry(UnitsDefinition unitsDefinition)
        {
            this.unit = unitsDefinition.createUnit();
        }
    }

}
