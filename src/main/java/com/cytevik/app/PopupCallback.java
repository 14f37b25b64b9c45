package com.cytevik.app;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

/**
 * Receives the popup reply and hands the body text on to HomeActivity.
 */
class PopupCallback implements Callback {

    final HomeActivity activity;

    PopupCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        // When isSuccessful() is false, the reply is closed, an IOException is thrown and no popup
        // is shown.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException();
        }

        String json = response.body().string();
        // A separate thread posts the result to the main looper through PopupResultTask.
        Thread thread = new Thread(new PopupResultTask(this, json));
        thread.start();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A failure is only logged. The home screen carries on without a popup.
        e.printStackTrace();
    }
}
