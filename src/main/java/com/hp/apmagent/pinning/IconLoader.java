/*
 * Defines the public face of an icon loader that also listens for Android component callbacks:
 * create hands back the single implementation, IconLoaderImpl, built on the application context,
 * and callers then request icons with loadIcon while driving its lifecycle through resume, pause
 * and release.
 */
package com.hp.apmagent.pinning;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Asynchronous icon loader. Intermediate buffers are two layered - first level is memory
 * only LRU cache, second level uses DB instead of file system. Byte arrays retrieved from
 * the storage are converted to bitmaps on demand and SoftReference'd so that memory is
 * available for the needs of the rest of the application.
 */
public abstract class IconLoader implements ComponentCallbacks2 {
    static final String logTag = IconLoader.class.getSimpleName();
    public static int loadedCount = 0;
    public static int failedCount = 0;

    /**
     * Throws for a null context and passes on only the application context, so the loader never
     * holds on to the Activity or Service it was created from.
     */
    public static IconLoader create(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid arguments, context is null");
        }
        Context appContext = context.getApplicationContext();
        return new IconLoaderImpl(appContext);
    }

    /**
     * Pause loading
     */
    public abstract void pause();

    /**
     * Loads an icon. If the icon can be retrieved from the cache, it will be immediately
     * applied by this method. Otherwise the provided icon holder will be remembered until
     * the icon loading task has produced the corresponding icon.
     */
    public abstract void loadIcon(Object iconHolder, String packageName);

    /**
     * Resume (unpause) loading
     */
    public abstract void resume();

    /**
     * Release the loader thread and clears the cache.
     */
    public abstract void release();

    /**
     * The three component callbacks are empty defaults; IconLoaderImpl overrides only
     * onTrimMemory.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {

    }
}
