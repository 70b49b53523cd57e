package com.pelvivio.aps.runner;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric runs this in place of the manifest's application (it looks for "Test" + its name):
 * a device always signs the installed package, Robolectric leaves the signature out, so the test
 * build gets one that is not the owner's before the real start runs. Each test is a new process
 * with new storage folders, so the file provider forgets the folders of the test before.
 */
public class TestRunnerAndroidApplication extends RunnerAndroidApplication {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("0badc0de")};
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
