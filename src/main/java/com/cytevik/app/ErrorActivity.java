/*
 * Shows the error screen: after the base setup in onCreate it only inflates layout_error, with no
 * other state or handling.
 */
package com.cytevik.app;

import android.os.Bundle;

/**
 * エラー画面.
 */
public class ErrorActivity extends BaseActivity {

    /**
     * Activity初期化処理.
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_error);
    }
}
