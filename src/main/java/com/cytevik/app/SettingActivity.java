/*
 * Settings screen that opens related screens, toggles the stored notification choice and shows
 * whether takeover credentials have been saved. Both values live in the "com.cytevik.app"
 * SharedPreferences file. onCreate draws both values, while onRestart redraws only the takeover
 * status, which TakeOverSaveActivity sets to "1" after a successful save. The footer and contact
 * buttons finish this screen; the help, mail, profile, takeover and conditions buttons leave it on
 * the back stack.
 */
package com.cytevik.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.app.Help.HelpActivity;
import com.cytevik.app.Search.SearchFormActivity;
import com.cytevik.app.TalkList.TalkListActivity;

public class SettingActivity extends BaseActivity {

	/**
	 * Assigned in onCreate. onClickNotificationStatus writes to both, so it relies on onCreate
	 * having loaded a layout that contains these views.
	 */
	TextView notificationStatusText;
	ImageView notificationStatusImage;
	
	public void onClickContact(View v) {
		Intent i = new Intent(getApplicationContext(), ContactActivity.class);
		startActivity(i);
		finish();
	}

	public void onClickEditProfile(View v) {
		Intent i;

		i = new Intent(getApplicationContext(), EditProfileActivity.class);
		startActivity(i);
	}

	public void onClickFooterCoin(View v) {
		Intent i = new Intent(getApplicationContext(), PointActivity.class);
		// NEW_TASK with CLEAR_TOP brings an existing PointActivity forward and drops the
		// activities above it. finish then removes the settings screen, so footer navigation does
		// not pile up screens.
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

	public void onClickHelp(View v) {
		Intent i = new Intent(getApplicationContext(), HelpActivity.class);
		startActivity(i);
	}

	public void onClickMail(View v) {
		Intent i = new Intent(getApplicationContext(), FreeMailActivity.class);
		startActivity(i);
	}

	public void onClickNotification(View v) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_setting_notification);
		if (layout != null) layout.setVisibility(View.VISIBLE);
	}
	
	public void onClickNotificationClose(View v) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root_include_setting_notification);
		if (layout != null) layout.setVisibility(View.GONE);
	}
	

	/**
	 * Flips the stored flag, treating any value other than "1" as off, so "1" becomes "0" and
	 * anything else becomes "1". The label and icon change before apply, which writes
	 * asynchronously, so the screen shows the new state before the write is on disk.
	 */
	public void onClickNotificationStatus(View v) {
        SharedPreferences preferences = getSharedPreferences("com.cytevik.app", MODE_PRIVATE);
		String pNotifi = preferences.getString("profile_notifi", "1");
		SharedPreferences.Editor editor = preferences.edit();
		String newValue;
		
		if (pNotifi.equals("1")) {
			newValue = "0";
			this.notificationStatusText.setText(R.string.not_receive);
			this.notificationStatusImage.setImageResource(R.drawable.set_on);
		} else {
			newValue = "1";
			this.notificationStatusText.setText(R.string.receive);
			this.notificationStatusImage.setImageResource(R.drawable.set_off);
		}
		editor.putString("profile_notifi", newValue);
		editor.apply();
	}

	/**
	 * Each conditions button opens ConditionsActivity with tag "company" and a different id string
	 * from "1" to "4", depending on the button tapped.
	 */
	public void onClickPrivacy(View v) {
		Intent i = new Intent();
		i.setClass(this.getApplicationContext(), ConditionsActivity.class);
		i.putExtra("tag", "company");
		i.putExtra("id", "3");
		startActivity(i);
	}

	public void onClickProvider(View v) {
		Intent i = new Intent();
		i.setClass(this.getApplicationContext(), ConditionsActivity.class);
		i.putExtra("tag", "company");
		i.putExtra("id", "1");
		startActivity(i);
	}

	public void onClickRule(View v) {
		Intent i = new Intent();
		i.setClass(this.getApplicationContext(), ConditionsActivity.class);
		i.putExtra("tag", "company");
		i.putExtra("id", "2");
		startActivity(i);
	}

	public void onClickTakeOver(View v) {
		Intent i = new Intent(getApplicationContext(), TakeOverSaveActivity.class);
		startActivity(i);
	}

	public void onClickWithdraw(View v) {
		Intent i = new Intent();
		i.setClass(this.getApplicationContext(), ConditionsActivity.class);
		i.putExtra("tag", "company");
		i.putExtra("id", "4");
		startActivity(i);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		
		this.notificationStatusText = (TextView) findViewById(R.id.text_view_notification_status);
		this.notificationStatusImage = (ImageView) findViewById(R.id.image_view_notification_status);
		
        SharedPreferences preferences = getSharedPreferences("com.cytevik.app", MODE_PRIVATE);
		// With no stored value, the flag reads as "1", so the screen starts in the receive state.
		String pNotifi = preferences.getString("profile_notifi", "1");
		
		if(pNotifi.equals("1")) {
			this.notificationStatusText.setText(R.string.receive);
			this.notificationStatusImage.setImageResource(R.drawable.set_off);
		} else {
			this.notificationStatusText.setText(R.string.not_receive);
			this.notificationStatusImage.setImageResource(R.drawable.set_on);
		}
		//アカウント移行設定
		String pMail = preferences.getString("profile_mail", "0");
		
		TextView textview = (TextView) findViewById(R.id.text_view_takeover_status);
		
		// profile_mail defaults to "0", so the status reads not set until TakeOverSaveActivity
		// stores "1".
		if(pMail.equals("1")){
			textview.setText(R.string.set);
		}else{
			textview.setText(R.string.not_set);
		}
	}

	/**
	 * Runs when the user returns to this stopped screen, for example from TakeOverSaveActivity, so
	 * the takeover label shows a save made there. The notification label is not redrawn here.
	 */
	@Override
    public void onRestart() {
		super.onRestart();
        SharedPreferences preferences = getSharedPreferences("com.cytevik.app", MODE_PRIVATE);
		
		//アカウント移行設定
		String pMail = preferences.getString("profile_mail", "0");
		
		TextView textview = (TextView) findViewById(R.id.text_view_takeover_status);
		
		if(pMail.equals("1")){
			textview.setText(R.string.set);
		}else{
			textview.setText(R.string.not_set);
		}	
	}
}
