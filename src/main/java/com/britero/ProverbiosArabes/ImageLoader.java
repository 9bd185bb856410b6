package com.britero.ProverbiosArabes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/** Decodes asset images off the main thread and keeps the decoded ones in a memory cache. */
final class ImageLoader {

    private static final String TAG = "ImageLoader";

    private static ImageLoader instance;

    private final Context appContext;
    private final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Sized in kilobytes: an eighth of the heap the app may use
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return value.getBitmap().getByteCount() / 1024 + 1;
                }
            };

    private ImageLoader(Context appContext) {
        this.appContext = appContext;
        this.resources = appContext.getResources();
    }

    /** One loader per application (a new application, as in a new process, gets its own). */
    static synchronized ImageLoader getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new ImageLoader(appContext);
        }
        return instance;
    }

    /**
     * Returns the cached image of assetPath, or null after starting to decode it in the
     * background; the callback then gets it on the main thread.
     */
    BitmapDrawable load(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable drawable = decode(assetPath);
                if (drawable != null) {
                    cache.put(assetPath, drawable);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageLoaded(drawable);
                        }
                    });
                }
            }
        });
        return null;
    }

    private BitmapDrawable decode(String assetPath) {
        InputStream in = null;
        try {
            in = resources.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap != null ? new BitmapDrawable(resources, bitmap) : null;
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + assetPath, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
    }
}
