package app.security;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.common.wrappers.InstantApps;

/**
 * Thin wrapper around the package manager
 */
public class PackageHelper {

    private final Context context;

    public PackageHelper(final Context context) {
        this.context = context;
    }

    /**
     * Get the application info of a package
     */
    public ApplicationInfo getApplicationInfo(final String packageName, final int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Get package information form the OS
     */
    public PackageInfo getPackageInfo(final String packageName, final int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Gets the package information including its signatures; the passed flags are ignored
     */
    public final PackageInfo getSignedPackageInfo(
            final String packageName, final int flags, final int direction)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    /**
     * Get the label of the package
     */
    public CharSequence getAppLabel(final String packageName)
            throws PackageManager.NameNotFoundException {
        // Flags 0 are enough because the label needs only basic application info; an unknown
        // package throws NameNotFoundException.
        return context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    /**
     * Get all the packages associated with the given uid
     */
    public final String[] getPackagesForUid(final int uid) {
        // Returns null when no package is installed under the uid.
        return context.getPackageManager().getPackagesForUid(uid);
    }

    /**
     * Tests if a package name belongs to the supplied UID. The result will be false if there
     * is no package matching the supplied {@code packageName} for that {@code uid}
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOfUid(final int uid, final String packageName) {
        if (PlatformVersion.isAtLeastKitKat()) {
            final AppOpsManager opsManager = (AppOpsManager)
                    context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                // checkPackage throws SecurityException when the package does not belong to the
                // uid, which maps to false.
                opsManager.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            final String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            // A null name or a uid without packages counts as no match.
            if (packageName == null || packageNames == null) {
                return false;
            }
            for (final String name : packageNames) {
                if (packageName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the calling process or this process has been granted the permission
     */
    public int checkSelfPermission(final String permission) {
        // Returns PERMISSION_GRANTED if either the current IPC caller or this process holds the
        // permission; outside an IPC call only this process is checked.
        return context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Check for the given permission if it has been granted to the given package
     */
    public int checkPermission(final String permission, final String packageName) {
        return context.getPackageManager().checkPermission(permission, packageName);
    }

    /**
     * Check whether the caller is an instant app.
     *
     * @return true if caller is an instant app, otherwise false.
     */
    public boolean isInstantAppCaller() {
        // A call from this process is answered for the own context without a package lookup.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantApps.isInstantApp(context);
        }
        if (PlatformVersion.isAtLeastO()) {
            // getNameForUid returns null for an unknown uid, which yields false, as does skipping
            // this branch.
            final String packageName =
                    context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (packageName != null) {
                return context.getPackageManager().isInstantApp(packageName);
            }
        }
        return false;
    }
}
