/*
 * Screen that moves an existing account onto this device using a mail address and password.
 * onClickMove checks both fields and sends them, with device identifiers, to the takeover api. On
 * success it saves the returned data into the stored parameters and shows a restart panel whose
 * close button leads to LoginActivity. loadParams in onCreate must run first, because the cipher
 * key and device values are read from params.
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
import com.cytevik.app.data.BlowfishCipher;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.ProfileUtils;
import com.cytevik.app.data.StringLengthValidator;

import java.util.Map;

public class TakeOverMoveActivity extends BaseActivity {

	private EditText mailField;
	private EditText passField;

	/**
	 * Finishes this screen after starting login, so back does not return to the takeover form.
	 */
	public void openLogin() {
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		this.finish();
	}
	
	public void showRestartLayout() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_setting_restart);
		layout.setVisibility(View.VISIBLE);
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

	public void onClickMove(View v) {
		hideKeyboard();
		StringLengthValidator validator = new StringLengthValidator(getApplicationContext());
		String mail = this.mailField.getText().toString();
		String pass = this.passField.getText().toString();
		
		// The validator returns an empty string for valid input, so a newline joins the messages
		// only when the first is non-empty. If only the password fails, the alert holds just that
		// message; if both fail, it holds two lines. Each field needs 1 to 1000 characters.
		String err_msg = validator.validate(mail, 1, 1000, R.string.takeover_mail_address);
		if (err_msg.length() > 0) err_msg += "\n";
		err_msg += validator.validate(pass, 1, 1000, R.string.takeover_password);
		
		if (err_msg.length() > 0) {
			showAlert(getString(R.string.input_check), err_msg);
			return;
		}
		
		String apiPath = "/app/api_takeover.php";
		ApiRequestTask task = new ApiRequestTask(getApplicationContext());
		task.setMethod("POST");
		
		// Two maps are in use here: params is the outgoing request, while this.params holds the
		// stored values loaded in onCreate.
		Map<String, String> params = newParams();
		
		// The mail, password, push id and device identifiers go through BlowfishCipher.encrypt
		// with the stored key, while carrier and version_code are sent as they are.
		String key = this.params.get("key");
        params.put("account_mailaddress", BlowfishCipher.encrypt(key, mail));
        params.put("account_password", BlowfishCipher.encrypt(key, pass));
		params.put("carrier", this.params.get("carrier"));
		params.put("push", BlowfishCipher.encrypt(key, this.params.get("gcm_reg_id")));
		params.put("android_id", BlowfishCipher.encrypt(key, this.params.get("android_id")));
		params.put("device_id", BlowfishCipher.encrypt(key, this.params.get("device_id")));
		params.put("version_code", this.params.get("version_code"));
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
				// Any takeover_error other than "1", including a missing one, is handled as
				// success.
				final Map<String, String> data = ProfileUtils.getStringSubMap(result, "data");
				final String isError = data.get("takeover_error");
				if (isError != null && isError.equals("1")) {
					Map<String, String> serverDialog = ProfileUtils.getStringSubMap(result, "dialog");
					showServerDialog(serverDialog);
					return;
				} else {
					// The returned data is written to the stored parameters before the restart
					// panel offers the way back to login.
					paramStore.saveValues(data);
					showRestartLayout();
				}
			}
			@Override
			public void onProgress(Integer... arg0) {}
		});
		task.startRequest();
	}

	public void onClickMoveClose(View v) {
		openLogin();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the keyboard closed when the screen opens; it appears only once a field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.layout_takeover_move);
		
		this.loadParams();
		
		this.mailField = (EditText) findViewById(R.id.edit_text_mail);
		this.passField = (EditText) findViewById(R.id.edit_text_pass);	

	}

}
