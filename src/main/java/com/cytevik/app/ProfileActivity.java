/*
 * Shows another member's profile and offers actions on it. On creation it reads the partner's api
 * key from the launching intent, posts it to the profile endpoint and, when the response arrives,
 * passes the "partner" sub-map to showProfile, which fills the text views, the favorite mark and
 * the photo. showProfile stores photoKey and the favorite toggle reuses favoriteImage. Header and
 * footer handlers either toggle included block dialog layouts or start other activities. Footer
 * navigation also finishes this screen; the header talk and photo actions keep it on the back
 * stack.
 */
package com.cytevik.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevik.app.Search.SearchActivity;
import com.cytevik.app.Talk.TalkActivity;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.ImageLoader;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.util.Map;
import java.util.Objects;

public class ProfileActivity extends BaseActivity {

    /**
     * Set from the profile response in showProfile and read by onClickPhoto; when it is null or
     * empty, a tap on the photo does nothing.
     */
    String photoKey;
    ImageView photoImage;
    ProgressBar progressBar;
    /**
     * Bound in onCreate and used both by showProfile and by the favorite toggle callback, which
     * switches its drawable between the on and off states.
     */
    ImageView favoriteImage;

    /**
     * Taken from the "api_key" intent extra in onCreate. It is sent with the profile request and
     * the favorite action, and forwarded to the talk screen.
     */
    String partnerApiKey;

    /**
     * 相手のプロフィール情報を表示
     *
     * @param partnerParams パートナーパラメーター
     */
    public void showProfile(Map<String, String> partnerParams) {

        // Each field below is written only when its key is present and its view exists in the
        // layout; otherwise the view keeps the text from the layout.
        TextView viewName = findViewById(R.id.text_view_name);
        if (partnerParams.containsKey("sender_name2")) {
            // Html.fromHtml followed by toString strips markup and decodes entities, so the name
            // is shown as plain text rather than styled HTML.
            String name = Html.fromHtml(partnerParams.get("sender_name2")).toString();
            if (null != viewName) {
                viewName.setText(name);
            }
        }
        TextView viewAge = findViewById(R.id.text_view_age);
        if (partnerParams.containsKey("sender_age") && null != viewAge) {
            viewAge.setText(partnerParams.get("sender_age"));
        }
        TextView textViewArea = findViewById(R.id.text_view_area);
        if (partnerParams.containsKey("sender_area_name") && null != textViewArea) {
            textViewArea.setText(partnerParams.get("sender_area_name"));
        }
        TextView textViewHeight = findViewById(R.id.text_view_height);
        if (partnerParams.containsKey("sender_height") && null != textViewHeight) {
            textViewHeight.setText(partnerParams.get("sender_height"));
        }
        TextView textViewType = findViewById(R.id.text_view_type);
        if (partnerParams.containsKey("sender_type") && null != textViewType) {
            textViewType.setText(partnerParams.get("sender_type"));
        }
        TextView textViewJob = findViewById(R.id.text_view_job);
        if (partnerParams.containsKey("sender_job") && null != textViewJob) {
            textViewJob.setText(partnerParams.get("sender_job"));
        }
        TextView textViewSalary = findViewById(R.id.text_view_salary);
        if (partnerParams.containsKey("sender_salary") && null != textViewSalary) {
            textViewSalary.setText(partnerParams.get("sender_salary"));
        }
        TextView textViewPR = findViewById(R.id.text_view_pr);

        // Html.fromHtml treats raw newlines as whitespace, so the platform line separator is first
        // turned into <br/> tags. fromHtml then renders those tags as line breaks, which preserves
        // the board's line layout in the plain string.
        if (partnerParams.containsKey("sender_board_text")) {
            String board = partnerParams.get("sender_board_text");
            if (null != board) {
                try {
                    String lineSeparator = System.getProperty("line.separator");
                    board = board.replaceAll(Objects.requireNonNull(lineSeparator), "<br/>");
                    if (null != textViewPR) {
                        textViewPR.setText(Html.fromHtml(board).toString());
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        // お気に入りマークを表示
        String favorite = partnerParams.get("favorite");
        // Only the "1" value changes the mark here; any other value leaves the drawable set by the
        // layout.
        if (null != favorite && favorite.equals("1") && null != favoriteImage) {
            favoriteImage.setImageResource(R.drawable.headmenu_okini_on);
        }

        // Becomes null when the response has no photo_key, which disables onClickPhoto.
        photoKey = partnerParams.get("photo_key");

        // 画像を表示
        new ImageLoader(photoImage, progressBar, getApplicationContext(), partnerParams.get("sender_profile_image_url2")).start();
    }

    /**
     * ブロックダイアログの閉じるボタン押下イベント
     *
     * @param view View
     */
    public void onClickBlockClose(View view) {
        LinearLayout layoutRoot = findViewById(R.id.layout_root_include_user_block);
        if (null != layoutRoot) {
            layoutRoot.setVisibility(View.GONE);
        }
    }

    /**
     * ブロックダイアログの実行ボタン押下イベント
     *
     * @param view View
     */
    public void onClickBlockConfirm(View view) {
        // Hides the block prompt and shows the completion layout in its place; this method itself
        // sends no request.
        LinearLayout layoutRoot = findViewById(R.id.layout_root_include_user_block);
        if (null != layoutRoot) {
            layoutRoot.setVisibility(View.GONE);
        }
        layoutRoot = findViewById(R.id.layout_root_include_user_block_confirm);
        if (null != layoutRoot) {
            layoutRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ブロック実行完了通知ダイアログの閉じるボタン押下イベント
     *
     * @param view View
     */
    public void onClickBlockConfirmClose(View view) {
        LinearLayout layoutRoot = findViewById(R.id.layout_root_include_user_block_confirm);
        if (null != layoutRoot) {
            layoutRoot.setVisibility(View.GONE);
        }
    }

    /**
     * フッターコインボタン押下イベント
     *
     * @param view View
     */
    public void onClickFooterCoin(View view) {
        // With NEW_TASK and CLEAR_TOP, an existing PointActivity in the task has the activities
        // above it cleared. finish() then removes this profile screen. The other three footer
        // handlers follow the same pattern.
        Intent intent = new Intent(getApplicationContext(), PointActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * フッターホームボタン押下イベント
     *
     * @param view View
     */
    public void onClickFooterHome(View view) {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * フッター検索ボタン押下イベント
     *
     * @param view View
     */
    public void onClickFooterSearch(View view) {
        Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * フッターメッセージボタン押下イベント
     *
     * @param view View
     */
    public void onClickFooterTalk(View view) {
        Intent intent = new Intent(getApplicationContext(), TalkListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * ヘッダーバックボタン押下イベント
     *
     * @param view View
     */
    @Override
    public void onClickHeadBack(View view) {
        // Overrides the base header back action to simply close this screen.
        finish();
    }

    /**
     * ヘッダーブロックボタン押下イベント
     *
     * @param view View
     */
    public void onClickHeadBlock(View view) {
        LinearLayout layoutRoot = findViewById(R.id.layout_root_include_user_block);
        if (null != layoutRoot) {
            layoutRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ヘッダーお気に入りボタン押下イベント
     *
     * @param view View
     */
    public void onClickHeadFavorite(View view) {
        // お気に入り/お気に入りに登録解除アクション
        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        // The same "favorite" action is posted whether the user is adding or removing. The server
        // decides the new state and returns it as data.value, and the mark is redrawn from that
        // value.
        apiRequestTask.setMethod("POST");
        Map<String, String> localParams = newParams();
        localParams.put("api_key", partnerApiKey);
        localParams.put("action", "favorite");
        apiRequestTask.setParams(localParams);
        apiRequestTask.setApiPath("/app/api_action.php");
        apiRequestTask.setListener(new Callback() {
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
                Map<String, Object> apiResult = parser.parseResponse(response);

                Object connectionResult = apiResult.get("connection_result");
                // The request counts as failed only when connection_result is present and false; a
                // missing key is treated as success. The value is cast directly to Boolean.
                if (null != connectionResult && !(Boolean) connectionResult) {
                    showErrorScreen();
                    return;
                }
                Map<String, Object> data = ProfileUtils.getSubMap(apiResult, "data");
                // A value of "1" selects the on drawable. Any other value, including null, selects
                // the plain one.
                String favorite = (String) data.get("value");
                if (null != favorite && favorite.equals("1")) {
                    if (null == favoriteImage) {
                        return;
                    }
                    favoriteImage.setImageResource(R.drawable.headmenu_okini_on);
                } else {
                    if (null == favoriteImage) {
                        return;
                    }
                    favoriteImage.setImageResource(R.drawable.headmenu_okini);
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });
        apiRequestTask.startRequest();
    }

    /**
     * ヘッダートークボタン押下イベント
     *
     * @param view View
     */
    public void onClickHeadTalk(View view) {
        // The partner key travels as the "api_key" extra. This screen is not finished, so back
        // returns to the profile.
        Intent intent = new Intent(this, TalkActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("api_key", partnerApiKey);
        startActivity(intent);
    }

    /**
     * 写真画像押下イベント
     *
     * @param view View
     */
    public void onClickPhoto(View view) {
        // No photo key was supplied by the profile response, so there is nothing to open.
        if (null == photoKey || photoKey.equals("")) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), PhotoPointActivity.class);
        intent.putExtra("api_key", photoKey);
        intent.putExtra("check_type", "2");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile);

        // loadParams runs before any newParams call in this class, which builds the request
        // parameters sent in onCreate and onClickHeadFavorite.
        loadParams();

        // 画像表示用のビューを取得
        photoImage = findViewById(R.id.image_view_photo);
        progressBar = findViewById(R.id.progress_bar);

        // お気に入りマーク取得
        favoriteImage = findViewById(R.id.image_view_head_menu_favorite);

        // インテントからpartnerApiKeyを取得
        Intent intent = getIntent();
        partnerApiKey = intent.getStringExtra("api_key");

        setApiKey(partnerApiKey);

        Map<String, String> localParams = newParams();
        localParams.put("api_key", partnerApiKey);

        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        apiRequestTask.setMethod("POST");
        apiRequestTask.setParams(localParams);
        apiRequestTask.setApiPath("/app/api_profile.php");
        apiRequestTask.setListener(new Callback() {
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
                // Uses parsePartnerResponse rather than parseResponse. On a failed connection this
                // screen is also finished, because there is no profile to show.
                Map<String, Object> apiResult = parser.parsePartnerResponse(response);

                Object connectionResult = apiResult.get("connection_result");
                if (null != connectionResult && !(Boolean) connectionResult) {
                    showErrorScreen();
                    finish();
                    return;
                }
                // Runs in the response callback, after onCreate has bound photoImage, progressBar
                // and favoriteImage, so showProfile can use them.
                Map<String, String> resultsMap = ProfileUtils.getStringSubMap(apiResult, "partner");
                showProfile(resultsMap);
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });
        apiRequestTask.startRequest();

    }
}
