/*
 * Shows one of four site texts chosen by the "id" extra. The ids map to the provided-by, terms,
 * privacy and withdrawal titles, and the text comes from a POST to the site-setting API. The title
 * image is chosen at once, before the request. The "detail" text from the response fills the text
 * view when the callback runs.
 */
package com.cytevik.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.app.data.Callback;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.util.Map;

public class ConditionsActivity extends BaseActivity {
    /**
     * Passed through unchanged to the API as the "tag" parameter.
     */
    String tag;
    TextView detailView;
    /**
     * Drives both the title image and the "setting_id" parameter, so the two always match.
     */
    String settingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_conditions);
        super.loadParams();

        detailView = (TextView) findViewById(R.id.text_view_detail);

        Intent intent = getIntent();

        this.tag = intent.getStringExtra("tag");
        this.settingId = intent.getStringExtra("id");

        ImageView image = (ImageView) findViewById(R.id.image_view_title);
        // The "id" extra must be present. Switching on a null String throws NullPointerException.
        // Ids other than "1" to "4" leave the layout's default image.
        switch (this.settingId) {
            case "1":
                image.setImageResource(R.drawable.title_teikyou);
                break;
            case "2":
                image.setImageResource(R.drawable.title_kiyaku);
                break;
            case "3":
                image.setImageResource(R.drawable.title_privacy);
                break;
            case "4":
                image.setImageResource(R.drawable.title_withdraw);
                break;
        }

        // APIリクエスト用クラスを準備
        ApiRequestTask request = new ApiRequestTask(getApplicationContext());
        request.setMethod("POST");

        // パラメータを追加
        Map<String, String> params = newParams();
        params.put("setting_id", this.settingId);
        params.put("tag", tag);
        request.setParams(params);

        // APIのパスを取得し、リクエストをスタート
        request.setApiPath("/app/api_site_setting.php");
        request.setListener(new Callback() {
            @Override
            public void onLoadStart() {
                showProgress();
            }

            @Override
            public void onLoadEnd() {
                // 今のところ使わない
            }

            @Override
            public void onResponse(String result) {
                hideProgress();
                JsonResponseParser parser = new JsonResponseParser();
                Map<String , Object> responseMap = parser.parseResponse(result);

                // Only an explicit false shows the error screen. A response without
                // "connection_result" falls through to the data branch. The value must be a
                // Boolean for the cast to succeed.
                Object connectResult = responseMap.get("connection_result");
                if (connectResult != null) {
                    if (!(boolean) connectResult) {
                        // 接続失敗表示
                        showErrorScreen();
                        return;
                    }
                }

                Map<String, String> data = ProfileUtils.getStringSubMap(responseMap, "data");
                // Looks up the "detail" key in the "data" sub-map returned for this setting.
                detailView.setText(data.get("detail"));
            }

            @Override
            public void onProgress(Integer... progress) {
                // 今のところ使わない
            }

        });
        request.startRequest();


    }
}
