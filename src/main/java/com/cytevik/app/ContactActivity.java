/*
 * Sends a free-text inquiry to the info-message API and shows a completion panel on success. It
 * also holds four footer handlers that jump to the coin, home, search and talk screens.
 * onClickSend checks the text length on the device first and posts only if that check passes. A
 * successful response then shows the "send complete" panel and clears the input. Before any click
 * handler runs, onCreate must have bound the layout and the input field.
 */
package com.cytevik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cytevik.app.Search.SearchFormActivity;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.StringLengthValidator;

import java.util.Map;

public class ContactActivity extends BaseActivity {

    /**
     * Bound in onCreate. onClickSend reads it, so it must not run before onCreate.
     */
    private EditText inquiryInput;

    /**
     * The null check keeps this from throwing if the layout has no send-complete panel.
     */
    public void showSendComplete() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_send_comp);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    public void onClickContactClose(View v) {
        // Hides a different panel, the contact-complete one, not the send-complete one handled by
        // onClickSendClose.
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_contact_comp);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public void onClickFooterCoin(View v) {
        Intent intent = new Intent(this.getApplicationContext(), PointActivity.class);
        // NEW_TASK together with CLEAR_TOP brings an existing target screen to the front and
        // removes screens above it. finish() then removes this one, so footer moves do not stack
        // screens. The same pattern repeats in the three handlers below.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onClickFooterHome(View v) {
        Intent intent = new Intent(this.getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onClickFooterSearch(View v) {
        Intent intent = new Intent(this.getApplicationContext(), SearchFormActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onClickFooterTalk(View v) {
        Intent intent = new Intent(this.getApplicationContext(), TalkListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onClickSend(View v) {
        // キーボードを隠す
        hideKeyboard();

        StringLengthValidator validator = new StringLengthValidator(getApplicationContext());
        String value = inquiryInput.getText().toString();
        // Requires 1 to 1000 characters. The validator signals success with an empty message. For
        // example, an empty input gives a non-empty message and stops here with an alert, before
        // any request is made.
        String validationMessage = validator.validate(value, 1, 1000, R.string.body);

        if (validationMessage.length() > 0) {
            showAlert(getString(R.string.input_check), validationMessage);
            return;
        }

        // APIリクエスト用クラスを準備
        ApiRequestTask request = new ApiRequestTask(getApplicationContext());
        request.setMethod("POST");

        // パラメータを追加
        Map<String, String> params = newParams();
        params.put("message", value);
        request.setParams(params);

        // APIのパスを取得し、リクエストをスタート
        request.setApiPath("/app/api_info_message_post.php");
        request.setListener(new Callback() {
            @Override
            public void onLoadStart() {
                showProgress();
            }

            @Override
            public void onLoadEnd() {
                // 今のところ使わない
            }

            @Override
            public void onResponse(String result) {
                hideProgress();
                JsonResponseParser parser = new JsonResponseParser();
                Map<String , Object> responseMap = parser.parseResponse(result);

                Object connectResult = responseMap.get("connection_result");
                if (connectResult != null) {
                    if (!(boolean) connectResult) {
                        // 接続失敗表示
                        showErrorScreen();
                        return;
                    }
                }

                // The input is cleared only after a successful response. After a connection
                // failure the typed text is kept so the user can resend.
                showSendComplete();
                inquiryInput.setText("");
            }

            @Override
            public void onProgress(Integer... progress) {
                // 今のところ使わない
            }

        });
        request.startRequest();

    }

    public void onClickSendClose(View v) {
        // Hides the panel that showSendComplete made visible.
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_send_comp);
        layout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the layout contains an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.layout_contact);
        super.loadParams();
        inquiryInput = (EditText)findViewById(R.id.edit_text_inquiry);

    }
}
