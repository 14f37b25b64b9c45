/*
 * Callback a TalkItem uses to open its photo or movie by key.
 */
package com.cytevik.app.Talk;

/** トークアイテムリスナー */
public interface TalkItemListener {
    void openPhoto(String photoKey);
    void openMovie(String movieKey);
}
