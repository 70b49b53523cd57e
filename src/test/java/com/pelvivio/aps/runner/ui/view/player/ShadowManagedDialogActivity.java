/*
 * Replaces Activity.showDialog during these tests, keeping one dialog per id for each activity so
 * a dialog is built once and prepared again on every show. The protected Activity callbacks are
 * called by reflection, so an activity's own overrides run.
 */
package com.pelvivio.aps.runner.ui.view.player;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity.showDialog as the platform runs it: the managed dialog is created once (onCreateDialog,
 * then the dialog's own onCreate, so an AlertDialog has its buttons), and onPrepareDialog runs
 * before every show. Robolectric's ShadowActivity skips the dialog's onCreate and prepares only
 * the first show; the music screens' name dialog reads its OK button in onPrepareDialog.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    /**
     * One map per shadowed activity; entries are never removed.
     */
    private final Map<Integer, Dialog> dialogs = new HashMap<>();

    @Implementation
    @Override
    protected void showDialog(int id) {
        // The one-argument form passes null args to the Bundle overload.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        try {
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                // The method is looked up on Activity, but invoking it dispatches to the subclass
                // override.
                Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
                create.setAccessible(true);
                dialog = (Dialog) create.invoke(activity, id, args);
                if (dialog == null) {
                    // Nothing is cached when onCreateDialog returns null, so the next call for the
                    // same id tries to create it again.
                    return false;
                }
                // The dialog is created before it is prepared, so an AlertDialog's buttons exist
                // when onPrepareDialog reads them.
                dialog.create();
                dialogs.put(id, dialog);
            }
            Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
            prepare.setAccessible(true);
            prepare.invoke(activity, id, dialog, args);
            dialog.show();
            return true;
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Runtime exceptions from the callbacks are rethrown unwrapped, so a test sees the
            // activity's own failure.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
