/*
 * Drives TalkActivity, the conversation with the one partner named by the "api_key" extra, and
 * TalkInfoActivity, a notice timeline without a send control. After BackendStub is reset and the
 * user signed in, each test opens a talk through talk() and acts through clicks that settle
 * background requests. It then checks the screen's panels and icons together with what BackendStub
 * keeps per account (points, favorites, unlimits, blocks, unlocked) and per talk (messages).
 * back() returns a started screen's result to the talk the way the platform does; the
 * profile-block and photo-unlock flows depend on it to finish the talk.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.Talk.TalkActivity;
import com.cytevik.app.Talk.TalkInfoActivity;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** Talk and talk info. */
@RunWith(RobolectricTestRunner.class)
public class TalkActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
    }

    /**
     * setup() runs create, start and resume with the extra. The settle afterward lets the timeline
     * request finish, so the title and rows are in place when this returns; the other talk tests
     * in this file reuse it.
     */
    static ActivityController<TalkActivity> talk(Context context, String apiKey) {
        ActivityController<TalkActivity> controller = Robolectric.buildActivity(TalkActivity.class,
                new Intent(context, TalkActivity.class).putExtra("api_key", apiKey)).setup();
        AppRunner.settle();
        return controller;
    }

    /** Returns to the screen with the result of the screen it started, as the platform does. */
    static void back(ActivityController<? extends Activity> controller, Intent started, int resultCode, Intent data) {
        // Pausing before receiveResult and resuming after it follows the platform order, in which
        // onActivityResult arrives before onResume. The final settle completes any request the
        // result triggered.
        controller.pause();
        shadowOf(controller.get()).receiveResult(started, resultCode, data);
        controller.resume();
        AppRunner.settle();
    }

    private static void send(Activity talk, String text) {
        ((EditText) talk.findViewById(R.id.edit_text_message)).setText(text);
        AppRunner.click(talk, R.id.send);
    }

    /**
     * getCreatedFromResId gives the resource id the ImageView's drawable was loaded from, so icon
     * states compare directly with R.drawable ids.
     */
    private static int drawable(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Calls isShowing on the latest dialog directly, so it is used only after some dialog has
        // been shown in the test; a dismissed dialog gives null.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void talkShowsTimelineAndSendsText() {
        TalkActivity talk = talk(context, "pk1007").get();
        assertEquals("ひな", ((TextView) talk.findViewById(R.id.text_view_title)).getText().toString());
        ListView rows = talk.findViewById(R.id.list_view);
        // The pk1007 talk opens with two messages already on its timeline.
        assertEquals(2, rows.getCount());

        send(talk, "はじめまして、たろうです");
        // A sent text appears as a third row at index 2, clears the input, is stored as the talk's
        // third message and lowers the account's points to 45.
        assertEquals(3, rows.getCount());
        assertEquals("はじめまして、たろうです",
                ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.label_body)).getText().toString());
        assertEquals("", ((EditText) talk.findViewById(R.id.edit_text_message)).getText().toString());
        List<Map<String, String>> messages = BackendStub.messages("pk1007");
        assertEquals("はじめまして、たろうです", messages.get(2).get("body"));
        assertEquals("45", BackendStub.accounts().get(0).get("points"));
    }

    @Test
    public void sendValidatesTextAndHandlesPointShortageAndServerDialog() {
        TalkActivity talk = talk(context, "pk1007").get();
        EditText input = talk.findViewById(R.id.edit_text_message);
        // Empty text is refused, and so is text one character over the 150-character limit;
        // lastParams being empty shows neither produced a post.
        send(talk, "");
        assertEquals("メッセージを入力してください。", dialogMessage());
        send(talk, "あ".repeat(151));
        assertEquals("メッセージは150文字以内で入力してください。", dialogMessage());
        assertTrue(BackendStub.lastParams("api_message_post").isEmpty());

        // Text the app reads as asking for contact details is refused by a dialog, starts no
        // screen and stays in the input for editing.
        send(talk, "LINEやってる？");
        assertEquals("連絡先の交換につながる内容は送信できません。", dialogMessage());
        assertNull(shadowOf(talk).getNextStartedActivity());
        assertEquals("LINEやってる？", input.getText().toString());

        // Dismissed so this dialog does not stay showing through the later steps.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With zero points, a message of exactly 150 characters passes validation but opens the
        // buy-point panel instead of being stored. The text is kept, confirming hides the panel
        // and starts PointActivity, and the talk still holds two messages.
        BackendStub.setPoints("100001", 0);
        send(talk, "あ".repeat(150));
        assertEquals(View.VISIBLE, talk.findViewById(R.id.layout_root_include_buy_point).getVisibility());
        assertEquals(150, input.getText().length());
        AppRunner.click(talk, R.id.button_point_exe);
        assertEquals(View.GONE, talk.findViewById(R.id.layout_root_include_buy_point).getVisibility());
        assertEquals(PointActivity.class.getName(), shadowOf(talk).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, BackendStub.messages("pk1007").size());

        // A reply that is not JSON (an HTML page) is a failure: the error screen, the text kept.
        BackendStub.pageNext("api_message_post");
        // Points are still zero here, yet the error screen follows rather than the buy-point
        // panel, so the shortage comes from the reply to the post, which the page replaces. The
        // input and the two rows are left unchanged.
        send(talk, "こんにちは");
        assertEquals(ErrorActivity.class.getName(), shadowOf(talk).getNextStartedActivity().getComponent().getClassName());
        assertEquals("こんにちは", input.getText().toString());
        assertEquals(2, ((ListView) talk.findViewById(R.id.list_view)).getCount());
    }

    @Test
    public void favoriteAndFreeFollowTheServer() {
        // Each favorite tap flips both the icon and the server's favorites list, from empty to
        // pk1001 and back to empty.
        TalkActivity talk = talk(context, "pk1001").get();
        AppRunner.click(talk, R.id.image_view_head_menu_favorite);
        assertEquals(R.drawable.headmenu_okini_on, drawable(talk, R.id.image_view_head_menu_favorite));
        assertEquals("pk1001", BackendStub.accounts().get(0).get("favorites"));
        AppRunner.click(talk, R.id.image_view_head_menu_favorite);
        assertEquals(R.drawable.headmenu_okini, drawable(talk, R.id.image_view_head_menu_favorite));
        assertEquals("", BackendStub.accounts().get(0).get("favorites"));

        // An unlimit answered by a page that is not JSON leaves the partner limited.
        BackendStub.pageNext("api_action");
        // The free icon opens a confirm panel, and its execute button sends the api_action request
        // that the page reply answers; the completion panel stays hidden and the icon stays off.
        AppRunner.click(talk, R.id.image_view_head_menu_free);
        AppRunner.click(talk, R.id.button_free_exe);
        assertEquals(ErrorActivity.class.getName(), shadowOf(talk).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, talk.findViewById(R.id.layout_root_include_user_free_comp).getVisibility());
        assertEquals(R.drawable.headmenu_free, drawable(talk, R.id.image_view_head_menu_free));

        // With the balance the account holds at this point, the unlimit is refused for lack of
        // points: the point panel shows, and its button starts PointActivity.
        AppRunner.click(talk, R.id.image_view_head_menu_free);
        AppRunner.click(talk, R.id.button_free_exe);
        assertEquals(View.VISIBLE, talk.findViewById(R.id.layout_root_include_user_free_point).getVisibility());
        AppRunner.click(talk, R.id.button_free_point_exe);
        assertEquals(PointActivity.class.getName(), shadowOf(talk).getNextStartedActivity().getComponent().getClassName());

        // With 120 points the unlimit succeeds: completion panel, icon on and pk1001 in the
        // server's unlimits. Once unlimited, tapping the free icon no longer opens its panel.
        // After the unlimit and one post the balance is 20.
        BackendStub.setPoints("100001", 120);
        AppRunner.click(talk, R.id.image_view_head_menu_free);
        AppRunner.click(talk, R.id.button_free_exe);
        assertEquals(View.VISIBLE, talk.findViewById(R.id.layout_root_include_user_free_comp).getVisibility());
        assertEquals(R.drawable.headmenu_free_on, drawable(talk, R.id.image_view_head_menu_free));
        assertEquals("pk1001", BackendStub.accounts().get(0).get("unlimits"));
        AppRunner.click(talk, R.id.button_free_finish);
        AppRunner.click(talk, R.id.image_view_head_menu_free);
        assertEquals(View.GONE, talk.findViewById(R.id.layout_root_include_user_free).getVisibility());
        send(talk, "無制限なので無料です");
        assertEquals("20", BackendStub.accounts().get(0).get("points"));

        // A freshly opened talk with pk1001 reads the unlimited state back from the server and
        // shows the icon on.
        TalkActivity reopened = talk(context, "pk1001").get();
        assertEquals(R.drawable.headmenu_free_on, drawable(reopened, R.id.image_view_head_menu_free));
    }

    @Test
    public void blockFromTheHeaderOrTheProfileClosesTheTalk() {
        TalkActivity talk = talk(context, "pk1007").get();
        // A header block goes through a confirm step and an execute step, then shows the
        // completion panel; closing that panel finishes the talk with RESULT_OK.
        AppRunner.click(talk, R.id.button_head_block);
        AppRunner.click(talk, R.id.button_block_confirm);
        AppRunner.click(talk, R.id.button_block_execute);
        assertEquals(View.VISIBLE, talk.findViewById(R.id.layout_root_include_user_block_comp).getVisibility());
        assertEquals("pk1007", BackendStub.accounts().get(0).get("blocks"));
        AppRunner.click(talk, R.id.button_block_comp_close);
        assertTrue(talk.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(talk).getResultCode());

        ActivityController<TalkActivity> controller = talk(context, "pk1001");
        // The profile is started for a result with request code 6. AppRunner.open runs it as its
        // own activity, so blocking there leaves the talk open until back() delivers the profile's
        // result. The server's blocks list keeps the order the blocks were made, pk1007 then
        // pk1001.
        AppRunner.click(controller.get(), R.id.image_view_head_menu_prof);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(6, started.requestCode);
        Activity profile = AppRunner.open(started.intent);
        assertTrue(profile instanceof ProfileActivity);
        AppRunner.click(profile, R.id.button_head_block);
        AppRunner.click(profile, R.id.button_block_confirm);
        AppRunner.click(profile, R.id.button_block_execute);
        AppRunner.click(profile, R.id.button_block_comp_close);
        assertFalse(controller.get().isFinishing());
        back(controller, started.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertTrue(controller.get().isFinishing());
        assertEquals("pk1007,pk1001", BackendStub.accounts().get(0).get("blocks"));
    }

    @Test
    public void lockedPhotoAndMovieOpenTheirUnlockPanels() {
        ActivityController<TalkActivity> controller = talk(context, "pk1003");
        TalkActivity talk = controller.get();
        ListView rows = talk.findViewById(R.id.list_view);
        // The first row of the pk1003 talk carries a locked photo; tapping its file area opens the
        // photo unlock panel.
        rows.getChildAt(0).findViewById(R.id.layout_file).performClick();
        assertEquals(View.VISIBLE, talk.findViewById(R.id.layout_root_include_unlock_photo).getVisibility());
        AppRunner.click(talk, R.id.button_unlock_photo_exec);
        assertEquals(View.GONE, talk.findViewById(R.id.layout_root_include_unlock_photo).getVisibility());
        // Executing the unlock hides the panel and starts PhotoPointActivity for a result with
        // request code 3, passing the api key and check type asserted below.
        ShadowActivity.IntentForResult started = shadowOf(talk).getNextStartedActivityForResult();
        assertEquals(PhotoPointActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("gppk1003_0", started.intent.getStringExtra("api_key"));
        assertEquals("1", started.intent.getStringExtra("check_type"));
        assertEquals(3, started.requestCode);
        // A screen started for a result is also queued as a plain started activity, so it is taken
        // off here; the later check then sees only what the talk starts after the result.
        shadowOf(talk).getNextStartedActivity();
        // Running the started PhotoPointActivity performs the unlock on the server.
        AppRunner.open(started.intent);
        assertEquals("gppk1003_0", BackendStub.accounts().get(0).get("unlocked"));
        // Even a canceled result finishes the talk and starts a screen for the same partner key.
        back(controller, started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(talk.isFinishing());
        assertEquals("pk1003", shadowOf(talk).getNextStartedActivity().getStringExtra("api_key"));

        TalkActivity movieTalk = talk(context, "pk1005").get();
        ((ListView) movieTalk.findViewById(R.id.list_view)).getChildAt(0).findViewById(R.id.layout_file).performClick();
        assertEquals(View.VISIBLE, movieTalk.findViewById(R.id.layout_root_include_unlock_movie).getVisibility());
        AppRunner.click(movieTalk, R.id.button_unlock_movie_exec);
        Intent movie = shadowOf(movieTalk).getNextStartedActivity();
        assertEquals(MoviePointActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("gmpk1005_0", movie.getStringExtra("api_key"));
        assertEquals("11", movie.getStringExtra("check_type"));
    }

    @Test
    public void infoTimelineIsReadOnlyWithContactLink() {
        // The notice timeline shows two rows, and its layout has no send view at all. The contact
        // button opens ContactActivity.
        Activity info = AppRunner.open(new Intent(context, TalkInfoActivity.class).putExtra("api_key", "info0001"));
        ListView rows = info.findViewById(R.id.list_view);
        assertEquals(2, rows.getCount());
        assertEquals("毎日ログインするとボーナスポイントがもらえます。",
                ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.label_body)).getText().toString());
        assertNull(info.findViewById(R.id.send));
        AppRunner.click(info, R.id.button_contact);
        assertTrue(AppRunner.next(info) instanceof ContactActivity);
    }
}
