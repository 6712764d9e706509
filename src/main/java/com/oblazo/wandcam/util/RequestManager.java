/*
 * Lazily builds one shared RequestManager whose Volley queue is created from the application
 * context of the first context passed in. addToRequestQueue tags each request and hands it to that
 * queue.
 */
package com.oblazo.wandcam.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

// Singleton holding the app's Volley request queue
public class RequestManager {

    private static RequestManager instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private RequestManager(Context context) {
        // Set before getRequestQueue, which reads appContext to create the queue.
        appContext = context;
        requestQueue = getRequestQueue();

        // An image loader with a small in-memory bitmap cache is created but not kept
        new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // The default LruCache size counts entries, so at most 20 bitmaps stay cached.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap( String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context argument is
     * ignored once the instance exists.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Volley can later cancel every request carrying this tag through RequestQueue.cancelAll.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

}
