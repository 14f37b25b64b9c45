/*
 * Turns incoming Firebase data messages that carry a type field into a status-bar notification
 * whose tap opens a screen chosen by that type. Types "1" and "2" pick a target Activity and
 * record unread markers in the app's private SharedPreferences. Those markers are written before
 * the profile_notifi setting is checked, so they are kept even when notifications are turned off.
 * The notification is then built with a PendingIntent, posted on the channel "channel_id" and
 * always under id 0, so a newer message replaces the previous one.
 */
package com.cytevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cytevik.app.Talk.TalkActivity;
import com.cytevik.app.Talk.TalkInfoActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.cytevik.app", Context.MODE_PRIVATE);
        // profile_notifi defaults to "1", so notifications show until the value "0" has been
        // stored.
        String pushEnable = sharedPreferences.getString("profile_notifi","1");

        Map<String, String> data = remoteMessage.getData();
        String body = data.get("message");
        String title = data.get("title");
        String apiKey = data.get("api_key");
        String page  = data.get("type");

        Intent _intent;


        // A message without type is dropped before any preference is written or any notification
        // is built.
        if(page == null) return;

        switch(page) {
            case "1":
                _intent = new Intent(getApplicationContext(), TalkActivity.class);
                _intent.putExtra("api_key",apiKey);

                //最終受信日時を保存
                String date = new SimpleDateFormat("MM/dd HH:mm", Locale.JAPAN).format(new Date(System.currentTimeMillis()));
                SharedPreferences.Editor talkEditor = sharedPreferences.edit();
                talkEditor.putString("perf_talk_new_uncheck","1");
                talkEditor.putString("perf_talk_new_title",body);
                talkEditor.putString("perf_talk_new__api_key",apiKey);
                talkEditor.putString("perf_talk_new_date",date);
                talkEditor.apply();

                break;

            case "2":
                //未確認通知
                _intent = new Intent(getApplicationContext(), TalkInfoActivity.class);
                _intent.putExtra("api_key",apiKey);
                SharedPreferences.Editor infoEditor = sharedPreferences.edit();
                infoEditor.putString("pref_unckeck_notifi","1");
                infoEditor.apply();
                break;
            // Any other type opens LoginActivity with no extras and writes no preferences.
            default:
                //その他の通知タイプ
                _intent = new Intent(getApplicationContext(), LoginActivity.class);
                break;
        }

        // Only the exact value "0" suppresses the notification; any other stored value lets it
        // through.
        if(pushEnable.equals("0")) return;

        // NEW_TASK is needed because a Service has no task of its own. CLEAR_TOP removes
        // Activities above an existing instance of the target so that it comes to the front.
        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flag;
        // From Android 12 a mutability flag is required or getActivity throws; every release
        // cancels any prior intent with request code 0 so the new extras take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flag = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, _intent, flag);
        // ビルダーを生成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"channel_id");

        // アイコンを設定
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        // タイトルを設定
        builder.setContentTitle(title);
        // メッセージを設定
        builder.setContentText(body);
        builder.setColor(Color.WHITE);

        // PRIORITY_HIGH applies only below Android 8; from Android 8 the channel's
        // IMPORTANCE_DEFAULT decides instead.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // 通知時のインテントを設定
        builder.setContentIntent(contentIntent);
        // ステータスバーに通知メッセージを送信

        int id = 0;
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 通知チャンネルの設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel_id";
            builder.setChannelId(channelId);
        }
        // 通知チャンネルの設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every message before notify. Creating an existing channel
            // id again does not reset its importance, so the user's changes to it persist.
            NotificationChannel pushChannel =
                    new NotificationChannel("channel_id", "プッシュ通知",
                            NotificationManager.IMPORTANCE_DEFAULT);

            //Android８以上
            pushChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(pushChannel);
            }
        }
        if (mNotificationManager != null) {
            mNotificationManager.notify(id, builder.build());
        }
    }
}
