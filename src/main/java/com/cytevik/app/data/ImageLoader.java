/*
 * Downloads an image over HTTP on a background thread and shows it in an ImageView, optionally
 * clipped to a 450×450 circle and kept in the shared ImageCache. start submits an ImageLoadTask to
 * a new single-thread executor. The task calls download, then posts the result to the main thread,
 * which updates the ImageView and hides the progress bar. download rewrites the URL, checks the
 * cache, fetches, crops and caches, and returns null on any failure.
 */
package com.cytevik.app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageLoader {
    private ImageView imageView;
    private ProgressBar progressBar;
    boolean rounded = true;
    private boolean cacheDisabled = false;
    HttpURLConnection connection = null;

    private String url = "";
    public ImageLoader(ImageView imageview, ProgressBar progressBar, Context context, String url) {
        setImageView(imageview);
        setProgressBar(progressBar);
        setUrl(url);
    }

    public Bitmap download() {
        Bitmap bitmap = null;

        try {
            String IPADD_IPV4 = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
            Pattern p = Pattern.compile(IPADD_IPV4);
            Matcher m = p.matcher(this.url);
            if (m.find()) {
                this.url = this.url.replace(m.group(), "app-server.example");
            }

            // A cache hit skips the network and is returned as stored, so it is already rounded if
            // rounding was on when it was cached.
            bitmap = ImageCache.getCachedBitmap(this.url);
            if (bitmap != null) {
                return bitmap;
            }

            URL imgUrl = new URL(this.url);
            connection = (HttpURLConnection) imgUrl.openConnection();
            // A timeout of 0 means waiting indefinitely, for both connect and read.
            connection.setConnectTimeout(0);
            connection.setReadTimeout(0);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Any status other than 200 becomes an exception, so the catch below returns null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("responseCode : " + responseCode);
            }

            InputStream is = connection.getInputStream();
            // If the stream can't be decoded the bitmap is null. The calls that follow then throw
            // into the catch, which returns null.
            bitmap = BitmapFactory.decodeStream(is);

            if (rounded) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int outWidth = 450;
                int outHeight = 450;

                // The corner radii equal the full size, so the mask is a filled circle; SRC_IN
                // then keeps photo pixels only where the mask is opaque. The whole source is
                // scaled to 450×450 without keeping its aspect ratio, e.g. a 900×600 photo is
                // squeezed to a square before clipping.
                Bitmap mask = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mask);
                canvas.drawRoundRect(new RectF(0f, 0f, outWidth, outHeight), outWidth, outHeight, new Paint(Paint.ANTI_ALIAS_FLAG));

                Bitmap image = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                Canvas finalCanvas = new Canvas(image);

                Paint paint = new Paint();
                finalCanvas.drawBitmap(mask, 0, 0, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                finalCanvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(0, 0, outWidth, outHeight), paint);

                is.close();

                if (!cacheDisabled) {
                    ImageCache.putCachedBitmap(this.url, image);
                }
                return image;
            } else {
                if (!cacheDisabled) {
                    ImageCache.putCachedBitmap(this.url, bitmap);
                }
                return bitmap;
            }
        } catch (Exception e) {
            bitmap = null;
        } finally {
            // Once a connection is opened, it is disconnected on success and failure alike.
            if (connection != null) connection.disconnect();
        }
        return bitmap;
    }

    public void start() {
        // Each call builds its own executor. Calling shutdown right after submit lets the queued
        // task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ImageLoadTask imageLoadTask = new ImageLoadTask();
        executor.submit(imageLoadTask);
        executor.shutdown();
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }
    public void setImageView(ImageView imageview) {
        this.imageView = imageview;
    }
    public void setProgressBar(ProgressBar progressbar) {
        this.progressBar = progressbar;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    private class ImageLoadTask implements Runnable {
        /**
         * The Handler is bound to the main looper so view updates run on the UI thread, not the
         * download thread.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        private Bitmap bitmap;
        @Override
        public void run() {
            bitmap = download();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // On failure only the spinner is hidden, and the ImageView keeps whatever it
                    // showed before.
                    if (bitmap == null) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return;
                    }
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
