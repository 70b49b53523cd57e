/*
 * Wraps Android runtime permission checks and requests: the has* methods ask ContextCompat whether
 * one permission is granted, and the request* methods start the system dialog from a Fragment or
 * Activity with a fixed request code per permission (250 location, 251 storage, 252 calendar, 253
 * contacts) that comes back to that component's permission result callback.
 */
package app.content;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionHelper
{
    /**
     * True only for PERMISSION_GRANTED; denied or never-asked both give false.
     */
    public static boolean hasPermission(Context context, String permission) {
    	return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasCalendarPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestContactsPermission(Fragment fragment) {
        requestPermissionFromFragment(fragment, Manifest.permission.READ_CONTACTS, 253);
    }

    public static void requestStoragePermission(Fragment fragment) {
        requestPermissionFromFragment(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, 251);
    }

    public static void requestCalendarPermission(Fragment fragment) {
        requestPermissionFromFragment(fragment, Manifest.permission.WRITE_CALENDAR, 252);
    }

    public static void requestLocationPermission(Activity activity) {
        requestPermissionFromActivity(activity, Manifest.permission.ACCESS_FINE_LOCATION, 250);
    }


    /**
     * Does nothing for a null context or one that is not an AppCompatActivity, such as an
     * application context, so no dialog and no result callback follow.
     */
    public static void requestPermission(Context context, String permission, int requestCode)
    {
    	if(context == null)
    		return;
    	
    	if(context instanceof AppCompatActivity)
    	{
    		requestPermissionFromActivity((AppCompatActivity)context, permission, requestCode);
    	}
    }
    
    public static void requestPermissionFromActivity(Activity activity, String permission, int requestCode) {
        String[] permissions = new String[] { permission };
    	ActivityCompat.requestPermissions(activity, permissions, requestCode);	
    }

    /**
     * Requests through the fragment, so the result goes to the fragment's own callback rather than
     * the activity's.
     */
    public static void requestPermissionFromFragment(Fragment fragment, String permission, int requestCode) {
        String[] permissions = new String[] { permission };
        fragment.requestPermissions(permissions, requestCode);
    }
    
    /**
     * Same rule as requestPermission: only an AppCompatActivity context triggers the request, all
     * permissions in one dialog under one code.
     */
    public static void requestPermissions(Context context, String[] permissions, int requestCode)
    {
    	if(context == null)
    		return;
    	
    	if(context instanceof AppCompatActivity)
    	{
    		requestPermissionsFromActivity((AppCompatActivity)context, permissions, requestCode);
    	}
    }
    
    public static void requestPermissionsFromActivity(Activity activity, String[] permissions, int requestCode) {
    	ActivityCompat.requestPermissions(activity, permissions, requestCode);	
    }
}
