/*
 * Checks a partner's profile. ProfileActivity is opened with the partner's api_key and shows the
 * name, area, text and photo from the stub; its buttons then add or remove a favorite, open the
 * talk or paid-photo screen, report, or block. Each action is checked on the stub's first account,
 * whose favorites, blocks and reports fields list the keys acted on, or on the last api_action
 * parameters. A block ends the screen with RESULT_OK and a reload extra, while a cancelled block
 * sends nothing.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.Talk.TalkActivity;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A partner's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
    }

    private Activity open(String apiKey) {
        // Every test opens the profile the same way, with only the api_key extra.
        return AppRunner.open(new Intent(context, ProfileActivity.class).putExtra("api_key", apiKey));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int favoriteIcon(Activity a) {
        // Robolectric records which drawable resource an image was created from, so the on and off
        // favorite icons can be told apart.
        return shadowOf(((ImageView) a.findViewById(R.id.image_view_head_menu_favorite)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Map<String, String> account() {
        // The stub's first account is the signed-in one, whose action lists are checked.
        return BackendStub.accounts().get(0);
    }

    @Test
    public void profileShowsAndItsButtonsWork() {
        Activity profile = open("pk1003");
        assertEquals("ゆい", text(profile, R.id.text_view_name));
        assertTrue(text(profile, R.id.text_view_area).startsWith("東京都"));
        assertEquals("お話しするのが好きです", text(profile, R.id.text_view_pr));
        ImageView photo = profile.findViewById(R.id.image_view_photo);
        // The photo loads on its own thread, so settling repeats until a bitmap shows or five
        // seconds pass.
        for (long end = System.currentTimeMillis() + 5000; !(photo.getDrawable() instanceof BitmapDrawable)
                && System.currentTimeMillis() < end; ) {
            AppRunner.settle();
        }
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        AppRunner.click(profile, R.id.image_view_head_menu_favorite);
        // One tap on a partner who is not a favorite turns the icon on and puts the key in the
        // account's favorites.
        assertEquals(R.drawable.headmenu_okini_on, favoriteIcon(profile));
        assertEquals("pk1003", account().get("favorites"));

        AppRunner.click(profile, R.id.button_head_talk);
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // intent from the photo tap.
        Intent talk = shadowOf(profile).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals("pk1003", talk.getStringExtra("api_key"));

        AppRunner.click(profile, R.id.image_view_photo);
        Intent photoPoint = shadowOf(profile).getNextStartedActivity();
        assertEquals(PhotoPointActivity.class.getName(), photoPoint.getComponent().getClassName());
        // The paid-photo screen gets the partner key prefixed with "pp" and check_type "2".
        assertEquals("pppk1003/2", photoPoint.getStringExtra("api_key") + "/" + photoPoint.getStringExtra("check_type"));

        // The block panel opens first; confirm shows the confirmation layout, and only execute
        // sends the block.
        AppRunner.click(profile, R.id.button_head_block);
        AppRunner.click(profile, R.id.button_block_confirm);
        assertTrue(shown(profile, R.id.layout_root_include_user_block_confirm));
        AppRunner.click(profile, R.id.button_block_execute);
        assertEquals("pk1003", account().get("blocks"));
        assertTrue(shown(profile, R.id.layout_root_include_user_block_comp));
        AppRunner.click(profile, R.id.button_block_comp_close);
        // Closing the done panel returns RESULT_OK with reload "1" and finishes the profile.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("1", shadowOf(profile).getResultIntent().getStringExtra("reload"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void favoriteIconFollowsTheServersValue() {
        Activity profile = open("pk1007");
        // pk1007 starts as no favorite, so the plain icon shows.
        assertEquals(R.drawable.headmenu_okini, favoriteIcon(profile));
        AppRunner.click(profile, R.id.image_view_head_menu_favorite);
        // Shown as a favorite when opened again; a second tap removes it on the server and the icon follows.
        profile = open("pk1007");
        assertEquals(R.drawable.headmenu_okini_on, favoriteIcon(profile));
        AppRunner.click(profile, R.id.image_view_head_menu_favorite);
        // The second tap empties the favorites list, and the icon goes back to plain.
        assertEquals("", account().get("favorites"));
        assertEquals(R.drawable.headmenu_okini, favoriteIcon(profile));

        // When api_action fails, the icon keeps its state and the error screen is started.
        BackendStub.failNext("api_action");
        AppRunner.click(profile, R.id.image_view_head_menu_favorite);
        assertEquals(R.drawable.headmenu_okini, favoriteIcon(profile));
        assertEquals(ErrorActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportShowsItsDonePanelAndCancelledBlockSendsNothing() {
        Activity profile = open("pk1013");
        AppRunner.click(profile, R.id.button_head_block);
        assertTrue(shown(profile, R.id.layout_root_include_user_block));
        // Report is reached from the block panel. It sends action "report", records the key, and
        // swaps the block panel for the report done panel.
        AppRunner.click(profile, R.id.button_report_execute);
        assertEquals("pk1013", account().get("reports"));
        assertEquals("report", BackendStub.lastParams("api_action").get("action"));
        assertTrue(shown(profile, R.id.layout_root_include_user_report_comp));
        assertFalse(shown(profile, R.id.layout_root_include_user_block));
        AppRunner.click(profile, R.id.button_report_close);
        assertFalse(shown(profile, R.id.layout_root_include_user_report_comp));

        AppRunner.click(profile, R.id.button_head_block);
        AppRunner.click(profile, R.id.button_block_confirm);
        // Closing at the confirmation step hides it, records no block and leaves the profile open.
        AppRunner.click(profile, R.id.button_block_confirm_close);
        assertFalse(shown(profile, R.id.layout_root_include_user_block_confirm));
        assertEquals("", account().get("blocks"));
        assertFalse(profile.isFinishing());
    }
}
