/*
 * Shared base for the app's screens. It holds the stored request parameters loaded through
 * AppPrefs, one progress spinner, alert helpers and click handlers for overlay layouts that
 * subclasses include. Subclasses must call loadParams in onCreate before anything that calls
 * newParams or httpBuilder or reads params, because those use paramStore. The block and report
 * handlers send a POST through ApiRequestTask and show the spinner when loading starts. On the
 * response they hide it, then either open ErrorActivity or swap a confirmation layout for a
 * completion layout. findViewById returns null when the current content view lacks an include, so
 * most handlers then do nothing.
 */
package com.cytevik.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevik.app.data.AppPrefs;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;

import okhttp3.FormBody;

import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Sent as api_key by the block and report requests. It stays null unless setApiKey or another
     * caller assigns it.
     */
    public String apiKey;
    /**
     * Null until loadParams runs, and newParams and httpBuilder dereference it, so calling them
     * earlier throws NullPointerException.
     */
    protected AppPrefs paramStore;
    /**
     * Filled by loadParams from paramStore.getValues(). Subclasses read stored entries from it,
     * such as the cipher key and device values.
     */
    protected Map<String, String> params;
    /**
     * Keeps at most one spinner: showProgress returns early while this is non-null, and
     * hideProgress sets it back to null after dismissing.
     */
    public ProgressDialog progressDialog = null;

    public void loadParams() {
        this.paramStore = new AppPrefs(getApplicationContext());
        this.params = this.paramStore.getValues();
    }

    public void updateTalkIcon() {
        // The talk icon is switched only when the stored flag is exactly "1". Nothing here
        // switches it back, so the layout's own icon is what shows otherwise.
        SharedPreferences preferences = getSharedPreferences("com.cytevik.app", MODE_PRIVATE);
        ImageView icon = (ImageView) findViewById(R.id.image_view_footer_talk);

        String unChecked = preferences.getString("perf_talk_new_uncheck", "0");
        if (unChecked.equals("1") && icon != null) {
            icon.setImageResource(R.drawable.bottommenu_talk_new);
        }
    }

    public void hideProgress() {
        // Dismisses and clears the dialog only while it is showing. Each onResponse below calls
        // this first, so the spinner opened in onLoadStart goes away even on the error path.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Starts a request parameter map from paramStore. Callers then add their own keys, such as
     * api_key and action, to the returned map.
     */
    public Map<String, String> newParams() {
        return this.paramStore.getRequestParams();
    }

    public FormBody.Builder httpBuilder() {
        return this.paramStore.getRequestBuilder();
    }

    public String buildUrl(String apiPath, String apiKey) {
        Map<String, String> params = newParams();
        params.put("api_key", apiKey);
        Uri.Builder b = new Uri.Builder();
        b.scheme("https");
        b.authority("service.example");
        b.path(apiPath);
        for (String key : params.keySet()) {
            b.appendQueryParameter(key, params.get(key));
        }
        return b.toString();
    }

    public void hideKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (this.getCurrentFocus() != null) {
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (imm != null) {
	        	imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
	        			InputMethodManager.HIDE_NOT_ALWAYS);
	        }
        }
    }

    public void setApiKey(String key) {
        this.apiKey = key;
    }

    /**
     * Concatenating with "" turns a null title or message into the text "null" instead of failing.
     * The OK button adds nothing beyond the dialog's default dismissal.
     */
    public void showAlert(String title, String msg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle("" + title);
        dlgAlert.setMessage("" + msg);
        dlgAlert.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {}
        });
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

    public void showServerDialog(Map<String, String> dialog) {
        // Both keys must be present. A server dialog missing either one is skipped, so the
        // caller's flow ends without showing anything.
        if (!dialog.containsKey("title")) return;
        if (!dialog.containsKey("message")) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialog.get("title"));
        builder.setMessage(dialog.get("message"));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Works like showAlert, except that OK also finishes this activity. Cancelling with back only
     * closes the dialog and leaves the activity open.
     */
    public void showAlertAndFinish(String title, String msg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle("" + title);
        dlgAlert.setMessage("" + msg);
        dlgAlert.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                finish();
            }
        });
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

    public void showBuyPointLayout() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_buy_point);
        if (layout != null) layout.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        // Reuses the existing spinner instead of stacking a second one when another request starts
        // before the first ends.
        if (this.progressDialog != null) return;
        this.progressDialog = new ProgressDialog(BaseActivity.this);
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Returning false for every other key leaves it to the dialog's default handling. Together
        // with setCanceledOnTouchOutside(false), this means the spinner closes only through
        // hideProgress.
        this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Swallow the search and back keys while loading
                return (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode);
            }
        });
        this.progressDialog.show();
    }

    public void showErrorScreen() {
        Intent i = new Intent(this ,ErrorActivity.class);
        // With CLEAR_TOP, an ErrorActivity already in the task is brought forward and the
        // activities above it are removed, rather than stacking another copy.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Returns RESULT_OK with the extra reload="1" to whichever activity started this one for a
     * result, then closes.
     */
    public void onClickBlockCompClose(View v) {
        Intent i = new Intent();
        i.putExtra("reload", "1");
        setResult(RESULT_OK, i);
        this.finish();
    }

    /**
     * Both the confirmation and the completion layouts must exist in the current content view;
     * otherwise no request is sent.
     */
    public void onClickBlockExecute(View v) {
        final LinearLayout confirmView = (LinearLayout) findViewById(R.id.layout_root_include_user_block_confirm);
        if (confirmView == null) return;
        final LinearLayout compView = (LinearLayout) findViewById(R.id.layout_root_include_user_block_comp);
        if (compView == null) return;

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");

        Map<String, String> params = newParams();
        // Reads the apiKey field, so setApiKey must run first; otherwise null is put under
        // api_key.
        params.put("api_key", this.apiKey);
        params.put("action", "block");
        task.setParams(params);
        task.setApiPath("/app/api_user_block.php");

        task.setListener(new Callback() {
            @Override
            public void onLoadEnd() {}
            @Override
            public void onLoadStart() {
                showProgress();
            }
            @Override
            public void onProgress(Integer... arg0) {}
            @Override
            public void onResponse(String raw) {
                hideProgress();

                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> result = parser.parseResponse(raw);
                // A missing connection_result counts as success, and only an explicit false opens
                // the error screen. A non-Boolean value would throw ClassCastException at the
                // cast.
                Object conn_result = result.get("connection_result");
                if (conn_result != null && !(Boolean) conn_result) {
                    showErrorScreen();
                    return;
                }
                confirmView.setVisibility(View.GONE);
                compView.setVisibility(View.VISIBLE);
            }
        });
        task.startRequest();
    }

    public void onClickHeadBack(View v) {
        finish();
    }

    public void onClickPointClose(View v) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_buy_point);
        if (layout != null) layout.setVisibility(View.GONE);
    }

    /**
     * Hides the points overlay before opening PointActivity, so the overlay is already closed when
     * the user comes back.
     */
    public void onClickPointExe(View v) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_buy_point);
        if (layout == null) return;

        layout.setVisibility(View.GONE);
        Intent i = new Intent(getApplicationContext(), PointActivity.class);
        startActivity(i);
    }

    public void onClickReportClose(View v) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_user_report_comp);
        if (layout != null) layout.setVisibility(View.GONE);
    }

    /**
     * Follows the same flow as onClickBlockExecute, but with action "report" and a different api
     * path. On success it hides layout_root_include_user_block and shows the report completion
     * layout.
     */
    public void onClickReportExecute(View v) {
        final LinearLayout confirmView = (LinearLayout) findViewById(R.id.layout_root_include_user_block);
        if (confirmView == null) return;
        final LinearLayout compView = (LinearLayout) findViewById(R.id.layout_root_include_user_report_comp);
        if (compView == null) return;

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");

        Map<String, String> params = newParams();
        params.put("api_key", this.apiKey);
        params.put("action", "report");
        task.setParams(params);
        task.setApiPath("/app/api_action.php");

        task.setListener(new Callback() {
            @Override
            public void onLoadEnd() {}
            @Override
            public void onLoadStart() {
                showProgress();
            }

            @Override
            public void onProgress(Integer... arg0) {}

            @Override
            public void onResponse(String raw) {
                hideProgress();

                JsonResponseParser parser = new JsonResponseParser();
                Map<String, Object> result = parser.parseResponse(raw);

                Object conn_result = result.get("connection_result");
                if (conn_result != null && !(Boolean) conn_result) {
                    showErrorScreen();
                    return;
                }
                confirmView.setVisibility(View.GONE);
                compView.setVisibility(View.VISIBLE);
            }
        });
        task.startRequest();
    }
}
