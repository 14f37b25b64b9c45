/*
 * Main-thread step that hands the popup reply text to the home screen's showInfoPopup.
 */
package com.cytevik.app;

class PopupResultRunnable implements Runnable {

    final PopupResultTask task;

    PopupResultRunnable(PopupResultTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.callback.activity.showInfoPopup(this.task.json);
    }
}
