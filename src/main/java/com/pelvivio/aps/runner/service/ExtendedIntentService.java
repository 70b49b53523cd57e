package com.pelvivio.aps.runner.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Runs each start request in order on one worker thread, then stops the service for that start id
 * once the request is handled.
 */
public abstract class ExtendedIntentService extends Service {

    /**
     * Volatile because these are written in onCreate on the main thread and read by the handler.
     */
    private volatile ServiceHandler handler;
    private volatile Looper looper;
    private String name;

    /**
     * Creates an ExtendedIntentService. Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread.
     */
    public ExtendedIntentService(String name) {
        super();
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Start the worker thread that handles the incoming intents.
        HandlerThread thread = new HandlerThread("ExtendedIntentService[" + name + "]");
        // The thread must be started before getLooper(), which blocks until its looper exists.
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        // quit() drops any queued intents that have not run yet. Pending requests are lost when
        // the service is destroyed.
        looper.quit();
    }

    /**
     * You should not override this method for your ExtendedIntentService. Instead,
     * override {@link #onHandleIntent(Intent)}, which is called when the ExtendedIntentService
     * receives a start request.
     *
     * @see Service#onStart(Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // arg1 carries the start id so that handleMessage can stop the service for this exact
        // request.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        onStart(intent, startId);
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent, so queued work is dropped.
        return Service.START_NOT_STICKY;
    }

    /**
     * Unless you provide binding for your service, you don't need to implement this
     * method, because the default implementation returns null.
     *
     * @see Service#onBind
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same ExtendedIntentService, but it will not hold up anything else.
     * After each request has been handled, the ExtendedIntentService stops itself
     * for that start id, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    protected abstract void onHandleIntent(Intent intent);

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            // stopSelf(startId) only stops the service when this is the latest start id, so
            // requests still queued behind it keep it alive.
            stopSelf(msg.arg1);
        }
    }
}
