/*
 * A process-wide singleton decodes local images at most 240 by 320 on two worker threads. It
 * caches them by path and posts them to the main thread. A view's tag holds the path last
 * requested for it, which lets a stale result be dropped.
 */
package com.renvanex.cs.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local image files into views: decoded off the main thread, kept in an ImageCache, and set
 * only if the view still shows that path (list rows are reused).
 */
public class ImageLoader {

    /**
     * These are the bounds for getSmallBitmap, which doubles the sample while both halved sides
     * still reach them. A 1920x2560 photo ends at sample 8 and decodes as 240x320.
     */
    private static final int MAX_WIDTH = 240;
    private static final int MAX_HEIGHT = 320;

    private static ImageLoader instance;

    private final ImageCache cache = new ImageCache();
    private final ExecutorService threadPool = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void load(final ImageView imageView, final String path) {
        // The tag is set before the cache check, so a later reply for an earlier path finds a
        // different tag and is not shown.
        imageView.setTag(path);
        Bitmap cached = cache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Clears a reused view's old picture while the decode runs.
        imageView.setImageDrawable(null);
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapUtil.getSmallBitmap(path, MAX_WIDTH, MAX_HEIGHT);
                // An unreadable file leaves the view empty and caches nothing, so the next load
                // tries again.
                if (bitmap == null) {
                    return;
                }
                cache.put(path, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
