/*
 * Runs a chat screen with one partner, whose key comes from the "api_key" intent extra. On create
 * it fetches the message timeline and the partner's profile in parallel, and wires the send
 * button, which posts text and an optional attached file. Server replies arrive in Callback
 * objects that update shared fields (messages, partner, freeUnlocked, sending) and the list
 * adapter. Header buttons and overlay panels handle favorite, unlimit, block and photo/movie
 * unlock actions. The unlock panels start point screens with request code 3. When one returns, the
 * activity restarts itself to reload the conversation.
 */
package com.cytevik.app.Talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytevik.app.AttachmentActivity;
import com.cytevik.app.MoviePointActivity;
import com.cytevik.app.PhotoPointActivity;
import com.cytevik.app.PointActivity;
import com.cytevik.app.ProfileActivity;
import com.cytevik.app.R;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;
import com.cytevik.app.data.StringLengthValidator;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds the view references, the partner key and the message list shared by the request callbacks
 * and the click handlers.
 */
public class TalkActivity extends AttachmentActivity {
    ListView listView;

    TalkAdapter adapter;

    EditText messageInput;

    Activity activity;

    ImageView favoriteIcon, freeIcon, attachIcon;

    String partnerApiKey;

    /**
     * Id of the last photo tapped in the timeline; it stays set until the photo unlock panel's
     * exec button hands it to PhotoPointActivity.
     */
    String photoId = "";

    String movieId = "";

    /**
     * 1 once the partner's unlimit flag is known to be on, either from the profile response or
     * from a successful unlimit action; onClickHeadFree then does nothing.
     */
    int freeUnlocked = 0;

    ArrayList<TalkItem> messages = new ArrayList<TalkItem>();

    Map<String, String> partner;

    /**
     * Guards the send button against a second tap while a post is in flight; it is cleared on a
     * validation error and at the start of any response.
     */
    boolean sending = false;

    SwipeRefreshLayout refreshLayout;

    /**
     * For request codes 1 and 5, only an "image" media type is kept and the attach icon switches
     * on; any other type clears the path and shows an error alert. Code 3 restarts the activity,
     * and code 6 with RESULT_OK closes it when the "reload" extra is "1".
     */
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 || requestCode == 5) {
            // No file was picked, so the attach state stays as it was.
            if (getFilePath() == null) {
                return;
            }

            if (getMediaType().equals("image")) {
                if (attachIcon != null) {
                    attachIcon.setImageResource(R.drawable.talk_camera_on);
                }
            } else {
                clearFilePath();
                showAlert(getResources().getString(R.string.attaching_file), getResources().getString(R.string.error_file_support));
            }
        } else if (requestCode == 3) {
            // back from an unlock screen: reload the conversation
            finish();
            startActivity(getIntent());
        } else if (requestCode == 6) {
            // back from the profile screen: close the talk when the partner was blocked
            if (RESULT_OK == resultCode) {
                if (data.getStringExtra("reload").equals("1")) {
                    finish();
                }
            }
        }
    }

    /**
     * Posts the partner key to the timeline endpoint and appends one TalkItem per returned
     * message, in the key order given by getSortedIntSubMap. Each item's listener routes photo and
     * movie taps to the unlock panels. A connection failure returns silently without touching the
     * list.
     */
    public void loadTimeline() {
        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");

        Map<String, String> post = newParams();
        post.put("api_key", this.partnerApiKey);
        task.setParams(post);
        task.setApiPath("/app/api_timeline.php");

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

                // connection_result is only treated as failure when present and false; a missing
                // flag falls through as success.
                if (connectionResult != null && !(Boolean) connectionResult) {
                    return;
                }

                Map<Integer, Object> messageMap= ProfileUtils.getSortedIntSubMap(params, "message");

                // partner is set here and reused by appendMessage, so a message appended before
                // any timeline response gets a null partner.
                partner = ProfileUtils.getStringSubMap(params, "partner");

                for (Map.Entry<Integer, Object> entry : messageMap.entrySet()) {
                    TalkItem item = new TalkItem();
                    item.applyMessage(ProfileUtils.getSubMapByIntKey(messageMap, entry.getKey()));
                    item.applySender(partner);

                    item.setListener(new TalkItemListener() {
                        @Override
                        public void openPhoto(String photoId) {
                            showPhotoUnlock(photoId);
                        }

                        @Override
                        public void openMovie(String movieId) {
                            showMovieUnlock(movieId);
                        }
                    });

                    // Items are appended to the existing list rather than replacing it, so a
                    // repeat call without clearing adds the rows again.
                    messages.add(item);
                }

                adapter = new TalkAdapter(activity, R.layout.row_layout_talk_me, R.layout.row_layout_talk_you, messages);
                listView.setAdapter(adapter);
                // Selecting a position equal to the size scrolls the list to its newest row.
                listView.setSelection(messages.size());

                // An optional "dialog" block in the response is shown as a server dialog after the
                // list is filled.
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

    /**
     * Adds one sent message to the list and rebuilds the adapter from the whole list, then scrolls
     * to the end.
     */
    public void appendMessage(Map<String, Object> params) {
        TalkItem item = new TalkItem();
        item.applyMessage(params);
        item.applySender(partner);

        this.messages.add(item);

        adapter = new TalkAdapter(activity, R.layout.row_layout_talk_me, R.layout.row_layout_talk_you, messages);
        listView.setAdapter(adapter);
        listView.setSelection(messages.size());
    }

    /**
     * Fetches the partner's profile to fill the title and set the favorite and unlimit icons.
     * Unlike the timeline load, a connection failure here shows the error screen and closes the
     * activity.
     */
    public void loadPartnerInfo() {
        Map<String, String> post = newParams();
        post.put("api_key", this.partnerApiKey);

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        task.setParams(post);
        task.setApiPath("/app/api_profile.php");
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
                Map<String, Object> params = parser.parsePartnerResponse(response);

                Object connectionResult = params.get("connection_result");

                if (connectionResult != null && !(Boolean) connectionResult) {
                    showErrorScreen();
                    finish();
                    return;
                }

                Map<String, String> data = ProfileUtils.getStringSubMap(params, "partner");

                TextView textView = (TextView) findViewById(R.id.text_view_title);

                // The name is run through Html.fromHtml and then turned back into plain text, so
                // entities and tags in the server value are resolved before display.
                if (data.containsKey("sender_name2")) {
                    textView.setText(Html.fromHtml(data.get("sender_name2")).toString());
                }

                String favorite = data.get("favorite");
                if (favorite != null && favorite.equals("1")) {
                    favoriteIcon.setImageResource(R.drawable.headmenu_okini_on);
                }

                String free = data.get("unlimit");
                if (free != null && free.equals("1")) {
                    freeIcon.setImageResource(R.drawable.headmenu_free_on);
                    freeUnlocked = 1;
                }
            }

            @Override
            public void onProgress(Integer... progress) {
            }
        };
        task.setListener(requestCallback);
        task.startRequest();
    }

    /**
     * The click handler validates the message (1 to 150 characters by StringLengthValidator), then
     * sends it with "FILE_POST" along with whatever file path is currently attached.
     */
    public void setupSendButton() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.send);
        final ImageView attachmentView = (ImageView) findViewById(R.id.image_view_talk_attachment);

        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                if (sending) {
                    showAlert("只今通信中です","処理が終わるまで少々お待ちください。");
                    return;
                }

                // Set before validation so that a second tap during validation or the request hits
                // the guard above.
                sending = true;

                final StringLengthValidator lengthValidator = new StringLengthValidator(getApplicationContext());
                String message = messageInput.getText().toString();
                String msgError = lengthValidator.validate(message, 1, 150, R.string.message);

                // The validator returns an empty string when the message passes; any other text is
                // the error shown to the user.
                if (msgError.length() > 0) {
                    showAlert("入力の確認", msgError);
                    sending = false;
                    return;
                }

                ApiRequestTask task = new ApiRequestTask(getApplicationContext());
                task.setMethod("FILE_POST");
                task.setFilePath(getFilePath());

                Map<String, String> post = newParams();
                post.put("message", message);
                post.put("api_key", partnerApiKey);
                task.setParams(post);

                task.setApiPath("/app/api_message_post.php");

                Callback callback = new Callback() {
                    public void onLoadStart() {
                        showProgress();
                    }

                    public void onLoadEnd() {
                    }

                    public void onResponse(String response) {
                        // Cleared first so that every response path, including the error and
                        // point-shortage returns below, re-enables sending.
                        sending = false;

                        hideProgress();

                        JsonResponseParser parser = new JsonResponseParser();
                        Map<String, Object> params = parser.parseResponse(response);

                        Object connection_result = params.get("connection_result");
                        Object request_response = params.get("request_responce");

                        // A failed connection leads to the error screen unless the code is "700" or
                        // "710", which are handled below even when the connection flag is false.
                        if (connection_result != null && !(Boolean) connection_result) {
                            if ((!"700".equals(request_response)) && (!"710".equals(request_response))) {
                                showErrorScreen();
                                return;
                            }
                        }

                        // Response "700" opens the point purchase layout and "710" shows the
                        // server's "dialog" block. In both cases the input and attachment are left
                        // as typed so the user can retry.
                        Object noPoint = request_response;

                        if (noPoint != null && noPoint.equals("700")) {
                            showBuyPointLayout();
                            return;
                        } else if (noPoint != null && noPoint.equals("710")) {
                            Map<String, String> dialog = ProfileUtils.getStringSubMap(params, "dialog");
                            showServerDialog(dialog);
                            return;
                        }

                        // Success path: clears the input and the attachment, resets the camera
                        // icon, then appends the message the server echoed under "data".
                        messageInput.setText("");
                        clearFilePath();
                        attachmentView.setImageResource(R.drawable.talk_camera);

                        Map<String, Object> messageMap = ProfileUtils.getSubMap(params, "data");
                        appendMessage(messageMap);

                        hideKeyboard();
                    }

                    public void onProgress(Integer... progress) {
                    }
                };

                task.setListener(callback);
                task.startRequest();
            }
        });
    }

    /**
     * Remembers which movie was tapped and shows the movie unlock panel; the panel's exec button
     * reads movieId.
     */
    public void showMovieUnlock(String movieId) {
        this.movieId = movieId;

        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_unlock_movie);
        layout.setVisibility(View.VISIBLE);
    }

    public void showPhotoUnlock(String photoId) {
        this.photoId = photoId;

        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_unlock_photo);
        layout.setVisibility(View.VISIBLE);
    }

    public void showFreePoint() {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_free_point);

        if (layout != null) layout.setVisibility(View.VISIBLE);
    }

    /**
     * Only delegates to the superclass; the request-code handling lives in handleActivityResult.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickBlockClose(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_block);

        if (layout != null) layout.setVisibility(View.GONE);
    }

    /**
     * Swaps the block prompt for the block confirmation panel.
     */
    public void onClickBlockConfirm(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_block);

        if (layout != null) layout.setVisibility(View.GONE);

        layout = (LinearLayout)findViewById(R.id.layout_root_include_user_block_confirm);

        if (layout != null) layout.setVisibility(View.VISIBLE);
    }

    public void onClickBlockConfirmClose(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_block_confirm);

        if (layout != null) layout.setVisibility(View.GONE);
    }

    public void onClickFreeClose(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_free);

        if (layout != null) layout.setVisibility(View.GONE);
    }

    /**
     * Hides the unlimit prompt and posts action "unlimit" for the partner. Response "700" opens
     * the free-point panel, and any other accepted response shows the completion panel and marks
     * the partner unlocked. A connection failure with a code other than "700" shows the error
     * screen.
     */
    public void onClickFreeExe(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_free);

        layout.setVisibility(View.GONE);

        final LinearLayout freeCompleteLayout = (LinearLayout)findViewById(R.id.layout_root_include_user_free_comp);

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        Map<String, String> post = super.newParams();
        post.put("api_key", partnerApiKey);
        post.put("action", "unlimit");
        task.setParams(post);

        task.setApiPath("/app/api_action.php");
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
                Map<String, Object> params = parser.parseResponse(response);

                Object connectionResult = params.get("connection_result");
                Object requestResponse = params.get("request_responce");

                if (connectionResult != null && !(Boolean) connectionResult) {
                    if (!"700".equals(requestResponse)) {
                        showErrorScreen();
                        return;
                    }
                }

                if (requestResponse != null && requestResponse.equals("700")) {
                    showFreePoint();
                } else {
                    freeCompleteLayout.setVisibility(View.VISIBLE);
                    freeIcon.setImageResource(R.drawable.headmenu_free_on);
                    freeUnlocked = 1;
                }
            }

            @Override
            public void onProgress(Integer... progress) {
            }
        };
        task.setListener(requestCallback);
        task.startRequest();
    }

    public void onClickFreeFinish(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_free_comp);

        if (layout != null) layout.setVisibility(View.GONE);
    }

    public void onClickFreePointClose(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_free_point);

        if (layout != null) layout.setVisibility(View.GONE);
    }

    /**
     * Leaves the free-point panel for the point screen without waiting for a result.
     */
    public void onClickFreePointExe(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_free_point);

        if (layout != null) layout.setVisibility(View.GONE);

        Intent intent = new Intent(getApplicationContext(), PointActivity.class);
        startActivity(intent);
    }

    public void onClickHeadBack(View v) {
        finish();
    }

    public void onClickHeadBlock(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_block);

        if (layout != null) layout.setVisibility(View.VISIBLE);
    }

    /**
     * Posts action "favorite" and sets the icon from the "value" the server returns ("1" means
     * on), so the icon follows the server state rather than flipping locally. A failed connection
     * leaves the icon unchanged.
     */
    public void onClickHeadFavorite(View v) {
        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        Map<String, String> post = super.newParams();
        post.put("api_key", partnerApiKey);
        post.put("action", "favorite");
        task.setParams(post);

        task.setApiPath("/app/api_action.php");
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
                Map<String, Object> params = parser.parseResponse(response);

                Object connectionResult = params.get("connection_result");

                if (connectionResult != null && !(Boolean) connectionResult) {
                    return;
                }

                Map<String, Object> data = ProfileUtils.getSubMap(params, "data");

                String value = (String)data.get("value");

                if (value != null && value.equals("1")) {
                    favoriteIcon.setImageResource(R.drawable.headmenu_okini_on);
                } else {
                    favoriteIcon.setImageResource(R.drawable.headmenu_okini);
                }
            }

            @Override
            public void onProgress(Integer... progress) {
            }
        };
        task.setListener(requestCallback);
        task.startRequest();
    }

    public void onClickHeadFree(View v) {
        if (freeUnlocked == 1) return;

        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_user_free);

        if (layout != null) layout.setVisibility(View.VISIBLE);
    }

    /**
     * Request code 6 lets handleActivityResult close this talk when the profile screen reports a
     * reload.
     */
    public void onClickHeadProf(View v) {
        Intent intent = new Intent(TalkActivity.this, ProfileActivity.class);
        intent.putExtra("api_key", partnerApiKey);
        startActivityForResult(intent, 6);
    }

    public void onClickUnlockMovieClose(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_unlock_movie);

        if (layout != null) layout.setVisibility(View.GONE);
    }

    /**
     * Passes the remembered movieId as the "api_key" extra with check_type "11"; the photo path
     * below uses "1". Request code 3 makes the activity restart on return.
     */
    public void onClickUnlockMovieExec(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_unlock_movie);

        layout.setVisibility(View.GONE);

        Intent intent = new Intent(getApplicationContext(), MoviePointActivity.class);

        intent.putExtra("api_key", this.movieId);
        intent.putExtra("check_type", "11");
        startActivityForResult(intent, 3);
    }

    public void onClickUnlockMovieRoot(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_unlock_movie);

        if (layout != null) layout.setVisibility(View.GONE);
    }

    public void onClickUnlockPhotoClose(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_unlock_photo);

        if (layout != null) layout.setVisibility(View.GONE);
    }

    public void onClickUnlockPhotoExec(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_unlock_photo);

        if (layout != null) layout.setVisibility(View.GONE);

        Intent intent = new Intent(getApplicationContext(), PhotoPointActivity.class);
        intent.putExtra("api_key", this.photoId);
        intent.putExtra("check_type", "1");
        startActivityForResult(intent, 3);
    }

    public void onClickUnlockPhotoRoot(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_root_include_unlock_photo);

        if (layout != null) layout.setVisibility(View.GONE);
    }

    /**
     * Views are looked up before loadTimeline and loadPartnerInfo start, because their callbacks
     * use listView and the header icons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the chat first opens, even though it has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.layout_talk);

        // loadParams runs before any request is built, since newParams is used by every request
        // method here.
        super.loadParams();

        this.activity = this;

        Intent intent = getIntent();

        partnerApiKey = intent.getStringExtra("api_key");
        // The partner key is also handed to the superclass through setApiKey.
        super.setApiKey(partnerApiKey);

        messageInput = (EditText) findViewById(R.id.edit_text_message);
        listView = (ListView) findViewById(R.id.list_view);

        favoriteIcon = (ImageView)findViewById(R.id.image_view_head_menu_favorite);
        ImageView prof = (ImageView)findViewById(R.id.image_view_head_menu_prof);
        freeIcon = (ImageView)findViewById(R.id.image_view_head_menu_free);
        attachIcon = (ImageView) findViewById(R.id.image_view_talk_attachment);

        loadTimeline();
        setupSendButton();
        loadPartnerInfo();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Pull to refresh stops the spinner at once, empties the current adapter if a timeline has
        // loaded, then requests the timeline again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);

                // the adapter only exists once a timeline load has succeeded
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }

                loadTimeline();
            }
        });
    }
}
