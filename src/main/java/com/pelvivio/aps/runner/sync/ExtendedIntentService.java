package com.pelvivio.aps.runner.sync;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs each start request in order on one background thread and, unlike IntentService, never stops
 * itself after the queue empties.
 */
public abstract class ExtendedIntentService extends Service {
    private static final String TAG = "ExtendedIntentService";

    private volatile Looper looper;
    private volatile IntentHandler handler;
    private String name;
    /**
     * Static, so it reports whether any subclass instance currently exists.
     */
    private static volatile boolean started = false;

    protected abstract void onHandleIntent2(Intent intent);

    public ExtendedIntentService(final String name) {
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        started = true;
        Log.v(TAG, "onCreate");

        HandlerThread thread = new HandlerThread("ExtendedIntentService[" + name + "]");
        thread.start();

        looper = thread.getLooper();
        // The handler is bound to the worker thread's looper, so onHandleIntent2 runs off the main
        // thread.
        handler = new IntentHandler(this, looper);
    }

    /**
     * You should not override this method for your ExtendedIntentService. Instead, override
     * {@link #onHandleIntent2}, which the system calls when onStart() is invoked with
     * a Intent to process.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    /**
     * Intents are handed to a single worker thread, so they are not processed in parallel,
     * but in the order that clients have requested.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // Not sticky: if the process is killed, pending intents are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread; messages still queued are discarded.
        looper.quit();
        started = false;
        Log.v(TAG, "onDestroy");
    }
}
