package com.pelvivio.aps.runner.utils;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * LruCache implementation of ImageCache for use with volley.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /**
     * BitmapLruCache constructor
     *
     * @param maxSize cache size in bytes
     */
    public BitmapLruCache(int maxSize) {
        super(maxSize);
        Log.i("LruBitmapCache", "New instance with max size == " + maxSize);
    }

    /**
     * BitmapLruCache constructor which takes in a percentage of device memory to use
     * @param sizeInPercent value between 0.05 and 0.8 inclusive
     *
     */
    public BitmapLruCache(float sizeInPercent) {
        // 0.25 with a 256 MiB heap gives about 64 MiB.
        this(calculateCacheSize(sizeInPercent));
    }

    private static int calculateCacheSize(float sizeInPercent) {
        // Values outside 0.05–0.8 are rejected, both ends inclusive.
        if (sizeInPercent < 0.05f || sizeInPercent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be " + "between 0.05 and 0.8 (inclusive)");
        }

        return Math.round(sizeInPercent * Runtime.getRuntime().maxMemory());
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Each entry is weighed by its pixel data size in bytes, so maxSize counts bytes: a
        // 100x100 ARGB_8888 bitmap is 400 * 100 = 40,000.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }

}
