/*
 * Screen that saves a mail address and password as takeover credentials for the current account.
 * onClickSave validates both fields and sends them to the profile takeover api. On success it
 * records the setting in two places: account_takeover "1" in the stored parameters, and
 * profile_mail "1" in the "com.cytevik.app" preferences that SettingActivity reads. A
 * server-reported error shows the server's dialog, while a reply without the expected data opens
 * the error screen. onCreate must run before onClickSave, because it loads params and the
 * preferences field.
 */
package com.cytevik.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cytevik.app.Search.SearchFormActivity;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.app.data.BlowfishCipher;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.ProfileUtils;
import com.cytevik.app.data.StringLengthValidator;

import java.util.HashMap;
import java.util.Map;

public class TakeOverSaveActivity extends BaseActivity {

	private EditText mailField;
	private EditText passField;
	/**
	 * Assigned in onCreate and used by the success path to write profile_mail.
	 */
	SharedPreferences preferences;

	public void showSettingComplete() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_setting_comp);
		if (layout != null) layout.setVisibility(View.VISIBLE);
	}
	
	public void onClickFooterCoin(View v) {
		Intent i = new Intent(getApplicationContext(), PointActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	public void onClickFooterHome(View v) {
		Intent i = new Intent(getApplicationContext(), HomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	public void onClickFooterSearch(View v) {
		Intent i = new Intent(getApplicationContext(), SearchFormActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	public void onClickFooterTalk(View v) {
		Intent i = new Intent(getApplicationContext(), TalkListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Switches to the move screen with CLEAR_TOP and finishes this one, so back does not return to
	 * the save form.
	 */
	public void onClickMove(View v) {
		Intent i = new Intent(getApplicationContext(), TakeOverMoveActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}


	public void onClickSave(View v) {
		hideKeyboard();

		StringLengthValidator validator = new StringLengthValidator(getApplicationContext());
		String mail = this.mailField.getText().toString();
		String pass = this.passField.getText().toString();

		// Uses the same rule as the move screen: each field needs 1 to 1000 characters, and a
		// newline goes in only between two non-empty messages.
		String err_msg = validator.validate(mail, 1, 1000, R.string.takeover_mail_address);
		if (err_msg.length() > 0) err_msg += "\n";
		err_msg += validator.validate(pass, 1, 1000, R.string.takeover_password);

		if (err_msg.length() > 0) {
			showAlert(getString(R.string.input_check), err_msg);
			return;
		}

		String apiPath = "/app/api_profile_takeover.php";
		ApiRequestTask task = new ApiRequestTask(getApplicationContext());
		task.setMethod("POST");

		Map<String, String> params = newParams();
		//パスワード、アドレス暗号化
		String key = this.params.get("key");
        // Only the two credentials are added to the base parameters, each encrypted with the
        // stored key; no device identifiers are sent here.
        params.put("account_mailaddress", BlowfishCipher.encrypt(key, mail));
        params.put("account_password", BlowfishCipher.encrypt(key, pass));
        
		task.setParams(params);
		task.setApiPath(apiPath);

		task.setListener(new Callback() {
			@Override
			public void onLoadEnd() {}
			@Override
			public void onLoadStart() {
				showProgress();
			}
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
				Map<String, String> data = ProfileUtils.getStringSubMap(result, "data");
				// Unlike the move screen, a reply whose data lacks takeover_error counts as a
				// failure and opens the error screen.
				if (!data.containsKey("takeover_error")) {
					showErrorScreen();
					return;
				}
				String isError = data.get("takeover_error");
				// A takeover_error of "1" shows the server's dialog, and any other value continues
				// to the success path.
				if (isError != null && isError.equals("1")) {
					Map<String, String> serverDialog = ProfileUtils.getStringSubMap(result, "dialog");
					showServerDialog(serverDialog);
					return;
				}
				//アカウント移行設定完了時
				Map<String, String> takeoverDataMap= new HashMap<String, String>();
				takeoverDataMap.put("account_takeover",  "1");
				paramStore.saveValues(takeoverDataMap);
				// The flag goes to both stores, and SettingActivity shows the takeover as set on
				// its next onRestart.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("profile_mail", "1");
				editor.apply();
				showSettingComplete();
			}
			@Override
			public void onProgress(Integer... arg0) {}
		});
		task.startRequest();
	}

	/**
	 * Only hides the completion panel; the user stays on this screen.
	 */
	public void onClickSettingClose(View v) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_setting_comp);
		if (layout != null) layout.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.layout_takeover_save);
		this.loadParams();
		
		this.mailField = (EditText) findViewById(R.id.edit_text_mail);
		this.passField = (EditText) findViewById(R.id.edit_text_pass);	
		this.preferences = getSharedPreferences("com.cytevik.app", MODE_PRIVATE);
	}

}
