package com.cytevik.app.data;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {
    // LruCache is thread-safe; it keeps at most an eighth of the heap, dropping the least recently used images.
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    public static Bitmap getCachedBitmap(final String url) {
        return bitmapCache.get(url);
    }
    public static void putCachedBitmap(final String url, final Bitmap bitmap) {
        bitmapCache.put(url, bitmap);
    }
}
