/*
 * Starts the analytics library for the current environment, then sets its endpoint to the
 * environment's analytics base URL and asks it to fetch its configuration. The environment name is
 * mapped to LibConfig.Environment, with PROD as the fallback.
 */
package com.pelvivio.aps.runner.utils;

import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.mobile.analyser.AnalyticsManager;
import com.pelvivio.mobile.analyser.LibConfig;

public class UserActionTrackerHelper
{
    private static LibConfig.Environment parseEnvironment(String strEnvironment)
    {
        // Empty names and names matching no constant, compared case-sensitively by valueOf, give
        // PROD.
        LibConfig.Environment environment = LibConfig.Environment.PROD;
        if(!TextUtils.isEmpty(strEnvironment))
        {
            try
            {
                environment = LibConfig.Environment.valueOf(strEnvironment);
            }
            catch (IllegalArgumentException ex)
            {
                Log.e("UserActionTrackerHelper", "Can not find matched analytics' environment. Make it PROD");
            }
        }
        return environment;
    }

    public static void initAnalytics()
    {
        // The fourth argument is the fixed value 1; the device ID comes from the environment
        // manager.
        AnalyticsManager.init(RunnerAndroidApplication.getInstance(),
                parseEnvironment(RunnerAndroidApplication.getEnvironmentManager().getCurrent().getName()),
                RunnerAndroidApplication.getServerAppName(),
                1,
                RunnerAndroidApplication.getEnvironmentManager().getDeviceId());
        // The analytics base URL here is separate from the base URL that UpgradeHelper sets as its
        // endpoint.
        AnalyticsManager.getInstance().getConfig().setEndpoint(
                RunnerAndroidApplication.getEnvironmentManager().getCurrent().getAnalyticsBaseUrl());
        // the tracked pages come from the server's configuration (cached until the next start)
        AnalyticsManager.getInstance().fetchConfig();
    }
}
