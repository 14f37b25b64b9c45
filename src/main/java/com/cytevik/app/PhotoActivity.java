/*
 * Shows one photo. onCreate builds the photo URL from /app/api_photo.php and the intent's api_key
 * via buildUrl, then starts an ImageLoader that fills the ImageView and drives the ProgressBar.
 */
package com.cytevik.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cytevik.app.data.ImageLoader;

public class PhotoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ビュー
        setContentView(R.layout.layout_photo);
        //パラメータの取得
        loadParams();
        Intent _intent = getIntent();
        ImageView imageView = (ImageView)findViewById(R.id.image_view);
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_icon);
        String apiKey=_intent.getStringExtra("api_key");
        String photoUrl =  buildUrl("/app/api_photo.php",apiKey);
        // Unlike PhotoPointActivity, no point check is made first and setRounded is not called, so
        // the loader's default applies.
        ImageLoader imageLoader = new ImageLoader(imageView,progressBar,getApplicationContext(),photoUrl);
        imageLoader.start();
    }
}
