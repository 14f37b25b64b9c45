/*
 * Checks the home screen under Robolectric against BackendStub. Each test restarts the stub from
 * its seeded data, stores a signed-in account and opens HomeActivity through AppRunner, then
 * inspects the user grid, login bonus panel, info popup, paging, refresh and navigation. Work that
 * finishes on other threads is awaited with eventually, which settles the app until a condition
 * holds or five seconds pass. Paging is driven by calling the grid's own scroll listener, and each
 * request's window is read back from the parameters the stub last recorded for api_access_user.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.Search.SearchActivity;
import com.cytevik.app.Search.SearchFormActivity;
import com.cytevik.app.Search.SearchResultItem;
import com.cytevik.app.TalkList.TalkListActivity;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The home grid. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // Reset follows start so that data changed by an earlier test is gone, and the stored
        // sign-in is written before any activity is opened in the test.
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
    }

    /** Settles until the condition holds (the popup and images arrive on threads of their own), or 5 s pass. */
    private static boolean eventually(BooleanSupplier condition) {
        // The condition is tested before each settle, so one that already holds costs no settling
        // at all.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            AppRunner.settle();
        }
        // One last check after the loop means a condition that turned true during the final settle
        // still counts as success.
        return condition.getAsBoolean();
    }

    private static boolean popupShown(Activity home) {
        // True once the info popup's root layout becomes visible within the wait, false if it
        // never does.
        return eventually(() -> home.findViewById(R.id.layout_root_include_info).getVisibility() == View.VISIBLE);
    }

    /** Scrolls the grid to its end, as the app's own scroll listener sees it. */
    private static void scrollToEnd(GridView grid) {
        // The listener gets first visible = total - 12 with 12 rows shown out of total, so the
        // last visible row is the last item; with 32 users that is rows 20 to 31.
        int total = grid.getAdapter().getCount();
        shadowOf(grid).getOnScrollListener().onScroll(grid, total - 12, 12, total);
        // Settling lets any page request the listener starts finish and reach the adapter before
        // the caller asserts.
        AppRunner.settle();
    }

    private static String window() {
        // Joins the window bounds as "start/end", for example "0/32" for the first page; a missing
        // parameter shows as "null".
        Map<String, String> sent = BackendStub.lastParams("api_access_user");
        return sent.get("search_start") + "/" + sent.get("search_end");
    }

    @Test
    public void homeShowsUsersBonusAndPopupAndOpensAProfile() {
        Activity home = AppRunner.open(new Intent(context, HomeActivity.class));
        GridView grid = home.findViewById(R.id.grid_view);
        // The first page fills the grid with 32 users, the same number as the search_limit sent.
        assertEquals(32, grid.getAdapter().getCount());
        assertEquals("女性", ((SearchResultItem) grid.getItemAtPosition(0)).senderSexText);
        ImageView thumb = grid.getChildAt(0).findViewById(R.id.label_thumb);
        // Thumbnails arrive asynchronously, so the first cell's image is awaited rather than
        // checked at once.
        assertTrue(eventually(() -> thumb.getDrawable() instanceof BitmapDrawable));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_root_include_login_bonus).getVisibility());
        // The bonus text is the granted amount followed by the point_get string.
        assertEquals("10" + context.getString(R.string.point_get),
                ((TextView) home.findViewById(R.id.text_view_login_bonus)).getText().toString());
        AppRunner.click(home, R.id.button_login_bonus_close);
        assertEquals(View.GONE, home.findViewById(R.id.layout_root_include_login_bonus).getVisibility());

        // The popup is checked only after the bonus panel has been closed.
        assertTrue(popupShown(home));
        assertEquals("新着のお知らせ", ((TextView) home.findViewById(R.id.text_view_info_title)).getText().toString());

        // The key is read before the click so the profile's api_key extra can be compared with the
        // tapped cell.
        String key = ((SearchResultItem) grid.getItemAtPosition(5)).apiKey;
        shadowOf(grid).performItemClick(5);
        Activity profile = AppRunner.next(home);
        assertTrue(profile instanceof ProfileActivity);
        assertEquals(key, profile.getIntent().getStringExtra("api_key"));
    }

    @Test
    public void scrollingLoadsTheNextWindowUntilAnEmptyPageAndRefreshStartsOver() {
        Activity home = AppRunner.open(new Intent(context, HomeActivity.class));
        GridView grid = home.findViewById(R.id.grid_view);
        // Windows run 0/32, then 33/64, then 65/96: each new start is one past the previous end,
        // and each end grows by 32.
        assertEquals("0/32", window());
        assertEquals("32", BackendStub.lastParams("api_access_user").get("search_limit"));
        AppRunner.click(home, R.id.button_login_bonus_close);

        // A grid that has not moved from the top does not load.
        Map<String, String> first = BackendStub.lastParams("api_access_user");
        // First visible 0 with all 32 rows shown means the grid is at the top; assertSame proves
        // no new request map was recorded.
        shadowOf(grid).getOnScrollListener().onScroll(grid, 0, 32, 32);
        AppRunner.settle();
        assertSame(first, BackendStub.lastParams("api_access_user"));

        scrollToEnd(grid);
        assertEquals("33/64", window());
        // The second page adds 8 users, so 32 + 8 = 40.
        assertEquals(40, grid.getAdapter().getCount());
        // The day's bonus came with the first page; a later "0" shows no panel.
        assertEquals(View.GONE, home.findViewById(R.id.layout_root_include_login_bonus).getVisibility());

        scrollToEnd(grid);
        assertEquals("65/96", window());
        // The third window returns nothing, so the count stays at 40 and paging stops.
        assertEquals(40, grid.getAdapter().getCount());
        // After the empty page nothing more is asked for.
        Map<String, String> last = BackendStub.lastParams("api_access_user");
        scrollToEnd(grid);
        assertSame(last, BackendStub.lastParams("api_access_user"));
        // A jump to the last user lays out rows that were never built before.
        grid.setSelection(39);
        // Idling the main looper for 100 ms runs the layout pass, so the last visible position can
        // be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(39, grid.getLastVisiblePosition());

        // The refresh listener sits in SwipeRefreshLayout's private mListener field and is read by
        // reflection, so the app's own handler runs the way a pull-to-refresh would call it.
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        AppRunner.settle();
        // Refresh sends the first window again, and the grid is back to 32 users.
        assertEquals("0/32", window());
        assertEquals(32, grid.getAdapter().getCount());
        scrollToEnd(grid);
        // Scrolling after the refresh loads up to 40 again, so the stop after the empty page does
        // not survive a refresh.
        assertEquals(40, grid.getAdapter().getCount());
    }

    @Test
    public void infoPopupShowsOncePerIdAndItsDetailOpensThePartner() {
        Activity home = AppRunner.open(new Intent(context, HomeActivity.class));
        assertTrue(popupShown(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_detail).getVisibility());
        // The shown popup's id, "2", is stored under perf_infomation_popup; the check below shows
        // this stored id keeps it from appearing on the next open.
        assertEquals("2", LoginActivityTest.prefs(context).getString("perf_infomation_popup", ""));
        AppRunner.click(home, R.id.button_info_detail);
        // The detail button closes the popup and then opens the named partner's profile.
        assertEquals(View.GONE, home.findViewById(R.id.layout_root_include_info).getVisibility());
        Activity profile = AppRunner.next(home);
        assertEquals("pk1001", profile.getIntent().getStringExtra("api_key"));

        // The same id is not shown again.
        assertFalse(popupShown(AppRunner.open(new Intent(context, HomeActivity.class))));

        // Without a partner to open (blocked), the popup only closes.
        AppRunner.click(profile, R.id.button_head_block);
        AppRunner.click(profile, R.id.button_block_confirm);
        AppRunner.click(profile, R.id.button_block_execute);
        // Storing "1" makes the id "2" popup count as unseen, so it shows again, this time for a
        // blocked partner.
        LoginActivityTest.prefs(context).edit().putString("perf_infomation_popup", "1").commit();
        home = AppRunner.open(new Intent(context, HomeActivity.class));
        assertTrue(popupShown(home));
        // With no partner to open, only the close layout shows and the detail layout is gone.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_close).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_detail).getVisibility());
        AppRunner.click(home, R.id.button_info_close);
        assertEquals(View.GONE, home.findViewById(R.id.layout_root_include_info).getVisibility());
        // Closing this popup starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A popup that names no partner at all (no api_key field) only closes as well.
        BackendStub.setPopup("3", "メンテナンスのお知らせ", "明日の朝に短いメンテナンスがあります。", null);
        home = AppRunner.open(new Intent(context, HomeActivity.class));
        assertTrue(popupShown(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_close).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_detail).getVisibility());
    }

    @Test
    public void headerAndFooterOpenTheirScreens() {
        // The stored profile_ken value 13 must come back as the near search's search_ken extra.
        LoginActivityTest.prefs(context).edit().putString("profile_ken", "13").commit();
        Activity home = AppRunner.open(new Intent(context, HomeActivity.class));
        // ids and screens are parallel arrays: a click on ids[i] must start screens[i]. Both head
        // search icons open SearchActivity and differ only in their extras.
        int[] ids = {R.id.image_view_head_menu_same, R.id.image_view_head_menu_near, R.id.image_view_head_menu_detail,
                R.id.button_head_menu, R.id.image_view_footer_search, R.id.image_view_footer_talk, R.id.image_view_footer_coin};
        Class<?>[] screens = {SearchActivity.class, SearchActivity.class, SearchFormActivity.class, SettingActivity.class,
                SearchFormActivity.class, TalkListActivity.class, PointActivity.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            // Robolectric's getNextStartedActivity removes the intent it returns, so each pass
            // sees only the activity its own click started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i == 0) assertEquals(1, started.getIntExtra("search_age_same", 0));
            if (i == 1) assertEquals(13, started.getIntExtra("search_ken", 0));
        }
        // The home footer icon, tapped on the home screen itself, starts nothing.
        home.findViewById(R.id.image_view_footer_home).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
