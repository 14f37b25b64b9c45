package com.cytevik.app;

import h.f0;
import h.f_2;
import h.g_2;

import java.io.IOException;

/**
 * Receives the popup reply and hands the body text on to HomeActivity.
 */
class PopupCallback implements g_2 {

    final HomeActivity activity;

    PopupCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(f_2 call, f0 response) throws IOException {

        // When T() is false, an IOException is thrown and no popup is shown.
        if (!response.T())
            throw new IOException();

        String json = response.k().N();
        // A separate thread posts the result to the main looper through PopupResultTask.
        Thread thread = new Thread(new PopupResultTask(this, json));
        thread.start();
    }

    @Override
    public void b(f_2 call, IOException e) {
        // A failure is only logged. The home screen carries on without a popup.
        e.printStackTrace();
    }
}
