package com.cytevik.app.data;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ImageCache {
    private static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    public static Bitmap getCachedBitmap(final String url) {
        if (bitmapCache.containsKey(url)) {
            return bitmapCache.get(url);
        }
        return null;
    }
    public static void putCachedBitmap(final String url, final Bitmap bitmap) {
        bitmapCache.put(url, bitmap);
    }
}
