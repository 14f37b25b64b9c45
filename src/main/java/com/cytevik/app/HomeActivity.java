/*
 * Shows a grid of user thumbnails, loaded page by page from the access-user API, plus an
 * information popup and a login bonus banner. onCreate binds the views, starts the first page load
 * and the popup fetch, and sets up pull-to-refresh. Each page reply is added to the adapter. The
 * grid's scroll listener then asks for the next 32-position window once the last row is on screen.
 * An empty page sets allLoaded and stops paging until a refresh resets the window. The popup reply
 * arrives on an OkHttp thread and reaches showInfoPopup on the main thread through PopupCallback,
 * PopupResultTask and PopupResultRunnable.
 */
package com.cytevik.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytevik.app.Search.SearchActivity;
import com.cytevik.app.Search.SearchFormActivity;
import com.cytevik.app.Search.SearchResultItem;
import com.cytevik.app.Search.ThumbnailAdapter;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.text.MessageFormat;
import java.util.Map;

public class HomeActivity extends BaseActivity {

    private GridView gridView;
    ThumbnailAdapter adapter;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    private LinearLayout progressArea;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Bounds of the next page request. The first window is 0 to 32. Each scroll load moves it to
     * end+1 and end+32, so the second window is 33 to 64 and the third is 65 to 96. A refresh
     * restores 0 and 32.
     */
    int searchStart = 0;
    int searchEnd = 32;
    /**
     * loading is true from the start of a page until its items are added, and it blocks scroll
     * loads meanwhile. allLoaded is set by the first empty page and makes loadUsers return at
     * once.
     */
    private boolean loading = false;
    private boolean allLoaded = false;
    /** The page load in flight. A refresh cancels it so its reply is not added after the clear. */
    private ApiRequestTask usersTask;
    /**
     * Entries of the last page, keyed by position and sorted by key. Each reply replaces them.
     */
    Map<Integer, Object> userData;
    /**
     * The api_key from the last popup reply. onClickInfoDetail opens it when infoMode is 2.
     */
    private String popupApiKey = "";
    /**
     * 1 means the popup only closes. 2 means it has a detail button that opens the profile for
     * popupApiKey.
     */
    private int infoMode = 0;

    /**
     * Posts the common form fields from httpBuilder to the popup endpoint with OkHttp. enqueue
     * runs the call off the main thread, and PopupCallback passes a successful body on to
     * showInfoPopup.
     */
    public void fetchPopup() {
        OkHttpClient client = new OkHttpClient();

        FormBody.Builder headersBuilder = httpBuilder();

        // Build the request
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://app.example/app/api_popup.php");
        requestBuilder.post(headersBuilder.build());

        client.newCall(requestBuilder.build()).enqueue(new PopupCallback(this));
    }

    /**
     * Requests the current window and adds the reply to the adapter. This method checks only
     * allLoaded; the scroll listener checks loading before it calls here.
     */
    public void loadUsers() {
        if (this.allLoaded) {
            return ;
        }

        // Stored in usersTask so that onRefresh can cancel it.
        ApiRequestTask task = this.usersTask = new ApiRequestTask(this.getApplicationContext());

        task.setMethod("POST");
        Map<String, String> params = this.newParams();
        params.put("search_start", String.valueOf(this.searchStart));
        params.put("search_end", String.valueOf(this.searchEnd));
        // The page size is 32, the same step the scroll listener adds to searchEnd.
        params.put("search_limit", String.valueOf(32));
        task.setParams(params);
        task.setApiPath("/app/api_access_user.php");

        task.setListener(new Callback() {

            @Override
            public void onLoadStart() {
                if (progressArea != null)
                    progressArea.setAnimation(fadeInAnimation);
                loading = true;
            }

            @Override
            public void onLoadEnd() {
            }

            @Override
            public void onResponse(String result) {

                if (progressArea != null)
                    progressArea.setAnimation(fadeOutAnimation);

                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> datas = parser.parseResponse(result);

                Object connResult = datas.get("connection_result");
                // If the connection failed, the error screen is shown and no items are added.
                if (connResult != null && !(boolean) connResult) {
                    showErrorScreen();
                    return;
                }

                // Any login_point other than "0" shows the bonus banner. For example, "50" shows
                // 50 followed by the point_get text.
                String loginBonus = (String) datas.get("login_point");
                if (loginBonus != null && !loginBonus.equals("0"))
                    showLoginBonus(loginBonus);

                userData = ProfileUtils.getSortedIntSubMap(datas, "data");
                // An empty page marks the end of the list. Paging stops and the progress area is
                // hidden until a refresh shows it again.
                if (userData.size() == 0) {
                    allLoaded = true;
                    progressArea.setVisibility(View.GONE);
                    return;
                }

                // Each entry becomes one grid item. It is filled from its sub-map, given the
                // signed-in user's id, key and password from params, and given its position key.
                for (Map.Entry<Integer, Object> entry : userData.entrySet()) {
                    SearchResultItem obj;
                    obj = new SearchResultItem();
                    obj.fillFrom(ProfileUtils.getSubMapByIntKey(userData, entry.getKey()));
                    obj.setUserId(HomeActivity.this.params.get("id"));
                    obj.setUserKey(HomeActivity.this.params.get("key"));
                    obj.setUserPassword(HomeActivity.this.params.get("password"));
                    obj.setPosition(entry.getKey());
                    adapter.add(obj);
                }

                // The listeners are set again after every page. Each call replaces the earlier
                // ones, so the grid keeps one click listener and one scroll listener.
                bindGridListeners();
                adapter.notifyDataSetChanged();
                loading = false;
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });

        task.startRequest();
    }

    public AbsListView.OnScrollListener createScrollListener() {

        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The next window loads only when all four conditions hold: the last item is
                // visible (first + visible == total), the list is not at its top row, nothing is
                // loading, and pages remain. For example, with 32 items, a first visible item of
                // 24 and 8 visible, 24+8=32 loads 33 to 64. The firstVisibleItem check keeps a
                // list that fits on screen from paging with no scroll at all.
                if (totalItemCount == firstVisibleItem + visibleItemCount &&
                        !allLoaded && firstVisibleItem != 0 && !loading) {
                    searchStart = searchEnd + 1;
                    searchEnd = searchEnd + 32;
                    loadUsers();
                }
            }
        };

        return onScrollListener;
    }

    public void bindGridListeners() {

        this.gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                        // Opens the tapped user's profile using the api key held in the item.
                        SearchResultItem item = (SearchResultItem) parent.getItemAtPosition(position);
                        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                        intent.putExtra("api_key", item.apiKey);
                        startActivity(intent);
                    }
                });

        this.gridView.setOnScrollListener(this.createScrollListener());
    }

    /**
     * Runs on the main thread. The popup shows only for an id newer than the stored one. With a
     * stored id of 3, a reply id of 4 shows the popup and stores 4, while 3 or lower returns
     * quietly. A failed connection or a missing or empty id also shows nothing.
     */
    public void showInfoPopup(String result) {

        JsonResponseParser parser = new JsonResponseParser();
        Map<String, Object> datas = parser.parseResponse(result);
        Map<String, String> data = ProfileUtils.getStringSubMap(datas, "data");

        Object connResult = datas.get("connection_result");
        if (connResult != null && !(boolean) connResult)
            return ;

        String title = data.get("title");
        String detail = data.get("detail");

        this.popupApiKey = data.get("api_key");
        String idPopup = data.get("id");
        if (idPopup == null || idPopup.equals(""))
            return ;

        SharedPreferences prefs = this.getSharedPreferences("com.cytevik.app", Context.MODE_PRIVATE);

        // The id is stored as a string and defaults to "1", so a reply id of 1 never shows on a
        // fresh install.
        int popupId = Integer.valueOf(prefs.getString("perf_infomation_popup", "1"));
        int currId = Integer.valueOf(idPopup);

        if (popupId >= currId)
            return ;

        // With no api_key, the close-only layout is shown (mode 1). Otherwise the detail layout is
        // shown (mode 2).
        if (this.popupApiKey == null || this.popupApiKey.equals(""))
            this.infoMode = 1;
        else
            this.infoMode = 2;

        TextView titleView = (TextView) this.findViewById(R.id.text_view_info_title);
        titleView.setText(title);
        TextView detailView = (TextView) this.findViewById(R.id.text_view_info_detail);
        detailView.setText(detail);
        LinearLayout base = (LinearLayout) this.findViewById(this.infoMode == 1 ?
                R.id.layout_close : R.id.layout_detail);
        base.setVisibility(View.VISIBLE);
        LinearLayout info = this.findViewById(R.id.layout_root_include_info);
        info.setVisibility(View.VISIBLE);

        // The id is saved only after the popup is visible, so a reply that returns early never
        // moves it forward.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("perf_infomation_popup", String.valueOf(currId));
        editor.apply();
    }

    /**
     * Shows the bonus panel, with the amount placed before the point_get text.
     */
    public void showLoginBonus(String point) {

        LinearLayout loginBonusInclude = findViewById(R.id.layout_root_include_login_bonus);
        loginBonusInclude.setVisibility(View.VISIBLE);
        TextView loginBonusText = findViewById(R.id.text_view_login_bonus);
        loginBonusText.setText(MessageFormat.format("{0}{1}", point, getResources().getString(R.string.point_get)));
    }

    /**
     * The footer and header buttons here start their target on top of this screen and do not
     * finish it. The home button does nothing, since this screen is home.
     */
    public void onClickFooterCoin(View v) {

        Intent i = new Intent(getApplicationContext(), PointActivity.class);
        startActivity(i);
    }

    public void onClickFooterHome(View v) {
    }

    public void onClickFooterSearch(View v) {

        Intent i = new Intent(getApplicationContext(), SearchFormActivity.class);
        startActivity(i);
    }

    public void onClickFooterTalk(View v) {

        Intent i = new Intent(getApplicationContext(), TalkListActivity.class);
        startActivity(i);
    }

    public void onClickHeadAll(View v) {
    }

    public void onClickHeadMenu(View v) {

        Intent menuIntent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(menuIntent);
    }

    /**
     * Passes the user's profile_ken as an int, or 0 when it is absent, together with
     * search_near=1.
     */
    public void onClickHeadNear(View v) {

        String profileKen = params.get("profile_ken");
        int searchKen = 0;
        if (profileKen != null)
            searchKen = Integer.parseInt(profileKen);

        Intent nearIntent = new Intent(this, SearchActivity.class);
        nearIntent.putExtra("search_ken", searchKen);
        nearIntent.putExtra("search_near", 1);

        startActivity(nearIntent);
    }

    /**
     * Opens the search screen with search_age_same=1 and no other filter.
     */
    public void onClickHeadSame(View v) {

        Intent sameIntent = new Intent(this, SearchActivity.class);
        sameIntent.putExtra("search_age_same", 1);

        startActivity(sameIntent);
    }

    public void onClickHeadSearchDetail(View v) {

        Intent searchIntent = new Intent(getApplicationContext(), SearchFormActivity.class);
        startActivity(searchIntent);
    }

    /**
     * Close, detail and background taps all hide the info panel. Only a detail tap in mode 2 then
     * opens the profile.
     */
    public void onClickInfoClose(View v) {

        LinearLayout target = this.findViewById(R.id.layout_root_include_info);
        if (target != null)
            target.setVisibility(View.GONE);
    }

    public void onClickInfoDetail(View v) {

        LinearLayout target = this.findViewById(R.id.layout_root_include_info);
        if (target != null)
            target.setVisibility(View.GONE);

        if (this.infoMode != 2)
            return ;

        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        intent.putExtra("api_key", this.popupApiKey);
        startActivity(intent);
    }

    public void onClickInfoRoot(View v) {

        LinearLayout target = this.findViewById(R.id.layout_root_include_info);
        if (target != null)
            target.setVisibility(View.GONE);
    }

    /**
     * Both the close button and a background tap hide the login bonus panel.
     */
    public void onClickLoginBonusClose(View v) {

        LinearLayout target = this.findViewById(R.id.layout_root_include_login_bonus);
        if (target != null)
            target.setVisibility(View.GONE);
    }

    public void onClickLoginBonusRoot(View v) {

        LinearLayout target = this.findViewById(R.id.layout_root_include_login_bonus);
        if (target != null)
            target.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_home);
        // The parent's parameters are loaded before loadUsers, whose callback copies id, key and
        // password from params into each item.
        super.loadParams();
        super.updateTalkIcon();

        this.gridView = (GridView) this.findViewById(R.id.grid_view);
        ImageView footerHomeIcon = this.findViewById(R.id.image_view_footer_home);
        footerHomeIcon.setImageResource(R.drawable.bottommenu_home_on);
        this.progressArea = this.findViewById(R.id.progress_area);
        this.fadeOutAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
        this.fadeInAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in);

        // The adapter is attached before the first load, so page replies can be added to it
        // directly.
        this.adapter = new ThumbnailAdapter(this.getApplicationContext(), R.layout.row_layout_list_thumb_4);
        this.gridView.setAdapter(adapter);

        // The page load and the popup fetch run side by side; neither waits for the other.
        this.loadUsers();
        this.fetchPopup();

        this.refreshLayout = findViewById(R.id.swipe_refresh_layout);
        this.refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The refresh spinner stops at once, and the progress area shows the
                        // reload instead.
                        refreshLayout.setRefreshing(false);

                        // A refresh resets the window to the first page and clears the loaded
                        // flag, then reloads from the start. A page still loading is dropped, and
                        // the progress area an empty page hid shows again.
                        if (usersTask != null)
                            usersTask.cancel(false);
                        progressArea.setVisibility(View.VISIBLE);
                        searchStart = 0;
                        searchEnd = 32;
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        allLoaded = false;
                        loadUsers();
                    }
                }
        );
    }
}
