/*
 * Forwards each pushed intent, with its extras unchanged, to the push service of the same package.
 */
package com.pelvivio.aps.runner.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pelvivio.aps.runner.service.GcmIntentService;

/**
 * Receives pushed messages and hands them to {@link GcmIntentService}, holding a wake lock until
 * the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The component is built from this app's own package name, so the intent is sent to the
        // service here rather than resolved by its action.
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        // RESULT_OK tells the sender of the ordered broadcast that the message was taken.
        setResultCode(Activity.RESULT_OK);
    }
}
