/*
 * Shows the paged list of talk conversations, with an "all" filter and a filter that keeps only
 * action types "3" and "4". loadTalks posts one page request at a time, and each response appends
 * TalkMessage objects to items. filterItems then rebuilds the adapter from that full list and sets
 * the click and scroll listeners. Scrolling to the last row requests the next page until an empty
 * page sets allLoaded. Swipe refresh, the talk footer button and any return through onRestart
 * relaunch the screen from the first page; all of them except the footer button keep the filter.
 */
package com.cytevik.app.TalkList;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytevik.app.BaseActivity;
import com.cytevik.app.FavoriteList.FavoriteListActivity;
import com.cytevik.app.HomeActivity;
import com.cytevik.app.PointActivity;
import com.cytevik.app.R;
import com.cytevik.app.Search.SearchFormActivity;
import com.cytevik.app.SettingActivity;
import com.cytevik.app.Talk.TalkActivity;
import com.cytevik.app.Talk.TalkInfoActivity;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.ProfileUtils;

import java.util.ArrayList;
import java.util.Map;

/** トーク一覧画面 */
public class TalkListActivity extends BaseActivity {

    /**
     * Bounds of the next page request. They start at 0 and 32, and each load started by scrolling
     * moves them forward by 32 (see createScrollListener).
     */
    private int searchStart = 0;
    private int searchEnd = 32;
    /**
     * Toggled by onClickHeadSetting, and setMenuMode applies it to the rows.
     */
    private int menuState = 0;                   // 0=normal, 1=menu
    /**
     * Set in onLoadStart and cleared only in onResponse. The scroll listener requests no further page
     * while it is true.
     */
    private boolean loading = false;
    /**
     * Set when a response has an empty data map. loadTalks then returns at once, so this instance
     * fetches no further pages.
     */
    private boolean allLoaded = false;
    /**
     * Every message loaded so far across pages, unfiltered; the adapter holds only the subset the
     * current filter selects.
     */
    private final ArrayList<TalkMessage> items = new ArrayList<TalkMessage>();

    private ListView listView;
    private ImageView allIcon;
    private ImageView infoIcon;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout progressArea;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private TalkListAdapter adapter;
    /**
     * The integer-keyed data section of the latest response, as returned by
     * ProfileUtils.getSortedIntSubMap.
     */
    private Map<Integer, Object> dataMap;
    /**
     * 0 shows all messages and 2 shows only action types "3" and "4". The value is carried through
     * the "selected" extra across relaunches.
     */
    private int selectedFilter;

    private void reloadSelf() {
        // Relaunches this screen with the current filter and finishes this instance, so the list,
        // the page bounds and allLoaded all start over.
        Intent intent = new Intent(this, TalkListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("selected", this.selectedFilter);
        startActivity(intent);
        finish();
    }

    private void filterItems(int type) {
        // Clearing first means each call rebuilds from items, so switching filters never loses
        // messages. A type other than 0 or 2 leaves the adapter empty.
        adapter.clear();
        switch (type) {
            case 0:
                for (int i = 0; i < items.size(); ++i) {
                    adapter.add(items.get(i));
                }
                break;
            case 2:
                for (int i = 0; i < items.size(); ++i) {
                    // Only action types "3" and "4" are added; any other type is left out.
                    if (!items.get(i).actionType.equals("3") && !items.get(i).actionType.equals("4")) {
                        adapter.remove(items.get(i));
                    } else {
                        adapter.add(items.get(i));
                    }
                }
                break;
        }
        adapter.notifyDataSetChanged();
        // The click and scroll listeners are first set here, so paging by scroll can start only
        // after the first page has been shown.
        setupListeners();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 7:
                // The "selected" extra is a string parsed to int, so
                // a non-numeric value throws. The value is only stored for the next reload.
                if (RESULT_OK == resultCode) {
                    this.selectedFilter = Integer.parseInt(data.getStringExtra("selected"));
                }
                break;
            default:
                break;
        }
    }

    /** コインボタン押下 */
    public void onClickFooterCoin(View view) {
        Intent intent = new Intent(getApplicationContext(), PointActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** ホームボタン押下 */
    public void onClickFooterHome(View view) {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** 検索ボタン押下 */
    public void onClickFooterSearch(View view) {
        Intent intent = new Intent(getApplicationContext(), SearchFormActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** トークボタン押下 */
    public void onClickFooterTalk(View view) {
        // Relaunches without the "selected" extra, so the filter goes back to 0 ("all").
        Intent intent = new Intent(getApplicationContext(), TalkListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** すべてボタン押下 */
    public void onClickHeadAll(View view) {
        // Filters the messages already loaded without a new request. The stored selectedFilter
        // makes a later reload keep this view.
        this.selectedFilter = 0;
        this.filterItems(0);
        allIcon.setImageResource(R.drawable.headmenu_subete_on);
        infoIcon.setImageResource(R.drawable.headmenu_oshirase);
    }

    /** お気に入りボタン押下 */
    public void onClickHeadFavorite(View view) {
        Intent intent = new Intent(getApplicationContext(), FavoriteListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** お知らせボタン押下 */
    public void onClickHeadInfo(View view) {
        this.selectedFilter = 2;
        this.filterItems(2);
        allIcon.setImageResource(R.drawable.headmenu_subete);
        infoIcon.setImageResource(R.drawable.headmenu_oshirase_on);
    }

    /** メニューボタン押下 */
    public void onClickHeadMenu(View view) {
        // Unlike the footer buttons, this does not finish the screen; coming back triggers
        // onRestart, which relaunches the list.
        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(intent);
    }

    /** 設定ボタン押下 */
    public void onClickHeadSetting(View view) {
        // Flips between 0 and 1, which are the only values ever assigned to menuState.
        switch (menuState) {
            case 0:
                menuState = 1;
                setMenuMode(1);
                break;
            case 1:
                menuState = 0;
                setMenuMode(0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_talk_list);
        super.loadParams();
        // A missing extra gives 0, the "all" filter. Values other than 0 and 2 leave both header
        // icons as the layout sets them.
        this.selectedFilter = getIntent().getIntExtra("selected", 0);
        this.allIcon = (ImageView) findViewById(R.id.image_view_head_menu_all);
        this.infoIcon = (ImageView) findViewById(R.id.image_view_head_menu_info);
        this.listView = (ListView) findViewById(R.id.list_view);
        ImageView talkIcon = (ImageView) findViewById(R.id.image_view_footer_talk);
        talkIcon.setImageResource(R.drawable.bottommenu_talk_on);
        switch (selectedFilter) {
            case 0:
                allIcon.setImageResource(R.drawable.headmenu_subete_on);
                infoIcon.setImageResource(R.drawable.headmenu_oshirase);
                break;
            case 2:
                allIcon.setImageResource(R.drawable.headmenu_subete);
                infoIcon.setImageResource(R.drawable.headmenu_oshirase_on);
                break;
            default:
                break;
        }
        this.progressArea = (LinearLayout) findViewById(R.id.progress_area);
        this.fadeInAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in);
        this.fadeOutAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
        // The adapter starts empty; loadTalks fills it asynchronously through filterItems.
        this.adapter = new TalkListAdapter(this.getApplicationContext(), R.layout.row_layout_list_talk);
        listView.setAdapter(this.adapter);
        this.loadTalks();
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because reloadSelf replaces this activity instead
                // of refreshing it in place.
                swipeRefresh.setRefreshing(false);
                reloadSelf();
            }
        });
        // Resets four preference keys in the app's private file, to "0" and empty strings, each
        // time the screen is created.
        SharedPreferences prefs = getSharedPreferences("com.cytevik.app", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("perf_talk_new_uncheck", "0");
        editor.putString("perf_talk_new_title", "");
        editor.putString("perf_talk_new__api_key", "");
        editor.putString("perf_talk_new_date", "");
        editor.apply();
    }

    /**
     * Any return to this screen after it was stopped, for example from a chat or from settings,
     * relaunches it with the current filter, so the list is fetched again from the first page.
     */
    public void onRestart() {
        super.onRestart();
        Intent intent = new Intent(this, TalkListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("selected", selectedFilter);
        startActivity(intent);
        finish();
    }

    /** メニュー表示モード切替 */
    public void setMenuMode(int mode) {
        // getChildAt indexes only the rows attached to the list, so the loop stops at the first
        // null once past them; rows not on screen are left as they are.
        TalkListAdapter listAdapter = (TalkListAdapter) listView.getAdapter();
        int count = listAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            View view = listView.getChildAt(i);
            if (view == null) {
                break;
            }
            LinearLayout menuLayout = (LinearLayout) view.findViewById(R.id.layout_talk_menu);
            LinearLayout messageLayout = (LinearLayout) view.findViewById(R.id.layout_talk_message);
            switch (mode) {
                case 1:
                    messageLayout.setVisibility(View.GONE);
                    menuLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                // The default case falls into case 0, so any mode other than 1 shows the message
                // layout.
                case 0:
                    menuLayout.setVisibility(View.GONE);
                    messageLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
        // Also records the mode on every message in the adapter, including those not on screen.
        int totalCount = this.adapter.getCount();
        for (int i = 0; i < totalCount; ++i) {
            TalkMessage msg = this.adapter.getItem(i);
            switch (mode) {
                default:
                case 0:
                    if (msg == null) continue;
                    msg.setLayoutType(0);
                    continue;
                case 1:
                    if (msg == null) continue;
                    msg.setLayoutType(1);
            }
        }
    }

    /** トーク一覧読み込み */
    public void loadTalks() {
        if (this.allLoaded) {
            return;
        }
        ApiRequestTask task = new ApiRequestTask(this.getApplicationContext());
        task.setMethod("POST");
        Map<String, String> params = this.newParams();
        // Page bounds run 0 to 32 first, then 33 to 64, then 65 to 96; the limit is always 32.
        params.put("search_start", String.valueOf(this.searchStart));
        params.put("search_end", String.valueOf(this.searchEnd));
        params.put("search_limit", String.valueOf(32));
        task.setParams(params);
        task.setApiPath("/app/api_top.php");
        task.setListener(new Callback() {
            public void onLoadStart() {
                if (progressArea != null) {
                    progressArea.setAnimation(fadeInAnim);
                }
                loading = true;
            }

            public void onLoadEnd() {
            }

            public void onResponse(String json) {
                if (progressArea != null) {
                    progressArea.setAnimation(fadeOutAnim);
                }
                loading = false;
                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> responseMap = parser.parseResponse(json);
                Object result = responseMap.get("connection_result");
                // A missing connection_result counts as success. Only an explicit false shows the
                // error screen, and a non-Boolean value throws at the cast.
                if (result != null && !(Boolean) result) {
                    showErrorScreen();
                } else {
                    dataMap = ProfileUtils.getSortedIntSubMap(responseMap, "data");
                    // An empty data section marks the list as complete and hides the progress
                    // area; nothing is filtered again.
                    if (dataMap.size() == 0) {
                        allLoaded = true;
                        progressArea.setVisibility(View.GONE);
                        return;
                    }
                    for (Map.Entry<Integer, Object> entry : dataMap.entrySet()) {
                        // Each entry becomes a TalkMessage that carries the id, key and password
                        // sent with this request, plus its integer key as the position.
                        TalkMessage msg = new TalkMessage();
                        msg.loadFrom(ProfileUtils.getSubMapByIntKey(dataMap, entry.getKey()));
                        msg.setUserId(params.get("id"));
                        msg.setUserKey(params.get("key"));
                        msg.setUserPassword(params.get("password"));
                        msg.setPosition(entry.getKey());
                        items.add(msg);
                    }
                    // Rebuilds the adapter from all pages loaded so far, keeping the current
                    // filter.
                    filterItems(selectedFilter);
                }
            }

            public void onProgress(Integer... values) {
            }
        });
        task.startRequest();
    }

    /** スクロールリスナー作成 */
    public AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, more pages may exist, the list has been
                // scrolled off its first row and no request is running. The firstVisibleItem != 0
                // check stops a list that fits on one screen from paging.
                if (totalItemCount == visibleItemCount + firstVisibleItem && !allLoaded && firstVisibleItem != 0 && !loading) {
                    // Advances the window by 32, starting one past the old end.
                    searchStart = searchEnd + 1;
                    searchEnd = searchEnd + 32;
                    loadTalks();
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        };
    }

    /** リスナー設定 */
    public void setupListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TalkMessage msg = (TalkMessage) parent.getItemAtPosition(position);
                // Action type "3" opens the info screen and "10" does nothing. Any other type
                // opens the chat for a result with request code 6.
                switch (msg.actionType) {
                    case "3": {
                        Intent intent = new Intent(getApplicationContext(), TalkInfoActivity.class);
                        intent.putExtra("api_key", msg.apiKey);
                        startActivity(intent);
                        break;
                    }
                    case "10":
                        break;
                    default: {
                        Intent intent = new Intent(getApplicationContext(), TalkActivity.class);
                        intent.putExtra("api_key", msg.apiKey);
                        startActivityForResult(intent, 6);
                        break;
                    }
                }
            }
        });
        // Replaced on each filterItems call, so only one scroll listener is active.
        listView.setOnScrollListener(this.createScrollListener());
    }
}
