package com.pelvivio.aps.runner.util;

/**
 * The unit system a {@link UnitLocale} stands for.
 */
public enum UnitSetting {
    /** Chosen from the device locale */
    AUTO,
    /** US customary units */
    IMPERIAL,
    /** Metric units */
    METRIC
}
