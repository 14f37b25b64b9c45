/*
 * Drives the FCM listener service directly with hand-built RemoteMessages and checks which
 * activity each posted notification opens and which preference flags the service leaves behind.
 * push builds a message with fixed title and message data, an api_key and an optional type, and
 * hands it to a newly created service. postedIntent reads the content intent of the first
 * notification in Robolectric's shadow NotificationManager, so a test must cancel all
 * notifications between pushes when it needs a fresh first entry. The first test also opens
 * HomeActivity against the backend stub to see the unread talk flag swap the footer talk icon for
 * its new-talk drawable.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.Talk.TalkActivity;
import com.cytevik.app.Talk.TalkInfoActivity;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Defaults the key to pk1001, which the first test expects back as the api_key extra.
     */
    private void push(String type) {
        push(type, "pk1001");
    }

    private void push(String type, String apiKey) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("title", "新着メッセージ").addData("message", "こんにちは").addData("api_key", apiKey);
        // A null type leaves the key out entirely, which the second test uses to show that such a
        // message posts nothing.
        if (type != null) message.addData("type", type);
        // Each push creates a fresh service instance, so the service's create step runs before
        // every message is handled.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(message.build());
    }

    private Intent postedIntent() {
        // Always reads index 0, so the notification being checked must be the first one posted.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newTalkIsNotifiedAndTheFooterShowsIt() {
        push("1");
        Intent intent = postedIntent();
        assertEquals(TalkActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pk1001", intent.getStringExtra("api_key"));
        // A second talk push with another key must change what index 0 opens rather than leave the
        // first key behind.
        push("1", "pk1002");
        intent = postedIntent();
        assertEquals(TalkActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pk1002", intent.getStringExtra("api_key"));
        SharedPreferences prefs = LoginActivityTest.prefs(context);
        // The stored title preference holds the message field's value, not the title field's.
        assertEquals("1", prefs.getString("perf_talk_new_uncheck", ""));
        assertEquals("こんにちは", prefs.getString("perf_talk_new_title", ""));

        // Home is opened against a reset stub and a signed-in account, and the unread flag set by
        // the pushes above must survive that.
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
        HomeActivity home = (HomeActivity) AppRunner.open(new Intent(context, HomeActivity.class));
        ImageView talkIcon = home.findViewById(R.id.image_view_footer_talk);
        assertEquals(R.drawable.bottommenu_talk_new, shadowOf(talkIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachTypeOpensItsScreenAndPushesOffPostNothing() {
        push("2");
        assertEquals(TalkInfoActivity.class.getName(), postedIntent().getComponent().getClassName());
        assertEquals("1", LoginActivityTest.prefs(context).getString("pref_unckeck_notifi", ""));
        notifications.cancelAll();

        // A type with no screen of its own still posts, and it falls back to the login screen.
        push("9");
        assertEquals(LoginActivity.class.getName(), postedIntent().getComponent().getClassName());
        notifications.cancelAll();

        push(null);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // With profile_notifi set to 0, a talk push posts nothing but still sets the unread flag.
        LoginActivityTest.prefs(context).edit().putString("profile_notifi", "0").commit();
        push("1");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("1", LoginActivityTest.prefs(context).getString("perf_talk_new_uncheck", ""));
    }
}
