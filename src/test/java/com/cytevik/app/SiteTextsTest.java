/*
 * Opens the notice, conditions and help screens against the backend stub and checks that each
 * shows the text the stub serves for it. The conditions links are reached from two screens, the
 * register form and settings, and each link is checked for its title image and a phrase in its
 * body. Help is checked as a five-entry list whose fourth entry opens a detail screen with that
 * entry's title and text.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.Help.HelpActivity;
import com.cytevik.app.Help.HelpDetailActivity;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Notice, conditions and help. */
@RunWith(RobolectricTestRunner.class)
public class SiteTextsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void noticeConditionsAndHelpShowTheStandInsTexts() {
        // The notice screen chooses its text by the type extra; type 2 gives the sentence asserted
        // below.
        Activity notice = AppRunner.open(new Intent(context, NoticeActivity.class).putExtra("type", "2"));
        assertEquals("ただいまメンテナンス中です。しばらくお待ちください。", text(notice, R.id.text_view_detail));

        // Register is opened before signing in and settings after, and both stay open for the link
        // loop below.
        Activity register = AppRunner.open(new Intent(context, RegisterActivity.class));
        LoginActivityTest.signIn(context);
        Activity settings = AppRunner.open(new Intent(context, SettingActivity.class));
        // Each row holds the screen to click on, the button, the title drawable the conditions
        // screen must show and a phrase its body must contain.
        Object[][] links = {
                {register, R.id.button_provider, R.drawable.title_teikyou, "運営: サンプル運営株式会社"},
                {register, R.id.button_rule, R.drawable.title_kiyaku, "第1条（適用）"},
                {register, R.id.button_privacy, R.drawable.title_privacy, "お客様の個人情報を適切に取り扱います。"},
                {settings, R.id.button_withdraw, R.drawable.title_withdraw, "退会後は保有ポイントが失効します。"}};
        for (Object[] link : links) {
            AppRunner.click((Activity) link[0], (Integer) link[1]);
            Activity conditions = AppRunner.next((Activity) link[0]);
            assertTrue(conditions instanceof ConditionsActivity);
            ImageView title = conditions.findViewById(R.id.image_view_title);
            // Compares the resource id the image was created from, so the title is checked without
            // comparing bitmaps.
            assertEquals(link[2], shadowOf(title.getDrawable()).getCreatedFromResId());
            assertTrue(text(conditions, R.id.text_view_detail).contains((String) link[3]));
        }

        AppRunner.click(settings, R.id.button_help);
        Activity help = AppRunner.next(settings);
        assertTrue(help instanceof HelpActivity);
        ListView list = help.findViewById(R.id.list_view);
        // populateItems lays out the adapter's rows as children, so getChildAt can reach them;
        // there must be five.
        shadowOf(list).populateItems();
        assertEquals(5, list.getChildCount());
        assertEquals("ポイントについて", ((TextView) list.getChildAt(0).findViewById(R.id.label_title)).getText().toString());
        assertEquals("機種変更するとき", ((TextView) list.getChildAt(3).findViewById(R.id.label_title)).getText().toString());
        // Position 3 is the fourth entry, whose title was read above, and its detail screen must
        // repeat that title and begin with its text.
        shadowOf(list).performItemClick(3);
        Activity detail = AppRunner.next(help);
        assertTrue(detail instanceof HelpDetailActivity);
        assertEquals("機種変更するとき", text(detail, R.id.text_view_title));
        assertTrue(text(detail, R.id.text_view_detail).startsWith("設定画面の「アカウント引き継ぎ」で"));
    }
}
