/*
 * Shows the title and detail text of one help entry. onCreate reads the "tag" and "id" extras and
 * sends them as tag and setting_id in a POST to the site-setting endpoint. The callback writes the
 * title and detail from the "data" sub-map into the two text views. The footer handlers open a
 * top-level screen and close this one, as in the list screen.
 */
package com.cytevik.app.Help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cytevik.app.BaseActivity;
import com.cytevik.app.HomeActivity;
import com.cytevik.app.PointActivity;
import com.cytevik.app.R;
import com.cytevik.app.Search.SearchActivity;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.util.Map;

    public class HelpDetailActivity extends BaseActivity {

    TextView titleView;
    TextView detailView;
    /**
     * Both come from the launching intent. getStringExtra returns null when an extra is absent,
     * and that null is then put into the request parameters.
     */
    String tag;
    String settingId;

    /**
     * Same flags and finish() as the other footer handlers: CLEAR_TOP clears screens above an
     * existing target, and this screen closes.
     */
    public void onClickFooterCoin(View v)
    {
        Intent intent = new Intent(getApplicationContext(),PointActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        HelpDetailActivity.this.finish();
    }

    public void onClickFooterHome(View v)
    {
        Intent intent = new Intent(getApplicationContext(),HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        HelpDetailActivity.this.finish();
    }

    public void onClickFooterSearch(View v)
    {
        Intent intent = new Intent(getApplicationContext(),SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        HelpDetailActivity.this.finish();
    }

    public void onClickFooterTalk(View v)
    {
        Intent intent = new Intent(getApplicationContext(),TalkListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        HelpDetailActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.layout_help_detail );

        super.loadParams();

        // Looked up before the request starts so the callback can fill them directly.
        this.titleView = (TextView) findViewById(R.id.text_view_title);
        this.detailView = (TextView) findViewById(R.id.text_view_detail);

        Intent intent = getIntent();
        this.tag = intent.getStringExtra("tag");
        this.settingId = intent.getStringExtra("id");

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        Map<String, String> params = this.newParams();
        // When launched from HelpActivity, these are the tapped item's id and the tag "help".
        params.put("setting_id", this.settingId);
        params.put("tag",this.tag);

        task.setParams(params);
        task.setApiPath("/app/api_site_setting.php");
        task.setListener(new Callback() {
            @Override
            public void onLoadStart() {
                HelpDetailActivity.this.showProgress();
            }

            @Override
            public void onLoadEnd() {

            }

            @Override
            public void onResponse(String data) {

                // Hidden first, so neither the error path nor the success path leaves the progress
                // display up.
                HelpDetailActivity.this.hideProgress();

                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> parameters = parser.parseResponse(data);

                // Only an explicit false goes to the error screen; a missing result is treated as
                // success.
                Object connectionResult = parameters.get("connection_result");
                if (connectionResult != null) {
                    if ((boolean) connectionResult == false) {
                        HelpDetailActivity.this.showErrorScreen();
                        return;
                    }
                }

                Map<String, String> setting = ProfileUtils.getStringSubMap(parameters, "data");

                // A missing title or detail key yields null, which TextView shows as empty text.
                HelpDetailActivity.this.titleView.setText(setting.get("title"));
                HelpDetailActivity.this.detailView.setText(setting.get("detail"));
            }

            @Override
            public void onProgress(Integer... values) {

            }
        });
        task.startRequest();
    }
}
