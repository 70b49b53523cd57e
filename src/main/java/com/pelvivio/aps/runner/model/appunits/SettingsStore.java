/*
 * Reads and writes string settings by key; AppUnitsContext uses it to keep the units style.
 */
package com.pelvivio.aps.runner.model.appunits;

public interface SettingsStore
{
    String getSetting(String key);

    String setSetting(String key, String value);
}
