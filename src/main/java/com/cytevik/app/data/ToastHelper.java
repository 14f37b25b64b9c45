/*
 * Shows a long toast with a string resource after a fixed label. The id must name a string
 * resource or getString throws.
 */
package com.cytevik.app.data;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class ToastHelper {
    private final Context context;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public void showMessage(int messageId) {
        final Resources res = context.getResources();
        final String message = res.getString(messageId);
        final String text = String.format("メッセージ : %s", message);

        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }
}
