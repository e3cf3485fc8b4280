package com.project.materialmessaging.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads images: decodes them with BitmapFactory on the image executor and sets them on the main
 * thread. Small images (resources) are kept in a memory cache. Loads carry a tag ("image"); while
 * a tag is paused (the list is being dragged) its loads wait and start again on resume.
 */
public class SquareManager {
    private static final String TAG_IMAGE = "image";
    private static final int FADE_DURATION = 200;

    public static SquareManager sInstance = new SquareManager();

    Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LruCache<String, Bitmap> mCache;
    private final Set<String> mPausedTags = new HashSet<>();
    private final Map<String, List<Runnable>> mWaiting = new HashMap<>();
    /** The last request of each view, so a late result never replaces a newer one. */
    private final Map<ImageView, String> mRequests = new WeakHashMap<>();

    /**
     * Sizes the memory cache (an eighth of the app's memory class) off the main thread, then runs
     * onReady on the main thread.
     */
    public void init(final Context context, final Runnable onReady) {
        mContext = context;
        ExecutorManager.mExecutor.execute(new Runnable() {
            public void run() {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                int memoryClassMb = activityManager != null ? activityManager.getMemoryClass() : 16;
                final int cacheBytes = memoryClassMb * 1024 * 1024 / 8;
                synchronized (SquareManager.this) {
                    mCache = new LruCache<String, Bitmap>(cacheBytes) {
                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            return bitmap.getByteCount();
                        }
                    };
                }
                if (onReady != null) {
                    mHandler.post(onReady);
                }
            }
        });
    }

    public synchronized void pause(String tag) {
        mPausedTags.add(tag);
    }

    public synchronized void resume(String tag) {
        if (mPausedTags.remove(tag)) {
            List<Runnable> waiting = mWaiting.remove(tag);
            if (waiting != null) {
                for (Runnable load : waiting) {
                    ExecutorManager.mImageRetriever.execute(load);
                }
            }
        }
    }

    /**
     * Decodes the drawable resource resId into the view; fade fades the view in once it is set.
     */
    public void loadResIdIntoImage(final int resId, final ImageView imageView, final boolean fade) {
        final String key = "res:" + resId;
        synchronized (this) {
            mRequests.put(imageView, key);
            Bitmap cached = mCache != null ? mCache.get(key) : null;
            if (cached != null) {
                setImage(imageView, key, cached, false);
                return;
            }
        }
        submit(TAG_IMAGE, new Runnable() {
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeResource(imageView.getResources(), resId);
                if (bitmap == null) {
                    // Not a bitmap (e.g. a vector or shape): the view inflates it itself.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (isLatest(imageView, key)) {
                                imageView.setImageResource(resId);
                            }
                        }
                    });
                    return;
                }
                synchronized (SquareManager.this) {
                    if (mCache != null) {
                        mCache.put(key, bitmap);
                    }
                }
                setImage(imageView, key, bitmap, fade);
            }
        });
    }

    /**
     * The full-size image behind uri, decoded on the calling thread (callers are off the main
     * thread). A null uri, or content that is not an image, gives null; a failed read throws.
     */
    public Bitmap getFullImageFromUri(Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        InputStream input = mContext.getContentResolver().openInputStream(uri);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            input.close();
        }
    }

    private synchronized void submit(String tag, Runnable load) {
        if (mPausedTags.contains(tag)) {
            List<Runnable> waiting = mWaiting.get(tag);
            if (waiting == null) {
                waiting = new ArrayList<>();
                mWaiting.put(tag, waiting);
            }
            waiting.add(load);
        } else {
            ExecutorManager.mImageRetriever.execute(load);
        }
    }

    private synchronized boolean isLatest(ImageView imageView, String key) {
        return key.equals(mRequests.get(imageView));
    }

    private void setImage(final ImageView imageView, final String key, final Bitmap bitmap, final boolean fade) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!isLatest(imageView, key)) {
                    return;
                }
                imageView.setImageBitmap(bitmap);
                if (fade) {
                    imageView.setAlpha(0f);
                    imageView.animate().alpha(1f).setDuration(FADE_DURATION).start();
                }
            }
        });
    }
}
