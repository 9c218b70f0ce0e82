/*
 * Serves icons for AppCatalogItem holders from a memory cache keyed by package name and bounded by
 * raw byte count, and fills misses from the app catalog database on a background thread. loadIcon
 * applies a cached bitmap or a placeholder at once. On a miss the holder joins pendingIcons, and
 * MSG_REQUEST_LOAD goes to the loader's handler, which starts IconLoadThread. The worker caches
 * the bytes of pending packages and posts MSG_PROCESS_PENDING back. There every pending holder is
 * retried, and another round is scheduled while some remain and the network is flagged available.
 */
package com.hp.apmagent.pinning;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import com.hp.apmagent.R;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.network.ApiClient;
import com.hp.apmagent.utils.MemoryUtils;
import com.hp.util.Logger;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

class IconLoaderImpl extends IconLoader implements Handler.Callback {

    private final Context appContext;
    private final LruCache<Object, IconEntry> memoryCache;
    /**
     * Maps each waiting holder to the package name it wants. It is a concurrent map because the
     * loader thread reads its values while the handler thread adds and removes entries.
     */
    private final ConcurrentHashMap<Object, String> pendingIcons = new ConcurrentHashMap<Object, String>();
    /**
     * Created with no looper argument, so it binds to the thread that constructs the loader, which
     * therefore needs a looper (normally the main thread). Every handleMessage call, and so every
     * icon applied from processPending, runs there.
     */
    private final Handler handler = new Handler(this);

    private int defaultIcon = R.drawable.goldlist_default_icon;
    /**
     * Applied when a cached entry exists but holds no bytes; defaultIcon is used on a plain cache
     * miss. Both name the same drawable here.
     */
    private int fallbackIcon = R.drawable.goldlist_default_icon;
    /**
     * Set while a MSG_REQUEST_LOAD is queued, so repeated scheduleLoad calls post only one
     * message; handleMessage clears it.
     */
    private boolean loadPending;
    /**
     * Set by pause and release. It makes handleMessage ignore both message kinds and makes
     * isPausedFor block updates to non-AppCatalogItem holders.
     */
    private boolean released;
    private boolean paused = false;
    /**
     * Assumed true until the connectivity receiver reports otherwise. It gates rescheduling in
     * processPending.
     */
    private boolean networkAvailable = true;

    private IconLoadThread loaderThread;

    public IconLoaderImpl(Context context) {
        appContext = context;
        // Halve the cache size on devices below 640 MB
        float factor = MemoryUtils.getTotalMemory() >= 671088640L ? 1.0f : 0.5f;
        // The limit counts raw icon bytes, not entries, because sizeOf returns the data length. A
        // device under the threshold gets 1,000,000 bytes, room for about 200 icons of 5,000 bytes
        // each.
        int maxSize = (int) (2000000 * factor);
        memoryCache = new LruCache<Object, IconEntry>(maxSize) {
            @Override
            protected int sizeOf(Object key, IconEntry value) {
                return sizeOfEntry(key, value);
            }

            // Entries without bytes weigh nothing, so they never push other icons out.
            protected int sizeOfEntry(Object key, IconEntry entry) {
                return entry.data != null ? entry.data.length : 0;
            }

            @Override
            protected void entryRemoved(boolean evicted, Object key, IconEntry oldValue,
                    IconEntry newValue) {
                onEntryEvicted(evicted, key, oldValue, newValue);
            }

            // Eviction hook with an empty body; the evictAll calls in release and clearCache pass
            // through it with no further effect.
            protected void onEntryEvicted(boolean evicted, Object key, IconEntry oldValue,
                    IconEntry newValue) {
            }
        };
    }

    /**
     * Restores the bitmap from the soft reference when the garbage collector has not cleared it,
     * and decodes the bytes again otherwise. The result lands in the strong bitmap field, which
     * callers set back to null once it is applied, so that only the soft reference keeps it. Empty
     * or missing bytes leave the entry untouched. An OutOfMemoryError is logged and leaves bitmap
     * null, so nothing gets applied.
     */
    private static void decodeBitmap(IconEntry entry) {
        if (entry == null || entry.data == null || entry.data.length <= 0) {
            return;
        }

        Bitmap bitmap = null;
        if (entry.bitmapRef != null) {
            entry.bitmap = entry.bitmapRef.get();
            bitmap = entry.bitmap;
        }
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length, null);
                entry.bitmap = bitmap;
                entry.bitmapRef = new SoftReference<Bitmap>(bitmap);
            } catch (OutOfMemoryError e) {
                Logger.log(logTag, e.getMessage());
            }
        }
    }

    /**
     * Immediately sets the icon holder to the placeholder.
     */
    private void applyPlaceholder(Object iconHolder, int resource) {
        // Skips null holders and, through isPausedFor, any update while paused; only
        // AppCatalogItem holders are changed, and other types pass silently.
        if (iconHolder == null || isPausedFor(iconHolder)) {
            return;
        }
        if (iconHolder instanceof AppCatalogItem) {
            AppCatalogItem appItem = (AppCatalogItem) iconHolder;
            appItem.setProfileImage(appContext.getResources(), resource);
        }
    }

    private void applyBitmap(Object iconHolder, Bitmap bitmap) {
        // A recycled bitmap is refused as well, since it can no longer be drawn.
        if (iconHolder == null || bitmap == null || bitmap.isRecycled() || isPausedFor(iconHolder)) {
            return;
        }
        if (iconHolder instanceof AppCatalogItem) {
            AppCatalogItem appItem = (AppCatalogItem) iconHolder;
            appItem.setProfileImage(bitmap);
        }
    }

    private void collectPendingPackages(ArrayList<String> packages) {
        if (packages == null) {
            return;
        }

        // The list is reused: it is emptied first, then filled with the package of every pending
        // holder that has no ready cache entry. Two holders wanting one package add it twice.
        packages.clear();

        for (String packageName : pendingIcons.values()) {
            IconEntry entry = memoryCache.get(packageName);
            if (entry == null || !entry.ready) {
                packages.add(packageName);
            }
        }
    }

    /**
     * Returns released for null or non-AppCatalogItem holders and paused for AppCatalogItem
     * holders. After pause, which sets both flags, every holder reads as paused, while after
     * release alone catalog items still get updates.
     */
    private boolean isPausedFor(Object iconHolder) {
        boolean result = released;
        if (iconHolder == null || !(iconHolder instanceof AppCatalogItem)) {
            return result;
        }

        result = paused;

        return result;
    }

    private void requestIcon(Object iconHolder, String packageName) {
        if (iconHolder == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        // A hit drops any earlier pending record for this holder. On a miss a placeholder has
        // already been shown; the holder is then recorded, replacing any older package it waited
        // for, and a load is scheduled unless loading is paused.
        boolean iconLoaded = tryCachedIcon(iconHolder, packageName);

        if (iconLoaded) {
            pendingIcons.remove(iconHolder);
            Logger.log(logTag, "Icon found in Cache # ");
            return;
        }

        pendingIcons.put(iconHolder, packageName);

        if (isPausedFor(iconHolder)) {
            return;
        }

        scheduleLoad();
    }

    private boolean tryCachedIcon(Object iconHolder, String packageName) {
        if (iconHolder == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        boolean iconLoaded = false;
        // Looks up by package name, the same key cacheIcon stores under. Returns entry.ready,
        // which the constructor always sets, so any cached entry counts as done, including one
        // with no bytes that only shows the fallback.
        IconEntry entry = memoryCache.get(packageName);
        if (entry == null) {
            applyPlaceholder(iconHolder, defaultIcon);
        }
        else {
            if (entry.data == null) {
                applyPlaceholder(iconHolder, fallbackIcon);
            }
            else {
                decodeBitmap(entry);
                applyBitmap(iconHolder, entry.bitmap);

                // Drops the strong reference right after use, so the decoded bitmap survives only
                // through its soft reference.
                entry.bitmap = null;
            }

            iconLoaded = entry.ready;
        }

        return iconLoaded;
    }

    private void scheduleLoad() {
        Logger.log(logTag, "request Loading ## mIsNetworkAvailable # " +networkAvailable);
        // Coalesces bursts: while one request message waits in the queue, further calls return
        // early.
        if (loadPending) {
            return;
        }
        loadPending = true;
        handler.sendEmptyMessage(MSG_REQUEST_LOAD);
    }

    private void processPending() {
        // The key-set iterator of a ConcurrentHashMap supports remove, so served holders are
        // dropped in place during the loop.
        Iterator<Object> iterator = pendingIcons.keySet().iterator();
        while (iterator.hasNext()) {
            Object iconHolder = iterator.next();
            String packageName = pendingIcons.get(iconHolder);

            boolean iconLoaded = tryCachedIcon(iconHolder, packageName);
            if (iconLoaded) {
                iterator.remove();
            }
        }

        // Decoding in cacheIcon left strong bitmap references in entries that no holder claimed
        // this round; clearing them leaves every bitmap reclaimable.
        clearBitmaps();

        // Another round runs only while holders still wait and the network flag is true. Otherwise
        // pending holders wait for the connectivity receiver or resume to schedule again.
        if (!pendingIcons.isEmpty() && networkAvailable) {
            scheduleLoad();
        }
    }

    private void clearBitmaps() {
        for (IconEntry entry : memoryCache.snapshot().values()) {
            entry.bitmap = null;
        }
    }

    // Registers the connectivity change receiver
    private void registerNetworkReceiver() {
        appContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread by default and re-reads availability through ApiClient on
            // every connectivity broadcast. Any broadcast that finds the network available starts
            // a new round.
            networkAvailable = ApiClient.isNetworkAvailable(context.getApplicationContext());
            Logger.log(logTag,
                    "Nework state changed # mIsNetworkAvailable # " + networkAvailable);
            if (true == networkAvailable) {
                scheduleLoad();
            }

        }
    };

    private void unregisterNetworkReceiver() {
        appContext.unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void pause() {
        // Sets released as well as paused, so queued messages are dropped and no holder of any
        // type is updated. Unregistering needs the receiver that an earlier resume registered, and
        // Android throws IllegalArgumentException for an unregistered receiver. So pause must
        // follow resume and must not be called twice in a row.
        released = true;
        unregisterNetworkReceiver();
        paused = true;
    }

    @Override
    public void loadIcon(Object iconHolder, String packageName) {
        if (iconHolder == null) {
            return;
        }

        // The cast assumes every holder is an AppCatalogItem; any other type throws
        // ClassCastException here. A missing package name or icon URL shows the default icon and
        // cancels any pending request for the holder.
        if (TextUtils.isEmpty(packageName) || TextUtils
                .isEmpty(((AppCatalogItem) iconHolder).mAppIconUrl)) {
            applyPlaceholder(iconHolder, defaultIcon);
            pendingIcons.remove(iconHolder);
            return;
        }
        requestIcon(iconHolder, packageName);
    }

    /**
     * Called on the loader thread with the package name as key. The bitmap is decoded at once, so
     * the entry keeps a strong reference until processPending applies it or clearBitmaps drops it.
     * A put for a package already cached replaces its entry.
     */
    void cacheIcon(Object packageName, byte[] data, boolean requiresResizing) {
        if (packageName == null) {
            return;
        }
        IconEntry entry = new IconEntry(data, requiresResizing);
        entry.ready = true;
        decodeBitmap(entry);
        memoryCache.put(packageName, entry);
    }

    @Override
    public void resume() {
        // Clears released before scheduling, because handleMessage drops load requests while
        // released is set; paused is cleared only at the end.
        released = false;
        registerNetworkReceiver();
        if (!pendingIcons.isEmpty()) {
            scheduleLoad();
        }
        paused = false;
    }

    @Override
    public void release() {
        released = true;
        if (loaderThread != null) {
            // Quits the worker looper and forgets the thread, so a later resume starts a fresh one
            // through ensureLoaderThread.
            loaderThread.quit();
            loaderThread = null;
        }
        pendingIcons.clear();
        memoryCache.evictAll();
    }

    /**
     * Same clearing as release, but it keeps the worker thread and the flags; onTrimMemory calls
     * it under memory pressure.
     */
    public void clearCache() {
        pendingIcons.clear();
        memoryCache.evictAll();
    }

    public void ensureLoaderThread() {
        if (loaderThread == null) {
            loaderThread = new IconLoadThread();
            loaderThread.start();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REQUEST_LOAD: {
                // Cleared before dispatch, so a scheduleLoad during the worker's run can queue the
                // next round.
                loadPending = false;
                if (!released) {
                    ensureLoaderThread();
                    loaderThread.requestLoad();
                }
                return true;
            }

            case MSG_PROCESS_PENDING: {
                // Results that arrive after pause are dropped, and their holders stay in
                // pendingIcons for the round that resume schedules.
                if (!released) {
                    processPending();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Codes for the outer handler. IconLoadThread's own code 1 goes to a separate handler, so the
     * shared value does not clash.
     */
    private static final int MSG_REQUEST_LOAD = 1;
    private static final int MSG_PROCESS_PENDING = 2;

    private static class IconEntry {
        /**
         * The raw icon bytes
         **/
        private final byte[] data;

        /**
         * Decoded bitmap
         **/
        private Bitmap bitmap;

        /**
         * Soft reference to the decoded bitmap. The bitmap can be restored from data.
         */
        private Reference<Bitmap> bitmapRef;
        /**
         * Volatile because the loader thread creates entries that the handler thread reads.
         */
        private volatile boolean ready;

        public IconEntry(byte[] data, boolean requiresResizing) {
            this.data = data;
            ready = true;
        }
    }

    /**
     * A background thread for loading icons from the DB
     */
    private class IconLoadThread extends HandlerThread implements Handler.Callback {
        private static final int MSG_LOAD_PENDING = 1;
        private Handler handler;

        public IconLoadThread() {
            super("AppIconLoader");
        }

        /**
         * Runs on the worker: it snapshots the packages still lacking a cache entry, then fills
         * them from the database.
         */
        private void loadPending() {
            ArrayList<String> pendingPackages = new ArrayList<String>();
            collectPendingPackages(pendingPackages);
            loadFromDb(pendingPackages);
        }

        private void loadFromDb(ArrayList<String> pendingPackages) {
            for (AppCatalogItem appCatalogItem : AppCatalogItem.restoreAll(appContext)) {
                if (!pendingPackages.contains(appCatalogItem.mPackageName)) {
                    continue;
                }

                if (appCatalogItem.mAppIconData == null) {
                    Logger.log(logTag,
                            "Icon not found in DB # for " + appCatalogItem.mPackageName);
                } else {
                    Logger.log(logTag,
                            "Icon found in DB # for " + appCatalogItem.mPackageName);
                }

                if (appCatalogItem.mAppIconData != null) {
                    cacheIcon(appCatalogItem.mPackageName, appCatalogItem.mAppIconData, true);
                }
                // Posted once for every matching item, with or without bytes, so one round can
                // trigger several processPending passes. A pending package with no matching item
                // posts nothing.
                IconLoaderImpl.this.handler.sendEmptyMessage(MSG_PROCESS_PENDING);
            }
        }

        public void ensureHandler() {
            if (handler == null) {
                // getLooper blocks until the started thread has prepared its looper, so this must
                // run only after start, which ensureLoaderThread guarantees before requestLoad.
                handler = new Handler(getLooper(), this);
            }
        }

        public void requestLoad() {
            ensureHandler();
            handler.sendEmptyMessage(MSG_LOAD_PENDING);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_PENDING: {
                    loadPending();
                    break;
                }
            }
            return true;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_MODERATE and the more severe levels above it drop all pending requests and
        // cached icons; milder levels keep them.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            clearCache();
        }
    }

}
