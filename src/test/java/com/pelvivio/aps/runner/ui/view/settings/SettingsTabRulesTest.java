/*
 * Checks settings rules without opening any screen. It covers the units value that AppUnitsContext
 * and DistanceUnit read and write in the default shared preferences, the unit conversion factors,
 * an environment choice surviving a rebuilt EnvironmentManager, and the export and import of the
 * workout log. Both helpers reach the one Robolectric application, so a value written by one
 * object is the value the next object reads within a test. The environment tests build new
 * managers through reflection and always put the running singleton back afterwards.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.EnvironmentManager;
import com.pelvivio.aps.runner.model.appunits.AppUnitsContext;
import com.pelvivio.aps.runner.model.appunits.AppUnitsContext.UnitsStyle;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

import app.data.TrainingPlan;
import app.data.Workout;
import app.data.WorkoutUserData;
import dataexport.ExportHelper;
import units.UnitsStore;

/**
 * The settings tab's rules: the units choice and what reads it, the environment switch, and the
 * backup of the workout log.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabRulesTest {

    private static RunnerAndroidApplication app() {
        return (RunnerAndroidApplication) RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void theUnitsChoiceIsTheOneTheDistanceDisplaysRead() {
        // The value is stored before AppUnitsContext is built, so the constructor's read is what
        // is checked; commit makes the write synchronous.
        preferences().edit().putString(SettingsKeys.distanceUnitKey, "metric").commit();
        AppUnitsContext units = new AppUnitsContext(new UnitsStore());
        assertEquals(UnitsStyle.METRIC, units.getUnitsStyle());
        assertSame(DistanceUnit.metric, DistanceUnit.fromPreferences(app()));

        // Setting the style writes the lowercase name back to the same key, which DistanceUnit
        // then reads.
        units.setUnitsStyle(UnitsStyle.IMPERIAL);
        assertEquals("imperial", preferences().getString(SettingsKeys.distanceUnitKey, null));
        assertSame(DistanceUnit.imperial, DistanceUnit.fromPreferences(app()));

        // a value that is no units style is replaced by imperial
        preferences().edit().putString(SettingsKeys.distanceUnitKey, "furlongs").commit();
        // Building a context over the unknown value both reports imperial and rewrites the stored
        // string, as the next line shows.
        assertEquals(UnitsStyle.IMPERIAL, new AppUnitsContext(new UnitsStore()).getUnitsStyle());
        assertEquals("imperial", preferences().getString(SettingsKeys.distanceUnitKey, null));
    }

    @Test
    public void weightAndDistanceConvertBetweenTheUnitStyles() {
        AppUnitsContext units = new AppUnitsContext(new UnitsStore());
        // 1 lb = 0.45359237 kg, 1 mile = 1.609344 km
        assertEquals(72.5747792, units.getUnit("Weight").convert(160, UnitsStyle.IMPERIAL, UnitsStyle.METRIC), 1e-4);
        assertEquals(154.3236, units.getUnit("Weight").convert(70, UnitsStyle.METRIC, UnitsStyle.IMPERIAL), 1e-3);
        // 5 × 1.609344 = 8.04672 km, and 5 / 1.609344 = 3.10686 miles.
        assertEquals(8.04672, units.getUnit("Distance").convert(5, UnitsStyle.IMPERIAL, UnitsStyle.METRIC), 1e-6);
        assertEquals(3.10686, units.getUnit("Distance").convert(5, UnitsStyle.METRIC, UnitsStyle.IMPERIAL), 1e-5);
        // Converting to the same style returns the value unchanged, checked with zero tolerance.
        assertEquals(160, units.getUnit("Weight").convert(160, UnitsStyle.IMPERIAL, UnitsStyle.IMPERIAL), 0);
    }

    /**
     * An EnvironmentManager built from scratch, as at the next start, over an environment list of
     * PROD and QA (the app's resources hold PROD only).
     */
    private static EnvironmentManager startedWithProdAndQa() throws Exception {
        Application real = app();
        Resources base = real.getResources();
        // Resources over the real assets, metrics and configuration, with only the two environment
        // arrays replaced. Names and base URLs pair by position, so index 1 is QA with its own
        // URL.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.environments) {
                    return new String[] {"PROD", "QA"};
                }
                if (id == R.array.environments_mobile_service_base_urls) {
                    return new String[] {"http://prod.example", "http://qa.example"};
                }
                return super.getStringArray(id);
            }
        };
        // The instance initializer attaches the real application as the base context. Everything
        // except getResources, preferences included, therefore goes to the real app, so a choice
        // saved by one built manager is read by the next.
        Application host = new Application() {
            {
                attachBaseContext(real);
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // The static instance field is cleared before getInstance is called with host. The finally
        // block restores it whether or not the build throws, so the rest of the app keeps the
        // manager it started with.
        Field instance = EnvironmentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object running = instance.get(null);
        instance.set(null, null);
        try {
            return EnvironmentManager.getInstance(host);
        } finally {
            instance.set(null, running);
        }
    }

    @Test
    public void theSwitchedEnvironmentIsTheOneUsedAtTheNextStart() throws Exception {
        EnvironmentManager first = startedWithProdAndQa();
        assertEquals("PROD", first.getCurrent().getName());

        // Selecting index 1 saves QA through the real application's preferences. The second build
        // reads it back, keeps the same device id and takes QA's URL from the paired array.
        first.setCurrent(first.getEnvironments()[1], app());
        EnvironmentManager next = startedWithProdAndQa();
        assertEquals("QA", next.getCurrent().getName());
        assertEquals("http://qa.example", next.getCurrent().getBaseUrl());
        assertEquals(first.getDeviceId(), next.getDeviceId());

        // a saved name that is no longer in the list falls back to the first environment
        preferences().edit().putString("PREF_CURRENT_ENVIRONMENT_NAME", "STAGING").commit();
        // The check goes through the base URL, which shows that the whole first entry is taken,
        // not just its name.
        assertEquals("http://prod.example", startedWithProdAndQa().getCurrent().getBaseUrl());
    }

    @Test
    public void importingTheExportGivesBackTheSameLog() {
        // Robolectric reports external storage as mounted for this test, so any storage-state
        // check in the export passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrainingPlan plan = app().getDefaultTrainingPlan();
        Workout week = plan.getWeek(0);
        WorkoutUserData run = week.getSession(0).getStats();
        // Fills the first session of week 1 with values that each differ from a fresh session, so
        // every field checked after the import must have come from the archive.
        run.setStatus(3);
        run.stampCompletion();
        run.setElapsedTime(1_800_000);
        run.setEnteredDistance(3.2);
        run.setComments("felt strong");
        assertTrue(run.save(app()));
        // Completion time read after the save, to compare with the plan's last workout time after
        // the restore.
        long completed = run.getDateOfCompletion().getTime();
        // Two preferences of different types are set before the export, to show that settings
        // travel with the log.
        preferences().edit().putString(SettingsKeys.distanceUnitKey, "metric")
                .putLong(SettingsKeys.playlistKey, 12L).commit();

        String archive = ExportHelper.exportWorkoutData(app());
        assertNotNull(archive);

        // the log and settings change after the export
        week.removeSession(app(), 0);
        // removeSession clears the stored run and initialize reloads the week, so session 0 reads
        // as a fresh one with status 0.
        week.initialize(app());
        assertEquals(0, week.getSession(0).getStats().getStatus());
        preferences().edit().putString(SettingsKeys.distanceUnitKey, "imperial")
                .putLong(SettingsKeys.playlistKey, 99L).commit();

        // importZip takes the path that exportWorkoutData returned and reports success as a
        // boolean.
        assertTrue(ExportHelper.importZip(app(), archive));

        // The week is reloaded so that its sessions are read from the restored data.
        week.initialize(app());
        WorkoutUserData restored = week.getSession(0).getStats();
        assertEquals(3, restored.getStatus());
        assertEquals(1_800_000, restored.getElapsedTime());
        assertEquals(3.2, restored.getEnteredDistance(), 0);
        assertEquals("felt strong", restored.getComments());
        assertEquals(completed, plan.getLastWorkoutTime());
        // The settings changed after the export (imperial, 99) are back to the exported metric and
        // 12.
        assertEquals("metric", preferences().getString(SettingsKeys.distanceUnitKey, null));
        assertEquals(12L, preferences().getLong(SettingsKeys.playlistKey, -1L));
    }
}
