package com.pelvivio.aps.runner.ui.view.base;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvivio.aps.runner.ui.view.BindActivity;

/**
 * Base activity that forwards permission requests and their results.
 */
public abstract class PermissionsActivity extends BindActivity
{
    /**
     * Set in onCreate, so requestAppPermissions must not be called before that.
     */
    private PermissionRequester permissionRequester;

    protected void requestAppPermissions(final String[] permissions)
    {
        permissionRequester.requestAppPermissions(permissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        permissionRequester = new ActivityPermissionRequester(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {

        // Each permission is recorded, then reported with the grant result at the same index.
        // grantResults must be at least as long as permissions, and an empty array reports
        // nothing.
        if (permissions != null)
        {
            int index = 0;
            for (String permission : permissions)
            {
                permissionRequester.recordPermission(permission);
                onPermissionResult(permission, grantResults[index++] ==
                    PackageManager.PERMISSION_GRANTED, requestCode);
            }
        }
    }

    /**
     * Called for each permission in a permission result.
     *
     * @param permission  the permission that was just granted or denied.
     * @param wasGranted  If true, the permission was granted. If false, it was denied.
     * @param requestCode the code the permissions were requested with.
     */
    protected void onPermissionResult(final String permission,
                                      final boolean wasGranted,
                                      final int requestCode)
    {
        // nop
    }
}
