/*
 * Robolectric tests of the profile editor against the stub account. They cover loading the
 * profile, editing through inline panels and list dialogs, saving to the stub and to preferences,
 * reopening, the validation refusals, and picking, uploading and deleting a photo. setUp resets
 * the stub, signs in and opens LoginActivity so the account's values are stored before the editor
 * opens. The helpers choose list items, read and close alerts, read stored preferences and return
 * the stub's first account.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

/** Edit profile. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The same preferences store that LoginActivityTest reads and writes.
     */
    private final SharedPreferences prefs = LoginActivityTest.prefs(context);

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
        // The launch stores the account's values, as every session starts; Home is not needed here.
        Activity login = AppRunner.open(new Intent(context, LoginActivity.class));
        while (shadowOf(login).getNextStartedActivity() != null) continue;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks a view that opens a list dialog and chooses an item of it. */
    private static void choose(Activity activity, int id, int item) {
        AppRunner.click(activity, id);
        // Chooses by zero-based position in the dialog's list; AppRunner.settle follows before the
        // caller reads the screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppRunner.settle();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the latest alert's message only while it shows, else null, and closes the alert
        // either way.
        String message = dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
        if (dialog != null) dialog.dismiss();
        return message;
    }

    private String[] stored(String... names) {
        String[] values = new String[names.length];
        // Keys that are absent read as "".
        for (int i = 0; i < names.length; i++) values[i] = prefs.getString(names[i], "");
        return values;
    }

    private Map<String, String> account() {
        // The stub's first account, the one signed in by setUp.
        return BackendStub.accounts().get(0);
    }

    @Test
    public void editedProfileIsSavedStoredAndReloaded() {
        Activity edit = AppRunner.open(new Intent(context, EditProfileActivity.class));
        // The editor opens with the stub account's name, PR, birthday, prefecture and city.
        assertEquals("たろう よろしくお願いします 1990-04-15 東京都 新宿区", text(edit, R.id.text_view_name) + " "
                + text(edit, R.id.text_view_pr) + " " + text(edit, R.id.text_view_birthday) + " "
                + text(edit, R.id.text_view_ken) + " " + text(edit, R.id.text_view_city));

        AppRunner.click(edit, R.id.text_view_name);
        // Tapping a value opens its inline edit panel.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_root_include_edit_text_name).getVisibility());
        type(edit, R.id.edit_text_name, "じろう");
        AppRunner.click(edit, R.id.button_edit_text_name_ok);
        assertEquals("じろう", text(edit, R.id.text_view_name));
        AppRunner.click(edit, R.id.text_view_pr);
        type(edit, R.id.edit_text_pr, "映画が好きです");
        AppRunner.click(edit, R.id.button_edit_text_pr_ok);
        assertEquals("映画が好きです", text(edit, R.id.text_view_pr));

        AppRunner.click(edit, R.id.text_view_birthday);
        // The year item is 1995 − (current year − 90), which takes the list to start 90 years
        // back, so the position lands on 1995.
        choose(edit, R.id.text_view_birthday_year, 1995 - (Calendar.getInstance().get(Calendar.YEAR) - 90));
        // Months and days are zero-based, so items 5 and 19 give June 20th, shown as 1995-06-20.
        choose(edit, R.id.text_view_birthday_month, 5);
        choose(edit, R.id.text_view_birthday_day, 19);
        AppRunner.click(edit, R.id.button_date_picker_ok);
        assertEquals("1995-06-20", text(edit, R.id.text_view_birthday));

        choose(edit, R.id.text_view_job, 2);
        choose(edit, R.id.text_view_height, 7);
        choose(edit, R.id.text_view_body_type, 2);
        choose(edit, R.id.text_view_salary, 4);
        choose(edit, R.id.text_view_city, 3);
        // City item 3 shows 渋谷区, which the save sends as code 13113.
        assertEquals("渋谷区", text(edit, R.id.text_view_city));

        AppRunner.click(edit, R.id.button_save);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_root_include_setting_comp).getVisibility());
        Map<String, String> a = account();
        // The stub's account now holds the new values; job, height, type and salary equal the
        // positions chosen.
        assertEquals("じろう 映画が好きです 1995-06-20 13113 2 7 2 4", String.join(" ", a.get("name"), a.get("board"),
                a.get("birthday"), a.get("city"), a.get("job"), a.get("height"), a.get("type"), a.get("salary")));
        // The save also stores the new values in preferences, with the key stored beside them.
        assertEquals("映画が好きです 1995-06-20 13113 2 7 2 4 k3yA1b2C", String.join(" ", stored("profile_board",
                "profile_birthday", "profile_city", "profile_job", "profile_height", "profile_type", "profile_salary", "key")));

        AppRunner.click(edit, R.id.button_setting_close);
        // Closing the panel starts a fresh editor, which shows the saved values.
        Activity reloaded = AppRunner.next(edit);
        assertTrue(reloaded instanceof EditProfileActivity);
        assertEquals("じろう", text(reloaded, R.id.text_view_name));
        assertEquals("渋谷区", text(reloaded, R.id.text_view_city));
    }

    @Test
    public void unchangedFieldsAreSentAsTheyWere() {
        Activity edit = AppRunner.open(new Intent(context, EditProfileActivity.class));
        AppRunner.click(edit, R.id.button_save);
        Map<String, String> sent = BackendStub.lastParams("api_profile_update");
        // With no edits, the loaded values are sent back unchanged, the city as its code 13104.
        assertEquals("13 13104 1990-04-15 1 6 3 3", String.join(" ", sent.get("profile_ken"), sent.get("profile_city"),
                sent.get("profile_birthday"), sent.get("profile_job"), sent.get("profile_height"),
                sent.get("profile_type"), sent.get("profile_salary")));
        assertEquals("13104 1990-04-15", String.join(" ", stored("profile_city", "profile_birthday")));
        assertEquals("13104", account().get("city"));
    }

    @Test
    public void saveIsRefusedUntilEveryFieldIsValid() {
        Activity edit = AppRunner.open(new Intent(context, EditProfileActivity.class));
        String empty = context.getString(R.string.error_str_empty), tooLong = context.getString(R.string.error_str_length);
        type(edit, R.id.edit_text_name, "");
        AppRunner.click(edit, R.id.button_save);
        assertEquals(String.format(empty, context.getString(R.string.nick_name)), alert());
        type(edit, R.id.edit_text_name, "あいうえおかきくけこさしす");
        AppRunner.click(edit, R.id.button_save);
        // Thirteen characters exceed the 12-character limit that the message names.
        assertEquals(String.format(tooLong, context.getString(R.string.nick_name), 12), alert());
        type(edit, R.id.edit_text_name, "あいうえおかきくけこさし");

        // February 30th is no real date.
        AppRunner.click(edit, R.id.text_view_birthday);
        // Month item 1 is February and day item 29 is the 30th, which fails the real-date check.
        choose(edit, R.id.text_view_birthday_month, 1);
        choose(edit, R.id.text_view_birthday_day, 29);
        AppRunner.click(edit, R.id.button_save);
        assertEquals(context.getString(R.string.profile_check_birthday), alert());
        // Item 27, the 28th, makes the date valid again.
        choose(edit, R.id.text_view_birthday_day, 27);

        type(edit, R.id.edit_text_pr, "");
        AppRunner.click(edit, R.id.button_save);
        assertEquals(String.format(empty, context.getString(R.string.pr)), alert());
        type(edit, R.id.edit_text_pr, new String(new char[151]).replace('\0', 'あ'));
        AppRunner.click(edit, R.id.button_save);
        // The PR limit is 150; 151 characters trigger the length message.
        assertEquals(String.format(tooLong, context.getString(R.string.pr), 150), alert());

        type(edit, R.id.edit_text_pr, new String(new char[150]).replace('\0', 'あ'));
        ((EditProfileActivity) edit).birthYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 17);
        AppRunner.click(edit, R.id.button_save);
        assertEquals(context.getString(R.string.profile_18_years_old), alert());
        // No refused save reached the stub at any point in this test.
        assertTrue(BackendStub.lastParams("api_profile_update").isEmpty());
    }

    @Test
    public void pickedPhotoIsUploadedAndCanBeDeleted() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 64x48 PNG stands as the picked picture.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery app answers with a content Uri of its own, whose "_data" column names the file.
        Uri uri = Uri.parse("content://gallery.example/images/7");
        // The fake cursor answers every query on this Uri with the PNG's path in the DATA column.
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return picked.getPath(); }
            @Override public void close() { }
        });

        // The controller is kept so the test can pause and resume the activity around the result.
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class).setup();
        EditProfileActivity edit = controller.get();
        AppRunner.settle();
        // With no photo stored, the delete icon is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.image_view_photo_delete).getVisibility());
        AppRunner.click(edit, R.id.image_view_photo);
        AppRunner.click(edit, R.id.button_album_exe);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Pausing, delivering the result and resuming follows the order of a real return from the
        // gallery.
        controller.pause();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        // A PNG was picked, yet the held file is a .jpg.
        assertTrue(edit.getFilePath().endsWith(".jpg"));
        // The picked picture is shown as the preview bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) edit.findViewById(R.id.image_view_photo)).getDrawable()).getBitmap());

        AppRunner.click(edit, R.id.button_save);
        // Saving uploaded the photo, so the stub's account has a non-empty photo value.
        assertNotEquals("", account().get("photo"));
        AppRunner.click(edit, R.id.button_setting_close);
        Activity reloaded = AppRunner.next(edit);
        // After reopening, the stored photo makes the delete icon visible.
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.image_view_photo_delete).getVisibility());
        AppRunner.click(reloaded, R.id.image_view_photo_delete);
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.layout_root_include_setting_comp).getVisibility());
        // Deleting shows the completion panel and clears the photo on the stub's account.
        assertEquals("", account().get("photo"));
    }
}
