/*
 * Shows the user's favorites as a scrolling list loaded page by page from the server.
 * loadFavorites posts the window from searchStart to searchEnd with search type 2. Its callback
 * turns each returned entry into a FavoriteInfo, appends it to favoriteItems and rebuilds the
 * adapter through refreshList. The scroll listener attached there asks for the next 32 entries
 * when the last row comes into view, guarded by the loading and noMoreItems flags.
 * Pull-to-refresh, the favorite header and onRestart all start a fresh instance, which resets
 * paging to the first page.
 */
package com.cytevik.app.FavoriteList;

import android.content.Intent;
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
import com.cytevik.app.R;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * お気に入り一覧画面.
 */
public class FavoriteListActivity extends BaseActivity {

    /**
     * Latest page of results keyed by position; it is replaced on every response.
     */
    private Map<Integer, Object> favoriteMap;
    private FavoriteListAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * All items loaded so far across pages; refreshList copies them into the adapter.
     */
    private final ArrayList<FavoriteInfo> favoriteItems = new ArrayList<>();
    /**
     * Window sent as search_start and search_end; the first request covers 0 to 32.
     */
    private int searchStart = 0;
    private int searchEnd = 32;
    private LinearLayout progressArea;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Set in onLoadStart and cleared only in onResponse. It stops scrolling from firing overlapping
     * requests.
     */
    private boolean loading = false;
    /**
     * Set when a response returns no entries. After that, loadFavorites returns at once and the
     * scroll listener stops asking.
     */
    private boolean noMoreItems = false;

    /**
     * アクティビティの再起動.
     */
    private void restartActivity() {
        Intent intent = new Intent(FavoriteListActivity.this, FavoriteListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 画面のリスト部分を更新.
     */
    private void refreshList() {
        adapter.clear();
        for (int i = 0; i < favoriteItems.size(); i++) {
            adapter.add(favoriteItems.get(i));
        }
            adapter.notifyDataSetChanged();
        // リスナーの追加
        bindListeners();
    }


    /**
     * ポイント画面へ遷移.
     */
    public void onClickFooterCoin(View view) {
        Intent intent = new Intent(getApplicationContext(), com.cytevik.app.PointActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * ホーム画面へ遷移.
     */
    public void onClickFooterHome(View view) {
        Intent intent = new Intent(getApplicationContext(), com.cytevik.app.HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 検索画面へ遷移.
     */
    public void onClickFooterSearch(View view) {
        Intent intent = new Intent(getApplicationContext(), com.cytevik.app.Search.SearchFormActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * トーク一覧画面へ遷移.
     */
    public void onClickFooterTalk(View view) {
        Intent intent = new Intent(getApplicationContext(), com.cytevik.app.TalkList.TalkListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * トーク一覧画面（全件）へ遷移.
     */
    public void onClickHeadAll(View view) {
        Intent intent = new Intent(getApplicationContext(), com.cytevik.app.TalkList.TalkListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("selected", 0);
        startActivity(intent);
        finish();
    }

    /**
     *「お気に入り」をクリック.
     */
    public void onClickHeadFavorite(View view) {
        this.restartActivity();
    }

    /**
     *「お知らせ」をクリック.
     */
    public void onClickHeadInfo(View view) {
        Intent intent = new Intent(this, com.cytevik.app.TalkList.TalkListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("selected", 2);
        startActivity(intent);
        finish();
    }

    /**
     * 設定画面を開く.
     */
    public void onClickHeadMenu(View view) {
        Intent intent = new Intent(getApplicationContext(), com.cytevik.app.SettingActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_favorite_list);
        // loadParams must run before loadFavorites, which builds its request from newParams and
        // copies params values onto each item.
        super.loadParams();

        listView = findViewById(R.id.list_view);
        ImageView imageView = findViewById(R.id.image_view_footer_talk);
        // Shows the talk footer icon in its highlighted state.
        imageView.setImageResource(R.drawable.bottommenu_talk_on);
        progressArea = findViewById(R.id.progress_area);
        fadeInAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_out);
        adapter = new FavoriteListAdapter(getApplicationContext(), R.layout.row_layout_list_favorite);
        listView.setAdapter(adapter);
        loadFavorites();
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Pulling down stops the spinner and restarts the screen, which reloads the list from the
        // first page.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // ローディング終了
                swipeRefreshLayout.setRefreshing(false);
                restartActivity();
            }
        });
    }

    /**
     *　画面のリスタート
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Intent intent = new Intent(FavoriteListActivity.this, FavoriteListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * お気に入り一覧をAPIから取得.
     */
    public void loadFavorites() {
        if (noMoreItems){
            return;
        }
        ApiRequestTask requestTask = new ApiRequestTask(getApplicationContext());
        requestTask.setMethod("POST");
        Map<String, String> paramMap = this.newParams();
        paramMap.put("search_start", String.valueOf(searchStart));
        paramMap.put("search_end", String.valueOf(searchEnd));
        paramMap.put("search_limit", String.valueOf(32));
        paramMap.put("search_type", "2");
        requestTask.setParams(paramMap);
        requestTask.setApiPath("/app/api_history.php");
        requestTask.setListener(
                new Callback() {
                    @Override
                    public void onLoadStart() {
                        // Starts the fade-in of the progress area, if the layout has one.
                        if (progressArea != null) {
                            progressArea.setAnimation(fadeInAnimation);
                        }


                        // Marks a request as in flight, so onScroll does not start another until
                        // onResponse clears the flag.
                        loading = true;
                    }

                    @Override
                    public void onLoadEnd() {

                    }

                    @Override
                    public void onResponse(String response) {
                        if (progressArea != null) {
                            progressArea.setAnimation(fadeOutAnimation);
                        }
                        // Cleared before any early return below, so the flag never stays set once
                        // a reply has arrived.
                        loading = false;
                        JsonResponseParser jsonResponseParser = new JsonResponseParser();
                        Map<String, Object> jsonMap = jsonResponseParser.parseResponse(response);
                        Object connectionResult = jsonMap.get("connection_result");
                        // A missing connection_result counts as success; only an explicit false
                        // shows the error screen.
                        if (connectionResult != null) {
                            if (!((boolean) connectionResult)) {
                                showErrorScreen();
                                return;
                            }
                        }
                        favoriteMap = ProfileUtils.getSortedIntSubMap(jsonMap, "data");
                        // An empty page means the server has nothing past searchStart, so paging
                        // stops and the progress area is removed.
                        if (favoriteMap.size() == 0){
                            noMoreItems = true;
                            progressArea.setVisibility(View.GONE);
                            return;
                        }
                        // Each entry's key becomes the item's position, and the id, key and
                        // password values from params are stored on every item.
                        for (Map.Entry<Integer, Object> entry : favoriteMap.entrySet()) {
                            FavoriteInfo favoriteItem = new FavoriteInfo();
                            favoriteItem.fromMap(ProfileUtils.getSubMapByIntKey(favoriteMap, entry.getKey()));
                            favoriteItem.setUserId(params.get("id"));
                            favoriteItem.setUserKey(params.get("key"));
                            favoriteItem.setUserPassword(params.get("password"));
                            favoriteItem.setPosition(entry.getKey());
                            favoriteItems.add(favoriteItem);
                        }
                        // 一覧を表示
                        refreshList();
                    }

                    @Override
                    public void onProgress(Integer... progress) {

                    }
                }
        );
        requestTask.startRequest();
    }

    public AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. The firstVisibleItem != 0 test keeps a list
                // that fits on one screen, or the first layout pass, from fetching more.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    if (!noMoreItems && firstVisibleItem != 0) {
                        if (loading){
                            return;
                        }
                        // Advances the window by 32: after 0 to 32 comes 33 to 64, then 65 to 96.
                        searchStart = searchEnd + 1;
                        searchEnd = searchEnd + 32;
                        loadFavorites();
                    }
                }
            }
        };
    }


    /**
     * リストタップの操作.
     */
        public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ListView listView = (ListView) adapterView;
                FavoriteInfo item = (FavoriteInfo) listView.getItemAtPosition(position);
                String actionType = item.action_type;
                switch (actionType) {
                    case "3":
                        // トーク情報画面を開く
                        Intent intent = new Intent(
                                getApplicationContext(),
                                com.cytevik.app.Talk.TalkInfoActivity.class);
                        intent.putExtra("api_key", item.api_key);
                        startActivity(intent);
                        break;
                    case "10":
                        break;
                    default:
                        Intent intentTalk = new Intent(
                                getApplicationContext(),
                                com.cytevik.app.Talk.TalkActivity.class);
                        intentTalk.putExtra("api_key", item.api_key);
                        startActivityForResult(intentTalk, 6);
                }
            }
        });

        // A new scroll listener replaces the old one each time the list is refreshed.
        listView.setOnScrollListener(this.createScrollListener());
    }


}
