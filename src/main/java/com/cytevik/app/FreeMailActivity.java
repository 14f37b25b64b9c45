/*
 * Lets the user write a message, pick a sex, an area and an age range, and post it together with
 * the attachment path kept by AttachmentActivity. The pickers and check boxes only record list
 * positions in fields, and onClickSend reads all of them when it builds the request. A sending
 * flag refuses a second send until a reply arrives. The reply then leads to one of four results:
 * the error screen, the point purchase layout, a server dialog or the send-complete panel. The
 * footer buttons replace this screen with another top-level screen.
 */
package com.cytevik.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.app.Search.SearchFormActivity;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;
import com.cytevik.app.data.StringLengthValidator;

import java.util.Map;

public class FreeMailActivity extends AttachmentActivity {

    EditText bodyInput;
    TextView ageFromView;
    TextView ageToView;
    TextView areaView;
    int searchTerms = 0;
    /**
     * 0 until a sex row is tapped, then 1 for the male row or 2 for the female row. It is sent as
     * search_sex even when it is 0.
     */
    int searchSex = 0;
    /**
     * These are positions in age_range_list for the lower and upper age bounds. A position of 0
     * means no bound, so onClickSend leaves that parameter out. Choosing the list's first entry
     * therefore sends no bound either.
     */
    int ageFromIndex = 0;
    int ageToIndex = 0;
    /**
     * Position in ken_list2. Unlike the age positions, it is sent as search_ken even when it is 0.
     */
    int areaIndex = 0;
    /**
     * True from the start of onClickSend until a reply arrives or validation fails. While it is
     * set, a tap on send only shows a wait alert.
     */
    boolean sending = false;


    /**
     * Shows the included completion panel after a successful post. onClickSendClose hides it
     * again.
     */
    public void showSendComplete() {
        LinearLayout sendCompInclude = findViewById(R.id.layout_root_include_send_comp);
        sendCompInclude.setVisibility(View.VISIBLE);
    }

    /**
     * The label and the stored index come from the same array, so the index sent later matches the
     * text shown. If the dialog is dismissed without a choice, onClick never runs and the previous
     * index stays.
     */
    public void onClickAgeFrom(View v) {
        final String[] ageList = getResources().getStringArray(R.array.age_range_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.age));
        builder.setItems(ageList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ageFromView.setText(ageList[which]);
                ageFromIndex = which;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Works the same way as onClickAgeFrom, but writes the upper-bound label and ageToIndex.
     */
    public void onClickAgeTo(View v) {
        final String[] ageList = getResources().getStringArray(R.array.age_range_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.age));
        builder.setItems(ageList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ageToView.setText(ageList[which]);
                ageToIndex = which;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * These footer buttons start their target with NEW_TASK and CLEAR_TOP and then finish this
     * screen, so it does not stay on the back stack below the target.
     */
    public void onClickFooterCoin(View v) {
        Intent i = new Intent(getApplicationContext(), PointActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        this.finish();
    }

    public void onClickFooterHome(View v) {
        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        this.finish();
    }

    public void onClickFooterSearch(View v) {
        Intent i = new Intent(getApplicationContext(), SearchFormActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        this.finish();
    }

    public void onClickFooterTalk(View v) {
        Intent i = new Intent(getApplicationContext(), TalkListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        this.finish();
    }

    @Override
    public void onClickHeadBack(View v) {
        this.finish();
    }

    /**
     * Area picker. It follows the same pattern as the age pickers, over ken_list2, and stores the
     * choice in areaIndex.
     */
    public void onClickKen(View v) {
        final String[] areaList = getResources().getStringArray(R.array.ken_list2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.area));
        builder.setItems(areaList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                areaView.setText(areaList[which]);
                areaIndex = which;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Steps in order: hide the keyboard, refuse a second send while one is running, check the
     * body, build the parameters from the stored positions, then post the message and the file as
     * a FILE_POST request. The callback handles the reply.
     */
    public void onClickSend(View v) {
        this.hideKeyboard();

        if (this.sending) {
            showAlert("只今通信中です", "処理が終わるまで少々お待ちください。");
            return;
        }

        // The flag is set before validation, so a tap during validation is refused too. The early
        // return on a failed check must clear it again.
        this.sending = true;
        StringLengthValidator validator = new StringLengthValidator(this.getApplicationContext());
        String message = this.bodyInput.getText().toString();
        // The code treats any non-empty result as a failed check of the body against the bounds 1
        // and 150, and shows that result as the alert text.
        String errorMsg = validator.validate(message, 1, 150, R.string.body);
        if (errorMsg.length() > 0) {
            showAlert(getResources().getString(R.string.input_check), errorMsg);
            this.sending = false;
            return;
        }

        ApiRequestTask task = new ApiRequestTask(this.getApplicationContext());
        task.setMethod("FILE_POST");
        // The attachment path is cleared only after a successful send, so a failed post keeps the
        // file attached.
        task.setFilePath(this.getFilePath());
        Map<String, String> params = newParams();
        params.put("message", message);
        params.put("search_sex", String.valueOf(this.searchSex));
        params.put("search_ken", String.valueOf(this.areaIndex));
        params.put("search_terms", String.valueOf(this.searchTerms));
        // The age bounds are optional, and position 0 leaves the key out. For example, a lower
        // position of 3 and an upper position of 0 send only search_age_range_1=3.
        if (this.ageFromIndex != 0)
            params.put("search_age_range_1", String.valueOf(this.ageFromIndex));
        if (this.ageToIndex != 0)
            params.put("search_age_range_2", String.valueOf(this.ageToIndex));

        task.setParams(params);
        task.setApiPath("/app/api_random_post.php");

        task.setListener(new Callback() {

            @Override
            public void onLoadStart() {
                showProgress();
            }

            @Override
            public void onLoadEnd() {
            }

            @Override
            public void onResponse(String result) {

                // The flag is cleared before any branch, so every reply re-enables sending,
                // including an error.
                sending = false;
                hideProgress();
                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> datas = parser.parseResponse(result);
                Object connOk = datas.get("connection_result");
                Object resp = datas.get("request_responce");

                // Codes 700 and 710 are excluded here so that a failed connection with them still
                // reaches the point purchase layout or the server dialog below. A failure with no
                // code (a reply that is not JSON) shows the error screen too.
                if (connOk != null && !(boolean) connOk &&
                        !"700".equals(resp) && !"710".equals(resp)) {
                    showErrorScreen();
                    return;
                }

                // Code 700 opens the point purchase layout. Code 710 shows the text found under
                // the reply's dialog key. Neither clears the body or the attachment.
                if (resp != null && resp.equals("700")) {
                    showBuyPointLayout();
                    return;
                }

                if (resp != null && resp.equals("710")) {
                    Map<String, String> serverDialog = ProfileUtils.getStringSubMap(datas, "dialog");
                    showServerDialog(serverDialog);
                    return;
                }

                // Only a reply that is not a failure and is neither 700 nor 710 counts as sent.
                // The body and the attachment are cleared and the completion panel is shown.
                bodyInput.setText("");
                clearFilePath();
                showSendComplete();
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });

        task.startRequest();
    }

    public void onClickSendClose(View v) {
        LinearLayout sendCompInclude = findViewById(R.id.layout_root_include_send_comp);
        sendCompInclude.setVisibility(View.GONE);
    }

    /**
     * Both sex rows share this handler. Both boxes are unchecked first, so at most one ends up
     * checked. A view that is neither row leaves both boxes unchecked but keeps the previous
     * searchSex.
     */
    public void onClickSex(View v) {
        CheckBox male = (CheckBox) findViewById(R.id.checkbox_male);
        CheckBox female = (CheckBox) findViewById(R.id.checkbox_female);

        male.setChecked(false);
        female.setChecked(false);

        if (v.getId() == R.id.layout_male) {
            male.setChecked(true);
            this.searchSex = 1;
        } else if (v.getId() == R.id.layout_female) {
            female.setChecked(true);
            this.searchSex = 2;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.layout_free_mail);
        super.loadParams();
        this.bodyInput = findViewById(R.id.edit_text_body);
        this.ageFromView = findViewById(R.id.text_view_age1);
        this.ageToView = findViewById(R.id.text_view_age2);
        this.areaView = findViewById(R.id.text_view_ken);
    }
}
