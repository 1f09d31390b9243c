/*
 * Stand-in for the Glide image library, which cannot be had here: fetches the URL on a worker
 * thread, decodes it with BitmapFactory and sets the bitmap on the ImageView on the main looper.
 * No cache: every load fetches again.
 */
package com.nbbumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Glide {

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4, r -> {
        // Daemon workers, so an idle pool does not keep the process alive.
        Thread t = new Thread(r, "Glide");
        t.setDaemon(true);
        return t;
    });
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /** The last URL asked for each view (main thread only), so a recycled row keeps its own image. */
    private static final Map<ImageView, String> sWanted = new WeakHashMap<>();

    private String mUrl;

    private Glide() {
    }

    public static Glide with(Context context) {
        return new Glide();
    }

    public Glide load(String url) {
        mUrl = url;
        return this;
    }

    /** A URL that cannot be fetched or decoded leaves the view as it is. */
    public void into(final ImageView view) {
        final String url = mUrl;
        sWanted.put(view, url);
        sExecutor.execute(() -> {
            final Bitmap bitmap;
            try {
                InputStream in = new URL(url).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                return;
            }
            if (bitmap == null) return;
            sMainHandler.post(() -> {
                if (url.equals(sWanted.get(view))) view.setImageBitmap(bitmap);
            });
        });
    }
}
