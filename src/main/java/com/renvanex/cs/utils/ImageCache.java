/*
 * Least-recently-used bitmap cache whose capacity is counted in bytes rather than entries. The
 * default capacity comes from the heap limit, and the oldest entries are evicted once the byte
 * total exceeds it.
 */
package com.renvanex.cs.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {

    /**
     * A quarter of the heap, in bytes: each bitmap counts its byte size.
     */
    private static final int DEFAULT_CACHE_SIZE = (int) Runtime.getRuntime().maxMemory() / 4;

    private LruCache<String, Bitmap> cache;

    public ImageCache() {
        this(DEFAULT_CACHE_SIZE);
    }

    /**
     * size is in bytes, because sizeOf reports each bitmap's byte count.
     */
    public ImageCache(int size) {
        cache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    /**
     * Returns the bitmap previously stored under key, or null if there was none.
     */
    public Bitmap put(String key, Bitmap value) {
        return cache.put(key, value);
    }
}
