/*
 * Holds one process-wide Volley RequestQueue and service URL. getInstance creates the singleton
 * lazily with double-checked locking, and start installs the queue and URL under the same lock.
 * add and addWithTag tag each request before queueing it, so start has to run first or the null
 * queue makes add throw.
 */
package com.pelvivio.as3client;

import android.util.Log;

import com.android.volley.RequestQueue;

import request.EventSearchRequestListeners;

/**
 * This is a thread safe wrapper class for the Android Volley framework's
 * RequestQueue object.  Call the start method with an initialized
 * requestQueue object and the service URL to start the service.
 *
 */
public class VolleyRequestManager
{
    /**
     * volatile makes the double-checked creation hand other threads a fully built instance.
     */
    private static volatile VolleyRequestManager instance;
    private RequestQueue requestQueue;
    private static String logTag = "a";
    private String customUrl;
    private static String defaultTag = "a";
    /**
     * A zero-length array used only as the monitor for getInstance and start.
     */
    private static byte[] lock = new byte[0];

    private VolleyRequestManager()
    {
    }
    
    public static VolleyRequestManager getInstance() 
    {
        if(instance == null) 
        {
            synchronized(lock) 
            {
                // The second check stops two threads that both saw null from each creating an
                // instance.
                if(instance == null) 
                {
                    instance = new VolleyRequestManager();
                }
            }
        }
        return instance;
    }
    
    public void start(RequestQueue queue,String customUrl)
    {
        synchronized(lock)
        {
            this.requestQueue = queue;
            this.customUrl =  customUrl;
            String s = "Volley Request Queue Created/Started using Custom URL:" + this.customUrl;
            Log.i(logTag, s);
        }
    }
    
    public int add(EventSearchRequestListeners request)
    {
        return addWithTag(request, defaultTag);
    }
    
    public int addWithTag(EventSearchRequestListeners request, String s1)
    {
        // The tag is set before queueing; Volley can cancel queued requests by tag, and add always
        // uses the default tag.
        request.setTag(s1);
        requestQueue.add(request);
        // Read after add, since Volley's RequestQueue assigns the sequence number during add.
        return request.getSequence();
    }


    public String getCustomUrl()
    {
    	return customUrl;
    }
}
