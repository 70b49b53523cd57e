/*
 * Tests the distance-unit choice in three ways: the default from the device's locale, the value
 * stored under settings_distance_unit, and the style read through AppUnitsContext and
 * DistanceUnit. It also tests the conversion factors of the distance, pace and weight converters,
 * plus the DistanceConverter and DurationFormatter helpers. The tests change the JVM-wide default
 * locale and shared preferences, so the locale is restored after each test.
 */
package com.pelvivio.aps.runner.model.appunits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.preference.PreferenceManager;

import com.pelvivio.aps.runner.model.appunits.AppUnitsContext.UnitsStyle;
import com.pelvivio.aps.runner.utils.DistanceConverter;
import com.pelvivio.aps.runner.utils.DistanceUnit;
import com.pelvivio.aps.runner.utils.DurationFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import units.UnitsStore;

/**
 * The imperial/metric choice as the settings keep it and the log and run screens read it, and the
 * factors the units convert with.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUnitsContextTest {

    /**
     * Captured when the test instance is created, before any test changes the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private void storeSetting(String value) {
        // commit() writes synchronously, so a store created right after reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_distance_unit", value).commit();
    }

    @Test
    public void chosenStyleIsWhatTheDistanceDisplaysRead() {
        // nothing chosen: the device's country decides
        Locale.setDefault(Locale.US);
        assertSame(DistanceUnit.imperial, DistanceUnit.current());
        Locale.setDefault(Locale.UK);
        assertSame(DistanceUnit.metric, DistanceUnit.current());

        // A stored "Metric" is read back as METRIC, whatever the locale.
        storeSetting("Metric");
        AppUnitsContext units = new AppUnitsContext(new UnitsStore());
        assertEquals(UnitsStyle.METRIC, units.getUnitsStyle());

        // setUnitsStyle stores the choice, so DistanceUnit and a newly built context both see it.
        units.setUnitsStyle(UnitsStyle.IMPERIAL);
        assertSame(DistanceUnit.imperial, DistanceUnit.current());
        assertEquals(UnitsStyle.IMPERIAL, new AppUnitsContext(new UnitsStore()).getUnitsStyle());

        units.setUnitsStyle(UnitsStyle.METRIC);
        // Once a choice is stored, the US locale no longer makes the units imperial.
        Locale.setDefault(Locale.US);
        assertSame(DistanceUnit.metric, DistanceUnit.current());

        // a value the settings never write is replaced by imperial
        storeSetting("furlongs");
        assertEquals(UnitsStyle.IMPERIAL, new AppUnitsContext(new UnitsStore()).getUnitsStyle());
        // The replacement is also written back to the store, in lower case.
        assertEquals("imperial", new UnitsStore().getSetting("settings_distance_unit"));
    }

    @Test
    public void unitsConvertWithTheMileAndPoundFactors() {
        AppUnitsContext units = new AppUnitsContext(new UnitsStore());

        UnitConverter distance = units.getUnit("Distance");
        // 5 km / 1.609344 is about 3.107 miles; converting to the same style returns the value
        // unchanged.
        assertEquals(5 / 1.609344, distance.convert(5, UnitsStyle.METRIC, UnitsStyle.IMPERIAL), 1e-9);
        assertEquals(1.609344, distance.convert(1, UnitsStyle.IMPERIAL, UnitsStyle.METRIC), 1e-9);
        assertEquals(7.0, distance.convert(7, UnitsStyle.METRIC, UnitsStyle.METRIC), 0);

        // 10 min per mile is 600 / 1.609344 = 372.82 s per km; 5 min per km is 482.80 s per mile
        UnitConverter pace = units.getUnit("Pace");
        assertEquals(600 / 1.609344, pace.convert(600, UnitsStyle.IMPERIAL, UnitsStyle.METRIC), 1e-9);
        // 300 s per km * 1.609344 = 482.8032 s per mile.
        assertEquals(482.8032, pace.convert(300, UnitsStyle.METRIC, UnitsStyle.IMPERIAL), 1e-9);

        // the weight screen's default of 160 lb is 72.57 kg
        UnitConverter weight = units.getUnit("Weight");
        assertEquals(160 / 2.2046226, weight.convert(160, UnitsStyle.IMPERIAL, UnitsStyle.METRIC), 1e-9);
        // 70 kg * 2.2046226 = 154.323582 lb.
        assertEquals(154.323582, weight.convert(70, UnitsStyle.METRIC, UnitsStyle.IMPERIAL), 1e-9);

        // 3 miles * 1609.344 = 4828.032 m; the boolean picks miles (true) or km (false).
        assertEquals(4828.032, DistanceConverter.toMeters(true, 3), 1e-9);
        assertEquals(5000.0, DistanceConverter.toMeters(false, 5), 1e-9);
        assertEquals(3.0, DistanceConverter.fromMeters(true, 4828.032), 1e-9);
        assertEquals(5.0, DistanceConverter.fromMeters(false, 5000), 1e-9);
        assertEquals(154, DistanceConverter.kilogramsToPounds(70));
        // 70 kg gives 154.32 lb and 70.2 kg gives 154.76 lb, so the result is rounded to the
        // nearest pound, not cut off.
        assertEquals(155, DistanceConverter.kilogramsToPounds(70.2)); // 154.76

        // 152 s is 2 min 32 s; 3700 s prints as 61:40, so minutes are not carried into hours.
        assertEquals("02:32", DurationFormatter.formatDuration(152));
        assertEquals("61:40", DurationFormatter.formatDuration(3700));
    }
}
