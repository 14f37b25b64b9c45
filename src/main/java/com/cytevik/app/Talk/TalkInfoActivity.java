/*
 * Shows a read-only timeline of messages for the key given in the "api_key" intent extra, loaded
 * from the timeline info endpoint, with a contact button and pull to refresh. The response
 * handling follows TalkActivity's timeline load. Items get no tap listener and there is no send
 * path, and a connection failure shows the error screen and closes the activity.
 */
package com.cytevik.app.Talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytevik.app.ContactActivity;
import com.cytevik.app.R;
import com.cytevik.app.BaseActivity;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.util.ArrayList;
import java.util.Map;

public class TalkInfoActivity extends BaseActivity {
    ListView listView;

    TalkAdapter adapter;

    Activity activity;

    String partnerApiKey = null;

    Map<String, String> partner;

    ArrayList<TalkItem> messages = new ArrayList<TalkItem>();

    SwipeRefreshLayout refreshLayout;

    /**
     * Appends one TalkItem per returned message in sorted key order, then builds a fresh adapter
     * over the whole list; the list view is looked up inside the callback.
     */
    private void loadTimeline() {
        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");

        Map<String, String> post = newParams();
        post.put("api_key", this.partnerApiKey);
        task.setParams(post);

        task.setApiPath("/app/api_timeline_info.php");

        Callback requestCallback = new Callback() {
            @Override
            public void onLoadStart() {
                showProgress();
            }

            @Override
            public void onLoadEnd() {
            }

            @Override
            public void onResponse(String response) {
                hideProgress();

                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> params = parser.parseMessageResponse(response);

                Object connectionResult = params.get("connection_result");

                // A missing connection_result counts as success; only an explicit false ends the
                // screen.
                if (connectionResult != null && !(Boolean) connectionResult) {
                    showErrorScreen();
                    finish();
                    return;
                }

                Map<Integer, Object> messageMap= ProfileUtils.getSortedIntSubMap(params, "message");

                partner = ProfileUtils.getStringSubMap(params, "partner");

                for (Map.Entry<Integer, Object> entry : messageMap.entrySet()) {
                    TalkItem item = new TalkItem();
                    item.applyMessage(ProfileUtils.getSubMapByIntKey(messageMap, entry.getKey()));
                    item.applySender(partner);
                    messages.add(item);
                }

                listView = (ListView) findViewById(R.id.list_view);
                adapter = new TalkAdapter(activity, R.layout.row_layout_talk_me, R.layout.row_layout_talk_you, messages);
                listView.setAdapter(adapter);

                Object dialog = params.get("dialog");
                if (dialog != null) {
                    Map<String, String> dialogMap = ProfileUtils.getStringSubMap(params, "dialog");
                    showServerDialog(dialogMap);
                }
            }

            @Override
            public void onProgress(Integer... progress) {
            }
        };

        task.setListener(requestCallback);
        task.startRequest();
    }

    public void onClickContact(View view) {
        Intent intent = new Intent(getApplicationContext(), ContactActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.layout_talk_info);
        super.loadParams();
        this.activity = this;

        Intent intent = getIntent();

        partnerApiKey = intent.getStringExtra("api_key");

        loadTimeline();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // Unlike TalkActivity, the reload runs only when an adapter exists, so pulling before the
        // first successful load just stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    loadTimeline();
                }
            }
        });
    }
}
