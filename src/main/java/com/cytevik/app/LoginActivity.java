/*
 * Entry screen. It checks the network and tries to start su, then logs in with the stored account
 * values and moves on to a notice, registration or home screen. onCreate also starts an
 * asynchronous Firebase token request that saves the token to shared preferences, and login reads
 * the token from there. login encrypts the push token, device ids, user id and password with the
 * account key, then posts them with fixed app identifiers. handleLoginResponse chooses the next
 * screen, and the launch is reported to Adjust only after the notice checks pass.
 */
package com.cytevik.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.AppPrefs;
import com.cytevik.app.data.BlowfishCipher;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {

    AppPrefs accountStore;
    Map<String, String> accountData;
    String fcmToken;

    /**
     * Passes any URI that opened this screen to Adjust, then records the launch event.
     */
    public void trackLaunch() {

        AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");

        Uri uri = getIntent().getData();
        Adjust.appWillOpenUrl(uri);

        Adjust.trackEvent(event);
    }

    /**
     * With no connection, only an alert is shown and login never starts.
     */
    public void checkNetwork() {

        ApiRequestTask task = new ApiRequestTask(this.getApplicationContext());
        if (!task.isOnline()) {
            this.showAlert(
                    getResources().getString(R.string.error_important_notices),
                    getResources().getString(R.string.error_net_condition));
            return;
        }

        this.checkRootAccess();
    }

    /**
     * If starting su throws, login goes ahead. If su starts, the process is ended at once and an
     * alert says the device cannot be used, with no login.
     */
    public void checkRootAccess() {

        try {
            ProcessBuilder processBuilder = new ProcessBuilder("su");
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            InputStream is = process.getInputStream();
            process.destroy();
            is.close();
        } catch (Exception e) {
            this.login();
            return;
        }

        this.showAlert(getResources().getString(R.string.important_notices),
                getResources().getString(R.string.device_can_not_be_used));
    }

    /**
     * Needs the accountStore that login sets up. When force_notifi is "1", the method may stop
     * here on a notice screen. A force_type other than "1" always stops it. Type "1" stops it only
     * when the installed versionCode is below the reply's version_code.
     */
    public void handleLoginResponse(String response) {

        JsonResponseParser parser = new JsonResponseParser();
        Map<String, Object> datas = parser.parseResponse(response);

        Object connResult = datas.get("connection_result");
        if (connResult != null && !(boolean) connResult) {
            this.showErrorScreen();
            return;
        }

        Map<String, String> data = ProfileUtils.getStringSubMap(datas, "data");
        String hasForceNotifi = data.get("force_notifi");
        String isUserNone = data.get("user_none");

        if (hasForceNotifi != null && hasForceNotifi.equals("1")) {

            String forceType = data.get("force_type");
            if (forceType == null || !forceType.equals("1")) {
                Intent intent = new Intent(this, NoticeActivity.class);
                intent.putExtra("type", forceType);
                this.startActivity(intent);
                return;
            } else {
                PackageInfo info = null;
                try {
                    info = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String versionCode = data.get("version_code");
                int code = 0;
                if (versionCode != null)
                    code = Integer.parseInt(versionCode);

                // For example, installed 40 with reply 41 opens the notice, while 41 with 41
                // carries on. If the package lookup failed, info is null and login carries on.
                if (info != null && info.versionCode < code) {
                    Intent intent = new Intent(this, NoticeActivity.class);
                    intent.putExtra("type", forceType);
                    this.startActivity(intent);
                    return;
                }
            }
        }

        this.trackLaunch();
        Intent intent;

        // When user_none is "1", the user goes to registration and nothing is saved. Otherwise the
        // reply's data are saved, and a failed save shows the error screen instead of home.
        if (isUserNone != null && isUserNone.equals("1")) {
            intent = new Intent(this, RegisterActivity.class);
        } else {

            boolean saved = this.accountStore.saveValues(data);
            if (!saved) {
                this.showErrorScreen();
                return;
            }
            intent = new Intent(this, HomeActivity.class);
        }

        // Finishing removes login from the back stack. The notice paths above return without
        // finishing.
        this.startActivity(intent);
        this.finish();
    }

    public void login() {

        this.loadParams();

        // 端末ごとの固有データとapi固有のパラメータを組み合わせる
        this.accountStore = new AppPrefs(this.getApplicationContext());
        // The stored values supply id, password, key, both device ids and version_code.
        this.accountData = this.accountStore.getValues();

        // FCM Tokenを取得
        if (this.fcmToken != null && !this.fcmToken.isEmpty())
            this.accountData.put("gcm_reg_id", this.fcmToken);

        // The field starts null, so on a first call the branch above is skipped and the token is
        // read here. It is whatever the Firebase listener last saved, which may come from an
        // earlier launch, or the empty default.
        if (this.fcmToken == null || this.fcmToken.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences("com.cytevik.app", Context.MODE_PRIVATE);
            this.fcmToken = prefs.getString("FCMToken", "");
        }

        Map<String, String> apiParams = new HashMap<>();

        String userId = this.accountData.get("id");
        String password = this.accountData.get("password");
        String apiKey = this.accountData.get("key");

        // Each of these values is encrypted with the account key. The key itself is sent as plain
        // text under key, and os, site_id and app_id are fixed.
        apiParams.put("push", BlowfishCipher.encrypt(apiKey, this.fcmToken));
        apiParams.put("device_id", BlowfishCipher.encrypt(apiKey, this.accountData.get("device_id")));
        apiParams.put("android_id", BlowfishCipher.encrypt(apiKey, this.accountData.get("android_id")));
        apiParams.put("id", BlowfishCipher.encrypt(apiKey, userId));
        apiParams.put("password", BlowfishCipher.encrypt(apiKey, password));
        apiParams.put("os", "1");
        apiParams.put("site_id", "13");
        apiParams.put("app_id", "27");
        apiParams.put("key", apiKey);
        apiParams.put("version_code", this.accountData.get("version_code"));

        // ApiRequestTask を生成
        ApiRequestTask task = new ApiRequestTask(this.getApplicationContext());
        task.setMethod("POST");
        task.setParams(apiParams);
        task.setApiPath("/app/api_login.php");

        task.setListener(
                new Callback() {

                    @Override
                    public void onLoadStart() {
                    }

                    @Override
                    public void onLoadEnd() {
                    }

                    @Override
                    public void onResponse(String result) {
                        handleLoginResponse(result);
                    }

                    @Override
                    public void onProgress(Integer... values) {
                    }
                }
        );

        task.startRequest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);

        // Firebase is set up before the token request. The listener saves a token only when the
        // request succeeds.
        FirebaseApp.initializeApp(this);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {

                if (!task.isSuccessful())
                    return;

                String token = task.getResult();

                // token を保存
                SharedPreferences prefs = getSharedPreferences("com.cytevik.app", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("FCMToken", token);
                editor.apply();
            }
        });

        // The network check starts at once and does not wait for the token listener.
        this.checkNetwork();
    }
}
