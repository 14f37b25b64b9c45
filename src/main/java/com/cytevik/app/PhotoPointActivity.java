/*
 * Asks the server whether the photo named by the intent's api_key may be viewed, then either opens
 * the point purchase layout or loads the photo. onCreate stores api_key and check_type in fields
 * and finds the image and progress views before calling requestPointCheck. requestPointCheck posts
 * both values to /app/api_point_check.php. Its callback reads those fields, so this order in
 * onCreate matters.
 */
package com.cytevik.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.ImageLoader;
import com.cytevik.app.data.JsonResponseParser;

import java.util.Map;

public class PhotoPointActivity extends BaseActivity {

    String photoKey;
    String checkType;

    ImageView imageView;
    ProgressBar progressBar;

    public void requestPointCheck(){
        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        apiRequestTask.setMethod("POST");
        Map<String, String> params =   newParams();
        params.put("api_key", photoKey);
        params.put("check_type",checkType);
        apiRequestTask.setParams(params);
        apiRequestTask.setApiPath("/app/api_point_check.php");
        apiRequestTask.setListener(new Callback(){
            @Override
            public void onLoadStart() {
                showProgress();
            }
            @Override
            public void onProgress(Integer... progress) {

            }
            @Override
            public void onLoadEnd() {

            }

            @Override
            public void onResponse(String result) {
                hideProgress();

                JsonResponseParser parser = new JsonResponseParser();
                Map<String,Object> parseResult =  parser.parseResponse(result);
                // Same rule as the movie check: a false connection_result counts as an error unless
                // request_responce is "700".
                if(parseResult.get("connection_result") != null && false ==(Boolean)parseResult.get("connection_result") && !"700".equals(parseResult.get("request_responce")) ) {
                    showErrorScreen();
                    // finish drops this screen, so back navigation does not return to it after the
                    // error screen opens.
                    finish();
                    return;
                }

                // With "700" the purchase layout is shown and the photo is never requested; with
                // any other value, or none, the photo is loaded.
                if(parseResult.get("request_responce") != null && parseResult.get("request_responce").equals("700")) {
                    showBuyPointLayout();

                }else{
                    //画像を表示

                    String photoUrl =  buildUrl("/app/api_photo.php",photoKey);
                    // The image comes from the same URL that PhotoActivity builds, made from
                    // photoKey.
                    ImageLoader imageLoader = new ImageLoader(imageView,progressBar,getApplicationContext(),photoUrl);
                    // setRounded(false) is the one difference from PhotoActivity's loader setup.
                    imageLoader.setRounded(false);
                    imageLoader.start();
                }


            }

        });
        apiRequestTask.startRequest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ビュー
        setContentView(R.layout.layout_photo);
        //パラメータの取得
        loadParams();
        Intent _intent = getIntent();
        photoKey=_intent.getStringExtra("api_key");
        checkType=_intent.getStringExtra("check_type");

        imageView = (ImageView)findViewById(R.id.image_view);
        progressBar = (ProgressBar)findViewById(R.id.progress_icon);
        requestPointCheck();
    }
}
