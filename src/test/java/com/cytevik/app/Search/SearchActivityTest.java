/*
 * Checks the search form and the result grid against the backend stub, which receives each search
 * as api_access_user parameters and answers with profiles carrying api keys, ages and sex labels.
 * setUp writes the seeded account's credentials and profile straight into the app preferences
 * instead of signing in, making the searcher sex 1 in prefecture 13. Each test compares the
 * parameters the activity sent, read with lastParams, against the items held by the grid's
 * adapter. Sex 2 profiles show as female and sex 1 as male in the results.
 */
package com.cytevik.app.Search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.ProfileActivity;
import com.cytevik.app.R;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Search. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        // The seeded account as api_login stores it.
        context.getSharedPreferences("com.cytevik.app", Context.MODE_PRIVATE).edit()
                .putString("user_id", "100001").putString("password", "pw100001").putString("key", "k3yA1b2C")
                .putString("profile_sex", "1").putString("profile_ken", "13").putString("profile_birthday", "1990-04-15")
                .commit();
    }

    /**
     * The position picked is sent to the server as it stands, as the parameter assertions below
     * show.
     */
    private static void pick(Activity form, int id, int item) {
        AppRunner.click(form, id);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static List<SearchResultItem> results(Activity search) {
        GridView grid = search.findViewById(R.id.grid_view);
        List<SearchResultItem> items = new ArrayList<>();
        // Walks the adapter rather than the grid's child views, so items that are not laid out
        // still count.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) items.add((SearchResultItem) grid.getItemAtPosition(i));
        return items;
    }

    private static int age(SearchResultItem item) {
        // Ages arrive as text with a 歳 suffix, and stripping it leaves the number.
        return Integer.parseInt(item.age.replace("歳", ""));
    }

    @Test
    public void formConditionsFilterTheResultsAndATapOpensTheProfile() {
        Activity form = AppRunner.open(new Intent(context, SearchFormActivity.class));
        AppRunner.click(form, R.id.checkbox_female);
        // The sent values equal the picked positions: 13 for the prefecture and 6 for the job.
        pick(form, R.id.text_view_ken, 13);
        pick(form, R.id.text_view_job, 6);
        assertEquals("東京都/医療関係", ((TextView) form.findViewById(R.id.text_view_ken)).getText() + "/"
                + ((TextView) form.findViewById(R.id.text_view_job)).getText());
        AppRunner.click(form, R.id.button_search);
        Activity search = AppRunner.next(form);
        assertTrue(search instanceof SearchActivity);

        Map<String, String> sent = BackendStub.lastParams("api_access_user");
        // Ticking the female box sends search_sex 2.
        assertEquals("2/13/6", sent.get("search_sex") + "/" + sent.get("search_ken") + "/" + sent.get("search_job"));
        List<String> keys = new ArrayList<>();
        for (SearchResultItem item : results(search)) keys.add(item.apiKey);
        // Exactly these four profiles match, in the order the stub returns them.
        assertEquals(Arrays.asList("pk1003", "pk1013", "pk1043", "pk1073"), keys);

        // Position 1 is pk1013, and its key must reach the profile screen as the api_key extra.
        shadowOf((GridView) search.findViewById(R.id.grid_view)).performItemClick(1);
        Activity profile = AppRunner.next(search);
        assertTrue(profile instanceof ProfileActivity);
        assertEquals("pk1013", profile.getIntent().getStringExtra("api_key"));
        assertTrue(((TextView) profile.findViewById(R.id.text_view_area)).getText().toString().startsWith("東京都"));
        assertEquals("医療関係", ((TextView) profile.findViewById(R.id.text_view_job)).getText().toString());
    }

    @Test
    public void agePickersAndTheOtherPickersSendTheirPositions() {
        Activity form = AppRunner.open(new Intent(context, SearchFormActivity.class));
        // Positions 3 and 22 read as ages 20 and 39, so on both pickers position p is age p + 17.
        pick(form, R.id.text_view_age1, 3);
        pick(form, R.id.text_view_age2, 22);
        assertEquals("20歳〜39歳", ((TextView) form.findViewById(R.id.text_view_age1)).getText() + "〜"
                + ((TextView) form.findViewById(R.id.text_view_age2)).getText());
        AppRunner.click(form, R.id.button_search);
        Activity search = AppRunner.next(form);
        Map<String, String> sent = BackendStub.lastParams("api_access_user");
        // With no box ticked, search_sex is 0, yet the loop below expects only female profiles.
        assertEquals("0/3/22", sent.get("search_sex") + "/" + sent.get("search_age_range_1") + "/" + sent.get("search_age_range_2"));
        List<SearchResultItem> items = results(search);
        assertFalse(items.isEmpty());
        for (SearchResultItem item : items) {
            // The age text is the failure message, so a mismatch names the offending age.
            assertTrue(item.age, age(item) >= 20 && age(item) <= 39);
            assertEquals("女性", item.senderSexText);
        }

        form = AppRunner.open(new Intent(context, SearchFormActivity.class));
        // Ticking male and then female sends 2, so the later tick is the one that counts.
        AppRunner.click(form, R.id.checkbox_male);
        AppRunner.click(form, R.id.checkbox_female);
        pick(form, R.id.text_view_height, 6);
        pick(form, R.id.text_view_body_type, 2);
        pick(form, R.id.text_view_salary, 4);
        AppRunner.click(form, R.id.button_search);
        search = AppRunner.next(form);
        sent = BackendStub.lastParams("api_access_user");
        assertEquals("2/6/2/4", sent.get("search_sex") + "/" + sent.get("search_height") + "/"
                + sent.get("search_type") + "/" + sent.get("search_salary"));
        // An untouched age picker sends no age range key at all.
        assertFalse(sent.containsKey("search_age_range_1"));
        assertEquals("pk1003", results(search).get(0).apiKey);
        assertEquals(1, results(search).size());
    }

    @Test
    public void nearAndSameAgeTabsSearchTheOppositeSex() {
        Activity form = AppRunner.open(new Intent(context, SearchFormActivity.class));
        AppRunner.click(form, R.id.checkbox_male);
        // The near tab sends women in prefecture 13 from the preferences, even though the male box
        // is ticked on the form.
        AppRunner.click(form, R.id.image_view_head_menu_near);
        Activity near = AppRunner.next(form);
        Map<String, String> sent = BackendStub.lastParams("api_access_user");
        assertEquals("2/13", sent.get("search_sex") + "/" + sent.get("search_ken"));
        assertFalse(results(near).isEmpty());
        for (SearchResultItem item : results(near)) assertEquals("女性", item.senderSexText);

        AppRunner.click(near, R.id.image_view_head_menu_same);
        Activity same = AppRunner.next(near);
        sent = BackendStub.lastParams("api_access_user");
        // The same-age tab sends the user's stored birthday instead of an age range.
        assertEquals("2/1990-04-15", sent.get("search_sex") + "/" + sent.get("search_age_same"));
        // Takes the decade of the first result and requires every result to share it; for example,
        // ages 30 and 38 both give 3.
        int decade = age(results(same).get(0)) / 10;
        for (SearchResultItem item : results(same)) {
            assertEquals("女性", item.senderSexText);
            assertEquals(decade, age(item) / 10);
        }

        // A woman's near search looks for men.
        context.getSharedPreferences("com.cytevik.app", Context.MODE_PRIVATE).edit().putString("profile_sex", "2").commit();
        Intent intent = new Intent(context, SearchActivity.class).putExtra("search_near", 1).putExtra("search_sex", 2);
        near = AppRunner.open(intent);
        assertEquals("1", BackendStub.lastParams("api_access_user").get("search_sex"));
        for (SearchResultItem item : results(near)) assertEquals("男性", item.senderSexText);
    }

    @Test
    public void scrollingPagesTheResultsAndRefreshStartsOver() {
        Activity search = AppRunner.open(new Intent(context, SearchActivity.class));
        GridView grid = search.findViewById(R.id.grid_view);
        assertEquals(32, results(search).size());
        // First visible 20 plus 12 visible reaches the total of 32, the end of the list, and that
        // requests the next page.
        shadowOf(grid).getOnScrollListener().onScroll(grid, 20, 12, 32);
        AppRunner.settle();
        Map<String, String> sent = BackendStub.lastParams("api_access_user");
        // After the first page of 32, the next request asks for 33 to 64 with a limit of 32; the
        // stub answers with 8 more items, making 40.
        assertEquals("33/64/32", sent.get("search_start") + "/" + sent.get("search_end") + "/" + sent.get("search_limit"));
        assertEquals(40, results(search).size());
        // The request starts at 65 although only 8 items arrived, so the offset advances by the
        // limit, not by the count returned.
        shadowOf(grid).getOnScrollListener().onScroll(grid, 28, 12, 40);
        AppRunner.settle();
        assertEquals("65", BackendStub.lastParams("api_access_user").get("search_start"));
        // Keeping this map lets the identity check below prove that no new request was recorded.
        sent = BackendStub.lastParams("api_access_user");
        // A third scroll to the same end leaves the same parameter map as the last one recorded.
        shadowOf(grid).getOnScrollListener().onScroll(grid, 28, 12, 40);
        AppRunner.settle();
        assertTrue(sent == BackendStub.lastParams("api_access_user"));

        SwipeRefreshLayout refresh = search.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        AppRunner.settle();
        // Refresh resets paging to start 0 and end 32 and replaces the list with a single page of
        // 32.
        assertEquals("0/32", BackendStub.lastParams("api_access_user").get("search_start") + "/"
                + BackendStub.lastParams("api_access_user").get("search_end"));
        assertEquals(32, results(search).size());
    }
}
