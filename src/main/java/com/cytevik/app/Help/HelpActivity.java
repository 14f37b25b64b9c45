/*
 * Shows the list of help topics and opens the detail screen for the one tapped. onCreate sends a
 * POST to the site-setting endpoint with tag "help". The callback checks connection_result, turns
 * each entry of the response's "data" sub-map into a HelpItem, and only then attaches the adapter
 * and the click listener. The four footer handlers each open a top-level screen and close this
 * one.
 */
package com.cytevik.app.Help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.Map;

public class HelpActivity extends BaseActivity {

    /**
     * Filled only inside onResponse and handed to HelpAdapter as its backing list, so rows appear
     * once the response arrives.
     */
    ArrayList<HelpItem> helpItems = new ArrayList<HelpItem>();

    /**
     * CLEAR_TOP removes any screens above an existing instance of the target, and finish() closes
     * this screen so it is not left behind; the other footer handlers follow the same pattern.
     */
    public void onClickFooterCoin(View v)
    {
        Intent intent = new Intent(getApplicationContext(), PointActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        HelpActivity.this.finish();
    }

    public void onClickFooterHome(View v)
    {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        HelpActivity.this.finish();
    }

    public void onClickFooterSearch(View v)
    {
        Intent intent = new Intent(getApplicationContext(), SearchActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        HelpActivity.this.finish();
    }

    public void onClickFooterTalk(View v)
    {
        Intent intent = new Intent(getApplicationContext(), TalkListActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        HelpActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_help);

        super.loadParams();

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        Map<String, String> params = this.newParams();
        // The same endpoint serves the detail screen, which sends this tag along with a
        // setting_id.
        params.put("tag","help");

        task.setParams(params);
        task.setApiPath("/app/api_site_setting.php");
        task.setListener(new Callback() {
            @Override
            public void onLoadStart() {
                HelpActivity.this.showProgress();
            }

            @Override
            public void onLoadEnd() {

            }

            @Override
            public void onResponse(String data) {

                // Hidden before the result check so the progress display does not stay up behind
                // the error screen.
                HelpActivity.this.hideProgress();

                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> parameters = parser.parseResponse(data);

                // A missing connection_result counts as success; only an explicit false leads to
                // the error screen.
                Object connectionResult = parameters.get("connection_result");
                if (connectionResult != null) {
                    if ((boolean) connectionResult == false) {
                        HelpActivity.this.showErrorScreen();
                        return;
                    }
                }

                Map<Integer, Object> settingList = ProfileUtils.getSortedIntSubMap(parameters, "data");

                int index = 0;
                for (Map.Entry<Integer, Object> entry : settingList.entrySet()) {
                    HelpItem item = new HelpItem();

                    // A null entry, or one missing its id or title, still adds a row, with those
                    // fields left null.
                    Map<String, String> setting = (Map<String, String>)settingList.get(entry.getKey());
                    if( setting != null ) {
                        if( setting.containsKey("id") )         {item.id = setting.get("id");}
                        if( setting.containsKey("title") )      {item.title = setting.get("title");}
                        if( setting.containsKey("detail") )     {String detail = setting.get("detail");}
                    }

                    // index starts at 0 and grows by one per entry, so on the empty list each add
                    // appends. The third entry, for example, goes to index 2, and rows keep the
                    // map's iteration order.
                    helpItems.add(index,item);
                    index++;
                }

                ListView listView = (ListView) findViewById(R.id.list_view);
                listView.setAdapter(new HelpAdapter(getApplicationContext(), R.layout.row_layout_list_help, helpItems));
                AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListView listView = (ListView) parent;
                        // The tapped row's id and the tag "help" become the extras that
                        // HelpDetailActivity reads in its onCreate.
                        HelpItem item = (HelpItem) listView.getItemAtPosition(position);

                        Intent intent = new Intent(getApplicationContext(), HelpDetailActivity.class);
                        intent.putExtra("tag", "help");
                        intent.putExtra("id", item.id);
                        startActivity(intent);
                    }
                };
                listView.setOnItemClickListener(listener);
            }

            @Override
            public void onProgress(Integer... values) {

            }
        });

        task.startRequest();
    }
}
