/*
 * Checks the settings screen for a signed-in account. The notification switch writes
 * profile_notifi and updates the status label, and a newly opened SettingActivity reads the stored
 * choice back. Every listed button and footer icon starts its own activity. Started intents are
 * taken from the shadow's queue one per click, so each link is matched against the intent its own
 * click queued.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.Help.HelpActivity;
import com.cytevik.app.Search.SearchFormActivity;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        // Each test starts from a reset stub and a signed-in account, shown as receiving
        // notifications with no takeover set.
        LoginActivityTest.signIn(context);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationToggleIsStoredAndEveryLinkOpensItsScreen() {
        Activity setting = AppRunner.open(new Intent(context, SettingActivity.class));
        assertEquals(context.getString(R.string.receive), text(setting, R.id.text_view_notification_status));
        assertEquals(context.getString(R.string.not_set), text(setting, R.id.text_view_takeover_status));

        AppRunner.click(setting, R.id.button_notification);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.layout_root_include_setting_notification).getVisibility());
        // Each tap of the status icon flips profile_notifi between 1 and 0 and relabels the
        // status.
        AppRunner.click(setting, R.id.image_view_notification_status);
        assertEquals("0", LoginActivityTest.prefs(context).getString("profile_notifi", ""));
        assertEquals(context.getString(R.string.not_receive), text(setting, R.id.text_view_notification_status));
        AppRunner.click(setting, R.id.image_view_notification_status);
        assertEquals("1", LoginActivityTest.prefs(context).getString("profile_notifi", ""));
        assertEquals(context.getString(R.string.receive), text(setting, R.id.text_view_notification_status));
        AppRunner.click(setting, R.id.button_notification_close);
        assertEquals(View.GONE, setting.findViewById(R.id.layout_root_include_setting_notification).getVisibility());
        // A new visit shows the stored choice.
        AppRunner.click(setting, R.id.image_view_notification_status);
        assertEquals(context.getString(R.string.not_receive),
                text(AppRunner.open(new Intent(context, SettingActivity.class)), R.id.text_view_notification_status));

        // Each row holds a view id, the activity class it must start and the id extra it must
        // carry; the conditions screen gets 1 to 4, and the other links carry none.
        Object[][] links = {
                {R.id.button_edit_profile, EditProfileActivity.class, null},
                {R.id.button_take_over, TakeOverSaveActivity.class, null},
                {R.id.button_mail, FreeMailActivity.class, null},
                {R.id.button_help, HelpActivity.class, null},
                {R.id.button_provider, ConditionsActivity.class, "1"},
                {R.id.button_rule, ConditionsActivity.class, "2"},
                {R.id.button_privacy, ConditionsActivity.class, "3"},
                {R.id.button_withdraw, ConditionsActivity.class, "4"},
                {R.id.image_view_footer_home, HomeActivity.class, null},
                {R.id.image_view_footer_search, SearchFormActivity.class, null},
                {R.id.image_view_footer_talk, TalkListActivity.class, null},
                {R.id.image_view_footer_coin, PointActivity.class, null},
                {R.id.button_contact, ContactActivity.class, null},
        };
        for (Object[] link : links) {
            // Clicked directly rather than through the runner, so the started intent is read
            // straight off the queue.
            setting.findViewById((Integer) link[0]).performClick();
            Intent started = shadowOf(setting).getNextStartedActivity();
            assertEquals(((Class<?>) link[1]).getName(), started.getComponent().getClassName());
            // For the rows with null, this asserts that the intent has no id extra.
            assertEquals(link[2], started.getStringExtra("id"));
        }
    }
}
