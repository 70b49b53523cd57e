/*
 * Sets up and drives the upgrade reminder library for this app. initUpgradeReminder passes the
 * environment, server app name, numeric version code and store page URI to
 * UpgradeReminder.initialize, then sets the config endpoint to the app's base URL. checkForUpgrade
 * and showUpgradeDialog both act on UpgradeReminder.getInstance(), the instance configured there.
 */
package com.pelvivio.aps.runner.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.mobile.reminder.Config;
import com.pelvivio.mobile.reminder.UpgradeReminder;

public class UpgradeHelper
{
    public static void checkForUpgrade()
    {
        // The check is run with the application's message callback.
        UpgradeReminder.getInstance().execute(RunnerAndroidApplication.getInstance().getMessageCallback());
    }

    private static String getVersionCode()
    {
        // The version string is the package's version name.
        String version = RunnerAndroidApplication.getAppVersion();
        // split takes a regular expression, so the dot is escaped; an unescaped dot would match
        // every character.
        String[] versionArray = version.split("\\.");
        // For example "4.3.2" becomes 4*1000000 + 3*1000 + 2 = 4003002. Each part must stay below
        // 1000 to keep codes ordered. Any other shape is returned unchanged.
        if(3 == versionArray.length)
        {
            // Integer.valueOf throws NumberFormatException when a part is not digits, as with the
            // third part of 4.3.2-beta.
            return String.valueOf(
                    Integer.valueOf(versionArray[0]) * 1000 * 1000 +
                            Integer.valueOf(versionArray[1]) * 1000 +
                            Integer.valueOf(versionArray[2]));
        }
        return version;
    }

    public static void initUpgradeReminder()
    {
        RunnerAndroidApplication runner = RunnerAndroidApplication.getInstance();
        // The store detail page prefix from resources plus the package name forms the app URI.
        String appUri = runner.getString(R.string.active_app_detail_page) +
                                    runner.getPackageName();
        UpgradeReminder.initialize(runner,
                parseEnvironment(RunnerAndroidApplication.getEnvironmentManager().getCurrent().getName()),
                RunnerAndroidApplication.getServerAppName(), getVersionCode(), appUri, false);
        // The endpoint is set only after initialize has created the instance.
        UpgradeReminder.getInstance().getConfig().setEndPoint(RunnerAndroidApplication.getBaseUrl());
    }

    public static void showUpgradeDialog(Activity context)
    {
        UpgradeReminder.getInstance().showUpgradeDialogIfNeed(context);
    }

    private static Config.Environment parseEnvironment(String strEnvironment)
    {
        // PROD is the result both for an empty name and for a name matching no Config.Environment
        // constant; valueOf is case-sensitive, so qa also gives PROD.
        Config.Environment environment = Config.Environment.PROD;
        if(!TextUtils.isEmpty(strEnvironment))
        {
            try
            {
                environment = Config.Environment.valueOf(strEnvironment);
            }
            catch (IllegalArgumentException ex)
            {
                Log.e("UpgradeHelper", "Can not find matched upgrade reminder environment. Make it PROD");
            }
        }
        return environment;
    }
}
