package com.cytevik.app.data;

public interface Callback {
    void onLoadStart();
    void onLoadEnd();

    void onError(String message);
    void onProgress(Integer ... count);
}
