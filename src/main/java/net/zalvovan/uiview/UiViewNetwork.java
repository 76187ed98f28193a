package net.zalvovan.uiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import net.zalvovan.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches images for the SDK's views and keeps them in memory, keyed by URL.
 */
public class UiViewNetwork {
    private static final String TAG = UiViewNetwork.class.getName();

    /** onGet's what when the bitmap was fetched. */
    private static final int GET_SUCCESS = 0;
    /** onGet's what when the bitmap could not be fetched; the bitmap is then null. */
    private static final int GET_FAIL = -1;

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Synchronized because download threads write while callers read. Nothing here removes
     * entries, so each fetched bitmap stays in memory for the life of the process.
     */
    private static final Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * Told on the main thread when a download started by getBitmap ends: what is 0 with the
     * bitmap, or -1 with null.
     */
    public interface GetBitmapListener {
        void onGet(int what, Bitmap response);
    }

    /**
     * Returns the cached bitmap of url at once. Otherwise downloads it on a background thread,
     * caches it, tells the listener and returns null.
     */
    public static Bitmap getBitmap(Context context, final String url, final GetBitmapListener listener) {
        // A null url finds nothing here. new URL(null) then throws MalformedURLException, an
        // IOException, so the listener gets GET_FAIL.
        Bitmap cached = bitmapCache.get(url);
        if (cached != null) {
            return cached;
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A new thread per miss. Two calls for the same url before the first finishes both
        // download, and the later put wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // Failures are not cached, so the next call tries again.
                if (bitmap != null) {
                    bitmapCache.put(url, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Called for failures too, with GET_FAIL and null.
                        listener.onGet(bitmap != null ? GET_SUCCESS : GET_FAIL, bitmap);
                    }
                });
            }
        }).start();
        // Null means "wait for the listener", not failure. A cache hit never calls the listener.
        return null;
    }

    /**
     * Returns the decoded image, or null on an HTTP or I/O failure or data that is no image.
     */
    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Only 200 is accepted; 204 or 206 fail too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "getBitmap failed : HTTP " + connection.getResponseCode() + " " + url);
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            try {
                // Returns null for data that is no image, which reaches the listener as GET_FAIL.
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "getBitmap failed : " + e + " " + url);
            return null;
        } finally {
            // Runs on every exit path, including the early HTTP failure return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
