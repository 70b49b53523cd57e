package com.pelvivio.mobile.reminder.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvivio.mobile.reminder.UpgradeReminder;
import com.pelvivio.mobile.reminder.alert.AlertManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Api manager to store record. Like call time and message.
 */
public class ApiManager {

    private static final String TAG = "ApiManager";

    private static final String KEY_UPGRADE_SERVICE = "com.pelvivio.mobile.reminder.service.call";
    private static final String VALUE_UPGRADE_SERVICE_LAST_CALL = "VALUE_UPGRADE_SERVICE_LAST_CALL";

    /**
     * Cache the time that call service
     */
    private static void cacheCallTime() {
        // Store current call time.
        SharedPreferences.Editor editor = UpgradeReminder.getInstance().getAppContext()
                .getSharedPreferences(KEY_UPGRADE_SERVICE, Context.MODE_PRIVATE)
                .edit();

        // Written only after a successful response, so failed calls do not start the one-hour
        // wait.
        editor.putLong(VALUE_UPGRADE_SERVICE_LAST_CALL, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Call service to query config.
     */
    private static void callService() {

        MessageRequest request = new MessageRequest(
                UpgradeReminder.getInstance().getConfig().getAppName(),
                UpgradeReminder.getInstance().getConfig().getAppVersion());

        RestHelper.createService(MessageService.class)
                .getAdminAlertConfigs(request).enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                // A successful status with an empty body neither records the call time nor updates
                // messages.
                if (response.isSuccessful() && response.body() != null) {
                    ApiManager.cacheCallTime();
                    AlertManager.getInstance().onGetServiceResponse(response.body());
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                Log.w("TAG", "Call upgrade Service fail", t);
            }
        });
    }

    /**
     * Call upgrade service. Caller need to check app's cached config.
     *
     * @param force forces call API
     */
    public static void callUpgradeService(boolean force) {

        // A forced call ignores the one-hour limit but still resets the timer when it succeeds.
        if (force || shouldCallAgain()) {
            callService();
        }
    }

    /**
     * Check if the API should be called. API can only be called once per hour
     *
     * @return true: call and otherwise.
     */
    private static boolean shouldCallAgain() {

        SharedPreferences sp = UpgradeReminder.getInstance().getAppContext()
                .getSharedPreferences(KEY_UPGRADE_SERVICE, Context.MODE_PRIVATE);

        // With no stored time the default of 0 makes the elapsed time huge, so the first call
        // always goes through.
        long lastCallTime = sp.getLong(VALUE_UPGRADE_SERVICE_LAST_CALL, 0);


        // Strictly more than 3,600,000 ms; a clock set backwards makes the difference negative and
        // blocks calls until it passes.
        return (System.currentTimeMillis() - lastCallTime) > (1000 * 60 * 60); // 1 hour.
    }
}
