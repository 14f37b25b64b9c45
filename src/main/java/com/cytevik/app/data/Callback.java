/*
 * Hooks for a load's start, end, response text and progress counts.
 */
package com.cytevik.app.data;

public interface Callback {
    void onLoadStart();
    void onLoadEnd();

    void onResponse(String response);
    void onProgress(Integer ... count);
}
