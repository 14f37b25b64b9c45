/*
 * Background-thread step started by PopupCallback. It posts a PopupResultRunnable to the home
 * screen's main looper, so showInfoPopup runs on the UI thread.
 */
package com.cytevik.app;

import android.os.Handler;

class PopupResultTask implements Runnable {

    final PopupCallback callback;
    final String json;

    PopupResultTask(PopupCallback callback, String json) {
        this.callback = callback;
        this.json = json;
    }

    @Override
    public void run() {
        Handler mainHandler = new Handler(this.callback.activity.getMainLooper());
        mainHandler.post(new PopupResultRunnable(this));
    }
}
