/*
 * Checks TalkListActivity, the list of the signed-in user's talks and notices, and
 * FavoriteListActivity, which is reached from its header. Server state is prepared with post(),
 * which sends requests through the app's own ApiRequestTask with the user's request parameters; a
 * settle then lets them finish before the list opens. Rows are found by api key rather than by
 * position. The tests cover the rows' icons, the all and notice filter, the menu mode, and loading
 * further windows while scrolling.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.FavoriteList.FavoriteInfo;
import com.cytevik.app.FavoriteList.FavoriteListActivity;
import com.cytevik.app.Talk.TalkActivity;
import com.cytevik.app.Talk.TalkInfoActivity;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.app.TalkList.TalkMessage;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.AppPrefs;
import com.cytevik.app.data.Callback;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/** Talk list and favorites. */
@RunWith(RobolectricTestRunner.class)
public class TalkListActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
    }

    /** Sends one request to the stand-in through the app's own task, as another screen would. */
    private void post(String api, String apiKey, String name, String value) {
        // getRequestParams supplies the signed-in user's base parameters; the target key and one
        // named value are added, and the path becomes "/app/" plus the API name plus ".php".
        Map<String, String> params = new AppPrefs(context).getRequestParams();
        params.put("api_key", apiKey);
        params.put(name, value);
        ApiRequestTask task = new ApiRequestTask(context);
        task.setMethod("POST");
        task.setParams(params);
        task.setApiPath("/app/" + api + ".php");
        task.setListener(new Callback() {
            public void onLoadStart() {}
            public void onLoadEnd() {}
            public void onResponse(String response) {}
            public void onProgress(Integer... values) {}
        });
        // The listener ignores every callback and startRequest returns before the reply arrives,
        // so callers settle before opening a screen that reads the result.
        task.startRequest();
    }

    /**
     * Talk-list rows are TalkMessage items and favorite-list rows are FavoriteInfo items, so any
     * other item type fails the cast. A missing key throws an AssertionError that names it.
     */
    private static int position(ListView list, String apiKey) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            String key = item instanceof TalkMessage ? ((TalkMessage) item).apiKey
                    : ((FavoriteInfo) item).api_key;
            if (key.equals(apiKey)) return i;
        }
        throw new AssertionError("no row " + apiKey);
    }

    private static View row(ListView list, String apiKey) {
        // Builds a fresh row view from the adapter instead of taking a laid-out child, so rows
        // outside the visible area can be checked too.
        return list.getAdapter().getView(position(list, apiKey), null, list);
    }

    @Test
    public void talkListOpensTalksNoticesAndFavorites() {
        // Stores an unread marker for pk1007; the assertions after opening show the list clears
        // the flag to "0" and the key to an empty string.
        LoginActivityTest.prefs(context).edit().putString("perf_talk_new_uncheck", "1")
                .putString("perf_talk_new__api_key", "pk1007").commit();
        post("api_action", "pk1001", "action", "favorite");
        AppRunner.settle();

        Activity list = AppRunner.open(new Intent(context, TalkListActivity.class));
        ListView rows = list.findViewById(R.id.list_view);
        // Five rows: the talks and the one notice.
        assertEquals(5, rows.getCount());
        assertEquals("ひな", ((TextView) row(rows, "pk1007").findViewById(R.id.text_view_name)).getText().toString());
        assertEquals("0", LoginActivityTest.prefs(context).getString("perf_talk_new_uncheck", ""));
        assertEquals("", LoginActivityTest.prefs(context).getString("perf_talk_new__api_key", null));

        // A talk row starts TalkActivity for a result with request code 6. The same intent also
        // appears as a plain start, and reading it here removes it from that queue.
        rows.performItemClick(null, position(rows, "pk1007"), 0);
        ShadowActivity.IntentForResult talk = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(TalkActivity.class.getName(), talk.intent.getComponent().getClassName());
        assertEquals("pk1007", talk.intent.getStringExtra("api_key"));
        assertEquals(6, talk.requestCode);
        assertEquals(talk.intent, shadowOf(list).getNextStartedActivity());

        // The notice row opens TalkInfoActivity instead, which shows its two messages.
        rows.performItemClick(null, position(rows, "info0001"), 0);
        Activity info = AppRunner.next(list);
        assertTrue(info instanceof TalkInfoActivity);
        assertEquals(2, ((ListView) info.findViewById(R.id.list_view)).getCount());

        // Only pk1001 was favorited, so the favorite list has one row, and tapping it opens that
        // talk.
        AppRunner.click(list, R.id.image_view_head_menu_favorite);
        Activity favorites = AppRunner.next(list);
        assertTrue(favorites instanceof FavoriteListActivity);
        ListView favoriteRows = favorites.findViewById(R.id.list_view);
        assertEquals(1, favoriteRows.getCount());
        assertEquals(View.VISIBLE, row(favoriteRows, "pk1001").findViewById(R.id.layout_favorite).getVisibility());
        favoriteRows.performItemClick(null, 0, 0);
        Activity favoriteTalk = AppRunner.next(favorites);
        assertTrue(favoriteTalk instanceof TalkActivity);
        assertEquals("さくら", ((TextView) favoriteTalk.findViewById(R.id.text_view_title)).getText().toString());
    }

    @Test
    public void rowsShowNewFreeAttachmentAndFavoriteStates() {
        // Favoriting pk1005 and replying in the pk1001 talk give rows in different states: pk1007
        // keeps its new mark, pk1001 loses it and shows the reply, and the photo and movie talks
        // show the attachment icon. Only the favorited talk shows its favorite area, and only the
        // notice shows the free icon.
        post("api_action", "pk1005", "action", "favorite");
        post("api_message_post", "pk1001", "message", "よろしくね");
        AppRunner.settle();
        ListView rows = AppRunner.open(new Intent(context, TalkListActivity.class)).findViewById(R.id.list_view);

        View unread = row(rows, "pk1007"), replied = row(rows, "pk1001"), photo = row(rows, "pk1003"),
                movie = row(rows, "pk1005"), notice = row(rows, "info0001");
        assertEquals(View.VISIBLE, unread.findViewById(R.id.image_view_new).getVisibility());
        assertEquals(View.INVISIBLE, replied.findViewById(R.id.image_view_new).getVisibility());
        assertEquals("よろしくね", ((TextView) replied.findViewById(R.id.text_view_message)).getText().toString());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.image_view_attachment).getVisibility());
        assertEquals(View.VISIBLE, movie.findViewById(R.id.image_view_attachment).getVisibility());
        assertEquals(View.INVISIBLE, unread.findViewById(R.id.image_view_attachment).getVisibility());
        assertEquals(View.VISIBLE, movie.findViewById(R.id.layout_favorite).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.layout_favorite).getVisibility());
        assertEquals(View.VISIBLE, notice.findViewById(R.id.image_view_free).getVisibility());
        assertEquals(View.INVISIBLE, unread.findViewById(R.id.image_view_free).getVisibility());
    }

    @Test
    public void noticesFilterAndMenuModeFollowTheHeader() {
        Activity list = AppRunner.open(new Intent(context, TalkListActivity.class));
        ListView rows = list.findViewById(R.id.list_view);
        ImageView all = list.findViewById(R.id.image_view_head_menu_all), info = list.findViewById(R.id.image_view_head_menu_info);

        // The notice filter leaves only info0001 and turns the notice icon on and the all icon
        // off; its row still opens TalkInfoActivity.
        AppRunner.click(list, R.id.image_view_head_menu_info);
        assertEquals(1, rows.getCount());
        assertEquals("info0001", ((TalkMessage) rows.getItemAtPosition(0)).apiKey);
        assertEquals(R.drawable.headmenu_oshirase_on, shadowOf(info.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.headmenu_subete, shadowOf(all.getDrawable()).getCreatedFromResId());
        rows.performItemClick(null, 0, 0);
        assertEquals(TalkInfoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The all filter brings back the five rows.
        AppRunner.click(list, R.id.image_view_head_menu_all);
        assertEquals(5, rows.getCount());
        assertEquals(R.drawable.headmenu_subete_on, shadowOf(all.getDrawable()).getCreatedFromResId());

        // The filter survives a reopening of the list through the "selected" extra.
        Activity reopened = AppRunner.open(new Intent(context, TalkListActivity.class).putExtra("selected", 2));
        // A "selected" value of 2 opens the list already filtered to the single notice.
        assertEquals(1, ((ListView) reopened.findViewById(R.id.list_view)).getCount());

        // The settings button puts every row into menu mode, with the menu shown and the message
        // hidden. A freshly built row at position 4, the last of five, is checked as well, so the
        // mode applies to new views too. A second click switches it back.
        AppRunner.click(list, R.id.button_head_setting);
        View first = rows.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_talk_menu).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.layout_talk_message).getVisibility());
        assertEquals(View.VISIBLE, rows.getAdapter().getView(4, null, rows).findViewById(R.id.layout_talk_menu).getVisibility());
        AppRunner.click(list, R.id.button_head_setting);
        assertEquals(View.GONE, first.findViewById(R.id.layout_talk_menu).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_talk_message).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextWindowOnce() {
        // With 1000 points, all 35 posts from pk1010 to pk1044 go through, giving 40 talks
        // together with the five already present. The first window shows 32 rows, requested from
        // search_start 0.
        BackendStub.setPoints("100001", 1000);
        for (int i = 1010; i < 1045; i++) post("api_message_post", "pk" + i, "message", "はじめまして");
        AppRunner.settle();
        ListView rows = AppRunner.open(new Intent(context, TalkListActivity.class)).findViewById(R.id.list_view);
        assertEquals(32, rows.getCount());
        assertEquals("0", BackendStub.lastParams("api_top").get("search_start"));

        // Selecting the last loaded row, 31, requests the next window from 33 to 64. That window
        // brings the list to 40 rows whose keys are all different, so no talk is listed twice.
        rows.setSelection(31);
        AppRunner.settle();
        assertEquals(40, rows.getCount());
        assertEquals("33", BackendStub.lastParams("api_top").get("search_start"));
        assertEquals("64", BackendStub.lastParams("api_top").get("search_end"));
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (int i = 0; i < rows.getCount(); i++) keys.add(((TalkMessage) rows.getItemAtPosition(i)).apiKey);
        assertEquals(40, keys.size());

        // Reaching row 39 asks once more from 65 and adds nothing. Scrolling away and back to 39
        // sends no further request: the last start stays 65 and the count stays 40.
        rows.setSelection(39);
        AppRunner.settle();
        assertEquals("65", BackendStub.lastParams("api_top").get("search_start"));
        rows.setSelection(0);
        rows.setSelection(39);
        AppRunner.settle();
        assertEquals(40, rows.getCount());
        assertEquals("65", BackendStub.lastParams("api_top").get("search_start"));
    }
}
