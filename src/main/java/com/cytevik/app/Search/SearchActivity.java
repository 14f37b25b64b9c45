/*
 * Shows user search results in a grid that loads more pages as it scrolls. onCreate reads the
 * conditions from intent extras, picks the opposite sex for the same-age and near modes,
 * highlights a header image and fetches the first page. fetchResults posts the conditions with the
 * start/end window and appends each returned entry to the adapter; an empty page sets endReached,
 * which stops paging. The scroll listener advances the window when nothing is loading.
 * Pull-to-refresh cancels the pending page, resets the window and clears the grid before
 * reloading.
 */
package com.cytevik.app.Search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytevik.app.BaseActivity;
import com.cytevik.app.HomeActivity;
import com.cytevik.app.PointActivity;
import com.cytevik.app.ProfileActivity;
import com.cytevik.app.R;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.util.Map;

public class SearchActivity extends BaseActivity {

    /**
     * The requested window of results. The first page asks for 0 to 32; each further page sets
     * start to end + 1 and adds 32 to end, so the second asks for 33 to 64 and the third for 65 to
     * 96.
     */
    int searchStart;
    int searchEnd;

    /**
     * Search conditions, each read from an intent extra in onCreate with default 0. fetchResults
     * sends most of them as they are, but the two age bounds only when nonzero.
     */
    int searchSex;
    int searchAgeRange1;
    int searchAgeRange2;
    /**
     * searchAgeSame, searchNear and searchForm are compared with 1 as mode switches: they choose
     * the highlighted header image, and the first two also override searchSex.
     */
    int searchAgeSame;
    int searchNear;
    int searchForm;
    int searchKen;
    int searchJob;
    int searchBodyType;
    int searchSalary;
    int searchHeight;
    int searchPhoto;

    private GridView gridView;

    private LinearLayout progressArea;
    private SwipeRefreshLayout swipeRefresh;

    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    /**
     * loading is true from onLoadStart until onResponse and keeps the scroll listener from
     * starting another page. endReached is set by an empty page and cleared only by a refresh.
     */
    private boolean loading = false;
    private boolean endReached = false;
    /** The page request in flight. A refresh cancels it so its reply is not added after the clear. */
    private ApiRequestTask resultsTask;

    /**
     * Holds only the latest page; each response replaces it, while the adapter keeps every page
     * added so far.
     */
    Map<Integer,Object> results;
    ThumbnailAdapter adapter;

    /**
     * Start and end give the first page's window; the other values are replaced in onCreate by the
     * intent extras.
     */
    public SearchActivity() {

        this.searchStart = 0;
        this.searchEnd = 32;

        this.searchSex = 0;
        this.searchAgeRange1 = 0;
        this.searchAgeRange2 = 0;
        this.searchAgeSame = 0;
        this.searchNear = 0;
        this.searchForm = 0;
        this.searchKen = 0;
        this.searchJob = 0;
        this.searchBodyType = 0;
        this.searchSalary = 0;
        this.searchHeight = 0;
        this.searchPhoto = 0;
    }

    public void fetchResults() {

        // After an empty page nothing more is requested until a refresh clears endReached.
        if( this.endReached ) return;

        // Kept so a refresh can cancel this request; each call replaces the reference.
        ApiRequestTask task = this.resultsTask = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        Map<String, String> params = this.newParams();
        params.put("search_sex", String.valueOf(this.searchSex));
        params.put("search_ken", String.valueOf(this.searchKen));

        if (this.searchAgeRange1 != 0) {
            params.put("search_age_range_1", String.valueOf(this.searchAgeRange1));
        }

        if (this.searchAgeRange2 != 0) {
            params.put("search_age_range_2", String.valueOf(this.searchAgeRange2));
        }

        if( this.searchAgeSame == 1 ) {
            // This sends the user's profile_birthday value rather than the flag itself; if params
            // has no such key, the value is null.
            params.put("search_age_same", this.params.get("profile_birthday"));
        }

        params.put("search_job", String.valueOf(this.searchJob));
        params.put("search_type", String.valueOf(this.searchBodyType));
        params.put("search_salary", String.valueOf(this.searchSalary));
        params.put("search_height", String.valueOf(this.searchHeight));
        params.put("search_photo", String.valueOf(this.searchPhoto));
        // The window plus a fixed limit of 32, the same step the scroll listener adds to
        // searchEnd.
        params.put("search_start", String.valueOf( this.searchStart ));
        params.put("search_end", String.valueOf( this.searchEnd ));
        params.put("search_limit", String.valueOf( 32 ) );

        task.setParams(params);
        task.setApiPath("/app/api_access_user.php");
        task.setListener(new Callback() {
            @Override
            public void onLoadStart() {
                if (progressArea != null) {
                    progressArea.setAnimation(fadeInAnimation);
                }

                SearchActivity.this.loading = true;
            }

            @Override
            public void onLoadEnd() {

            }

            @Override
            public void onResponse(String data) {

                if (progressArea != null) {
                    progressArea.setAnimation(fadeOutAnimation);
                }

                // Cleared before the result check, so an error response does not leave paging
                // blocked.
                SearchActivity.this.loading = false;

                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> parameters = parser.parseResponse(data);

                Object connectionResult = parameters.get("connection_result");
                if (connectionResult != null) {
                    if ((boolean) connectionResult == false) {
                    SearchActivity.this.showErrorScreen();
                        return;
                    }
                }

                SearchActivity.this.results = ProfileUtils.getSortedIntSubMap(parameters, "data");

                // An empty page ends paging and hides the progress area; the refresh handler shows
                // it again.
                if (SearchActivity.this.results.size() == 0) {
                    SearchActivity.this.endReached = true;

                    SearchActivity.this.progressArea.setVisibility(View.GONE);
                } else {
                    for (Map.Entry<Integer, Object> entry : SearchActivity.this.results.entrySet()) {
                        SearchResultItem item = new SearchResultItem();

                        // Each entry is filled from its own sub-map and given the current user's
                        // id, key and password from params. It is tagged with its integer key as
                        // position before being appended to the grid.
                        Map<String, Object> fields = ProfileUtils.getSubMapByIntKey(results, entry.getKey());
                        item.fillFrom(fields);
                        item.setUserId(SearchActivity.this.params.get("id"));
                        item.setUserKey(SearchActivity.this.params.get("key"));
                        item.setUserPassword(SearchActivity.this.params.get("password"));
                        item.setPosition(entry.getKey());
                        adapter.add(item);
                    }

                    // Installed again after each non-empty page; each call replaces the previous
                    // click and scroll listeners.
                    setupGridListeners();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgress(Integer... values) {

            }
        });
        task.startRequest();
    }

    /**
     * Triggers the next page from scrolling; the new window is set before fetchResults reads it.
     */
    public AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // load the next page once the last item is visible
                if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
                    if (!SearchActivity.this.endReached) {
                        // Skips the case where the list is still at its top, such as when the
                        // whole page fits on screen: 10 items all visible gives first 0, visible
                        // 10 and total 10, so no fetch.
                        if (firstVisibleItem != 0) {
                            if (SearchActivity.this.loading == false) {
                                // For example, after the first page, end 32 gives start 33 and end
                                // 64.
                                SearchActivity.this.searchStart = SearchActivity.this.searchEnd + 1;
                                SearchActivity.this.searchEnd += 32;

                                SearchActivity.this.fetchResults();
                            }
                        }
                    }
                }
            }
        };
    }

    public void setupGridListeners(){

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GridView gridView = (GridView) parent;
                SearchResultItem item = (SearchResultItem) gridView.getItemAtPosition(position);

                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                // The tapped item's apiKey is the only extra ProfileActivity receives.
                intent.putExtra("api_key", item.apiKey );
                startActivity(intent);
            }
        };

        gridView.setOnItemClickListener(listener);
        gridView.setOnScrollListener( createScrollListener() );
    }

    public void onClickFooterCoin(View v){

        Intent intent = new Intent(getApplicationContext(), PointActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        SearchActivity.this.finish();
    }

    public void onClickFooterHome(View v){

        Intent intent = new Intent(getApplicationContext(), HomeActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        SearchActivity.this.finish();
    }

    /**
     * Unlike the other screens, the search footer opens the search form rather than this screen
     * again.
     */
    public void onClickFooterSearch(View v){

        Intent intent = new Intent(getApplicationContext(), SearchFormActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        SearchActivity.this.finish();
    }

    public void onClickFooterTalk(View v){

        Intent intent = new Intent(getApplicationContext(), TalkListActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        SearchActivity.this.finish();
    }

    /**
     * Starts a fresh SearchActivity without extras, so every condition falls back to 0 and no
     * header mode is set.
     */
    public void onClickHeadAll(View v)
    {
        Intent intent = new Intent(getApplicationContext(), SearchActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        SearchActivity.this.finish();
    }

    public void onClickHeadDetail(View v)
    {
        Intent intent = new Intent(getApplicationContext(), SearchFormActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        SearchActivity.this.finish();
    }

    public void onClickHeadNear(View v) {

        // profile_ken is parsed as an integer; a missing value gives 0, while text that is not a
        // number throws NumberFormatException.
        String k = this.params.get("profile_ken");
        int ken = 0;
        if( k != null ) {
            ken = Integer.parseInt(k);
        }

        // No flags or finish() here, so this screen stays in the back stack beneath the new one.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search_ken", ken );
        intent.putExtra("search_near", 1 );
        startActivity( intent );
    }

    public void onClickHeadSame(View v)
    {
        // Only the mode flag is passed; the new instance picks the sex in onCreate and sends the
        // birthday in fetchResults.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search_age_same", 1 );
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_search);

        // Runs before this.params is read, both below and in fetchResults.
        super.loadParams();

        super.updateTalkIcon();

        gridView = (GridView)findViewById(R.id.grid_view);
        ImageView searchTabImageView = (ImageView)findViewById(R.id.image_view_footer_search);
        searchTabImageView.setImageResource(R.drawable.bottommenu_kensaku_on);

        progressArea = (LinearLayout)findViewById(R.id.progress_area);

        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        // The adapter starts empty and is attached before the first fetch, so every page is
        // appended to it.
        adapter = new ThumbnailAdapter(getApplicationContext(), R.layout.row_layout_list_thumb_4);
        gridView.setAdapter(adapter);

        Intent intent = getIntent();

        // The extra names for the age bounds, search_age_range1 and search_age_range2, differ from
        // the request keys search_age_range_1 and search_age_range_2.
        this.searchSex = intent.getIntExtra("search_sex",0);
        this.searchAgeRange1 = intent.getIntExtra("search_age_range1",0);
        this.searchAgeRange2 = intent.getIntExtra("search_age_range2",0);
        this.searchAgeSame = intent.getIntExtra("search_age_same",0);
        this.searchNear = intent.getIntExtra("search_near",0);
        this.searchForm = intent.getIntExtra("search_form",0);
        this.searchKen = intent.getIntExtra("search_ken",0);
        this.searchJob = intent.getIntExtra("search_job",0);
        this.searchBodyType = intent.getIntExtra("search_body_type",0);
        this.searchSalary = intent.getIntExtra("search_salary",0);
        this.searchHeight = intent.getIntExtra("search_height",0);
        this.searchPhoto = intent.getIntExtra("search_photo",0);

        // Same-age and near searches look for the opposite sex. profile_sex "1" gives searchSex 2,
        // and any other value or a missing one gives 1, overriding the search_sex extra.
        if( this.searchAgeSame == 1 || this.searchNear == 1 )
        {
            String s = this.params.get("profile_sex");
            if( s != null ) {
                if( s.equals("1")) {
                    this.searchSex = 2;
                } else {
                    this.searchSex = 1;
                }
            } else {this.searchSex = 1;}
        }
        
        ImageView menuAllImageView = (ImageView)findViewById(R.id.image_view_head_menu_all);
        ImageView menuSameImageView = (ImageView)findViewById(R.id.image_view_head_menu_same);
        ImageView menuNearImageView = (ImageView)findViewById(R.id.image_view_head_menu_near);
        ImageView menuDetailImageView = (ImageView)findViewById(R.id.image_view_head_menu_detail);
        
        // At most one header image is switched on, checked in the order same-age, near, form; with
        // none set, the images stay as the layout defines them.
        if( this.searchAgeSame == 1 ) {
            menuAllImageView.setImageResource(R.drawable.headmenu_s_subete);
            menuSameImageView.setImageResource(R.drawable.headmenu_s_dousedai_on);
            menuNearImageView.setImageResource(R.drawable.headmenu_s_kinjo);
            menuDetailImageView.setImageResource(R.drawable.headmenu_s_shousai);
        } else if( this.searchNear == 1 ) {
            menuAllImageView.setImageResource(R.drawable.headmenu_s_subete);
            menuSameImageView.setImageResource(R.drawable.headmenu_s_dousedai);
            menuNearImageView.setImageResource(R.drawable.headmenu_s_kinjo_on);
            menuDetailImageView.setImageResource(R.drawable.headmenu_s_shousai);
        } else if( this.searchForm == 1 ) {
            menuAllImageView.setImageResource(R.drawable.headmenu_s_subete);
            menuSameImageView.setImageResource(R.drawable.headmenu_s_dousedai);
            menuNearImageView.setImageResource(R.drawable.headmenu_s_kinjo);
            menuDetailImageView.setImageResource(R.drawable.headmenu_s_shousai_on);
        }
        
        // The first page is requested before the refresh listener is installed.
        this.fetchResults();

        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once, and the progress area is shown instead.
                SearchActivity.this.swipeRefresh.setRefreshing(false);

                // Paging returns to the first page and the adapter is emptied before the reload,
                // so old rows are not mixed with new ones. A page still loading is dropped, and
                // the progress area an empty page hid shows again.
                if (SearchActivity.this.resultsTask != null) {
                    SearchActivity.this.resultsTask.cancel(false);
                }
                SearchActivity.this.progressArea.setVisibility(View.VISIBLE);
                SearchActivity.this.searchStart = 0;
                SearchActivity.this.searchEnd = 32;

                SearchActivity.this.adapter.clear();
                SearchActivity.this.adapter.notifyDataSetChanged();

                // Cleared before calling fetchResults, which would otherwise return at once after
                // an empty page.
                SearchActivity.this.endReached = false;

                SearchActivity.this.fetchResults();
            }
        });
    }

    // relaunch with the current search conditions
    @Override
    public void onRestart() {
        super.onRestart();

        // Starting a new instance and finishing this one makes the copy run onCreate again and
        // reload from the first page with the conditions passed here.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search_sex", this.searchSex);
        intent.putExtra("search_ken", this.searchKen );
        intent.putExtra("search_age_range1", this.searchAgeRange1);
        intent.putExtra("search_age_range2", this.searchAgeRange2);
        intent.putExtra("search_age_same", this.searchAgeSame);
        intent.putExtra("search_job", this.searchJob);
        intent.putExtra("search_height", this.searchHeight);
        intent.putExtra("search_salary", this.searchSalary);
        intent.putExtra("search_body_type", this.searchBodyType);

        startActivity(intent);
        SearchActivity.this.finish();
    }

}
