/*
 * Stores a user id string in private SharedPreferences and, when it is empty, fills it with the
 * device's advertising id fetched off the main thread. ensureAdvertisingId starts the fetch. The
 * value arrives on the main thread and goes through setUserId into preferences, where getUserId
 * later reads it.
 */
package com.pelvivio.aps.runner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

/**
 * Helper class for user id
 */
public class UserIdHelper {

    private static final String PREFERENCES_USERID = "Trackable_APP_User_Id";
    private static final String PREFERENCES_NAME = "SecureContext";

    /**
     * set user id
     *
     */
    static void setUserId(String userId) {
        saveUserId(userId);
    }

    private static String loadUserId() {
        // An id that was never saved reads as the empty string, which ensureAdvertisingId treats
        // as missing.
        return getPreferences().getString(PREFERENCES_USERID, "");
    }

    /**
     * get user id
     *
     * @return user id
     */
    public static String getUserId() {
        return loadUserId();
    }

    private static SharedPreferences getPreferences() {
        return RunnerAndroidApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void saveUserId(String userId) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        getPreferences().edit().putString(PREFERENCES_USERID, userId).apply();
    }

    /**
     * make sure that we have an advertising id to ID users by
     */
	public static void ensureAdvertisingId() {

		// The fetch only runs when no id is stored, so once an id is saved this method never
		// replaces it.
		if (TextUtils.isEmpty(loadUserId())) {
			// gen an id and save it to prefs
			Observable
					.fromCallable(new Callable<String>() {
						@Override
						public String call() throws Exception {
							// getAdvertisingIdInfo blocks, which is why the callable is subscribed
							// on the io scheduler.
							String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(RunnerAndroidApplication.getInstance()).getId();
							return advertisingId;
						}
					}).subscribeOn(Schedulers.io())
					.observeOn(MainThreadScheduler.get())
					.subscribe(new Observer<String>() {
						@Override
						public void onSubscribe(Disposable d) {

						}

						@Override
						public void onNext(String advertisingId) {
							// This runs on the main thread because of the observeOn above.
							UserIdHelper.setUserId(advertisingId);
						}

						@Override
						public void onError(Throwable e) {
							// advertising id not available - use a uuid
							UserIdHelper.setUserId(UuidUtils.newUuid());
						}

						@Override
						public void onComplete() {
						}
					});
		}
	}


}
