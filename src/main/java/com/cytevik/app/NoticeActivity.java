/*
 * Fetches one text setting from the server and shows it in a single TextView. onCreate sends
 * site_id "13", tag "notifi" and the intent's type extra to /app/api_site_setting.php. The
 * response callback writes the detail field of the returned data object into detailView.
 */
package com.cytevik.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.util.Map;

public class NoticeActivity extends BaseActivity {
    TextView detailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ビュー
        setContentView(R.layout.layout_notice);
        //パラメータの取得
        loadParams();
        Intent _intent = getIntent();
        String type = _intent.getStringExtra("type");

        // Looked up before the request starts, since onResponse writes into it.
        detailView = (TextView)findViewById(R.id.text_view_detail);

        //リクエストの送信
        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        apiRequestTask.setMethod("POST");
        Map<String, String> params =   newParams();
        params.put("site_id","13");
        params.put("tag","notifi");
        params.put("type",type);

        apiRequestTask.setParams(params);
        apiRequestTask.setApiPath("/app/api_site_setting.php");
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
                //接続エラーの場合
                if(parseResult.get("connection_result") != null && false ==(Boolean)parseResult.get("connection_result")) {
                    showErrorScreen();
                    return;
                }
                Map<String,String>  result_data = ProfileUtils.getStringSubMap(parseResult,"data");
                // A missing detail key yields null from the map, which TextView shows as empty
                // text.
                detailView.setText(result_data.get("detail"));
            }

        });
        apiRequestTask.startRequest();
    }
}
