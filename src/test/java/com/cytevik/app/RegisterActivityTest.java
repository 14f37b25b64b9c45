/*
 * Exercises the registration form against the backend stub. Each test starts from a reset stub and
 * a set-up RegisterActivity, then fills fields through the same list dialogs a user taps. It reads
 * the results from ShadowAlertDialog, the stub's stored accounts and the shared preferences.
 * choose wraps a dialog pick and settles the looper afterwards. startAlert clears the dialog
 * shadow before pressing start, so a null result means that press raised no alert. The first test
 * feeds a real JPEG through the media store and the picker result and checks the stored account,
 * the second walks the validation alerts in order, and the third shows that a server refusal keeps
 * the user on the form.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/** Register. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private ActivityController<RegisterActivity> controller;
    private RegisterActivity register;

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        // setup() runs create, start and resume, so the views exist before any click; settle then
        // runs whatever the activity posted while starting.
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        register = controller.get();
        AppRunner.settle();
    }

    /** Taps a view that opens a list dialog and chooses item i. */
    private void choose(int viewId, int i) {
        AppRunner.click(register, viewId);
        // Clicks an item in whichever dialog was shown last, so the tap just made must have opened
        // a new one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        AppRunner.settle();
    }

    /** Fills the form: name, Tokyo/新宿区, birthday (year index in the list, month, day), sex when asked. */
    private void fill(String name, int yearIndex, int month, int day, boolean sex) {
        ((EditText) register.findViewById(R.id.edit_text_name)).setText(name);
        // Prefecture index 12 and area index 1 give the pair the first test reads back, and the
        // stub stores them as city 13104.
        choose(R.id.text_view_ken, 12);
        choose(R.id.text_view_area, 1);
        choose(R.id.text_view_birthday_year, yearIndex);
        // The month and day lists start at 1, so calendar values are shifted to zero-based
        // positions: month 4 is item 3.
        choose(R.id.text_view_birthday_month, month - 1);
        choose(R.id.text_view_birthday_day, day - 1);
        if (sex) AppRunner.click(register, R.id.checkbox_female);
    }

    private String startAlert() {
        // Clearing first means that a null latest dialog afterwards proves this press opened none.
        ShadowAlertDialog.reset();
        AppRunner.click(register, R.id.button_start);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void registerWithPickedPhotoStoresTheAccountAndOpensHome() throws Exception {
        // Year index 12 must be 30 years back, as the birthday assertion below shows; true ticks
        // the female box, which is stored as sex 2.
        fill("はなこ", 12, 4, 15, true);
        assertEquals("東京都", ((TextView) register.findViewById(R.id.text_view_ken)).getText().toString());
        assertEquals("新宿区", ((TextView) register.findViewById(R.id.text_view_area)).getText().toString());

        // The user picks a small JPEG that is in the phone's media store.
        shadowOf(register.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        AppRunner.click(register, R.id.button_photo);
        AppRunner.click(register, R.id.button_album_exe);
        Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The insert yields both a content URI and a DATA path; writing a 40 by 30 JPEG at that
        // path gives the URI a real image behind it.
        Uri picked = register.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Cursor row = register.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File jpeg = new File(row.getString(0));
        row.close();
        // The directory named by the media store's path is created before the image is written
        // into it.
        jpeg.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The result is delivered while paused and followed by a resume, the lifecycle around a
        // real picker return.
        controller.pause();
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        controller.resume();
        // After the result, the activity's file path ends in tmp2.jpg rather than in the picked
        // file's own name.
        assertTrue(register.getFilePath().endsWith("tmp2.jpg"));

        // With every field valid, the start press raises no alert and shows the layer that holds
        // the register button.
        assertNull(startAlert());
        assertEquals(View.VISIBLE, register.findViewById(R.id.layout_root_include_regist_start).getVisibility());
        AppRunner.click(register, R.id.button_regist);

        assertEquals(HomeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
        // Index 1 because the reset stub already holds one account, as the last test's size check
        // shows; the new registration is the second.
        Map<String, String> account = BackendStub.accounts().get(1);
        assertEquals("はなこ", account.get("name"));
        assertEquals("2", account.get("sex"));
        assertEquals("13104", account.get("city"));
        // Year index 0 is 18 years back and each later index adds one year, so index 12 gives 18 +
        // 12 = 30 years before the current year.
        assertEquals(String.format("%d-04-15", LocalDate.now().getYear() - 30), account.get("birthday"));
        assertFalse(account.get("photo").isEmpty());
        SharedPreferences prefs = LoginActivityTest.prefs(context);
        // The id, password and key that the stub issued must match what was saved locally.
        assertEquals(account.get("id"), prefs.getString("user_id", ""));
        assertEquals(account.get("password"), prefs.getString("password", ""));
        assertEquals(account.get("key"), prefs.getString("key", ""));
        assertEquals("はなこ", prefs.getString("profile_name", ""));
        assertEquals("2", prefs.getString("profile_sex", ""));
    }

    @Test
    public void eachMissingOrInvalidFieldShowsItsOwnAlert() {
        // The alerts come in form order: name, name length, prefecture, city, birthday, age, date
        // validity, sex; each fix uncovers the next.
        assertEquals(context.getString(R.string.profile_choose_name), startAlert());
        ((EditText) register.findViewById(R.id.edit_text_name)).setText("とても長いニックネームです!");
        // This name has 14 characters, over the 12-character limit stated in the alert.
        assertEquals("ニックネームは12文字以内で入力してください。", startAlert());
        ((EditText) register.findViewById(R.id.edit_text_name)).setText("はなこ");
        assertEquals(context.getString(R.string.profile_choose_ken), startAlert());
        // Tapping the area before any prefecture is chosen shows the prefecture alert instead of
        // an area list.
        AppRunner.click(register, R.id.text_view_area);
        assertEquals(context.getString(R.string.profile_choose_ken),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        choose(R.id.text_view_ken, 12);
        assertEquals(context.getString(R.string.profile_choose_city), startAlert());
        // Any area clears the city alert, so item 0 is enough.
        choose(R.id.text_view_area, 0);
        assertEquals(context.getString(R.string.profile_choose_birthday), startAlert());

        // The youngest listed year with 31 December is under 18 on any day but 31 December; on that day
        // the phone's clock is read in a zone where it is not 31 December.
        TimeZone zone = TimeZone.getDefault();
        // A zone switches only while the current default still reads 31 December; GMT+12 is tried
        // first, then GMT-14, and the two are 26 hours apart, so at most one can be on 31 December
        // at any moment.
        for (String z : new String[] {"Etc/GMT+12", "Etc/GMT-14"}) {
            if (MonthDay.now(ZoneId.systemDefault()).equals(MonthDay.of(12, 31))) TimeZone.setDefault(TimeZone.getTimeZone(z));
        }
        try {
            // Year index 0 with 31 December leaves the user 17 on every other day, so the age
            // alert shows.
            choose(R.id.text_view_birthday_year, 0);
            choose(R.id.text_view_birthday_month, 11);
            choose(R.id.text_view_birthday_day, 30);
            assertEquals(context.getString(R.string.profile_18_years_old), startAlert());
        } finally {
            // Restores the zone even when the assertion fails, so later tests see the original
            // clock.
            TimeZone.setDefault(zone);
        }
        choose(R.id.text_view_birthday_year, 1);
        // Month index 1 is February, while day 31 is still selected from above, so the
        // date-validity alert fires.
        choose(R.id.text_view_birthday_month, 1);
        assertEquals(context.getString(R.string.profile_check_birthday), startAlert());
        // Day index 27 is the 28th, valid in February of any year.
        choose(R.id.text_view_birthday_day, 27);
        assertEquals(context.getString(R.string.profile_choose_sex), startAlert());
        // The confirmation layer stays hidden until a start press passes every check.
        assertEquals(View.GONE, register.findViewById(R.id.layout_root_include_regist_start).getVisibility());
        AppRunner.click(register, R.id.checkbox_male);
        assertNull(startAlert());
        assertEquals(View.VISIBLE, register.findViewById(R.id.layout_root_include_regist_start).getVisibility());
    }

    @Test
    public void registErrorShowsTheServersDialog() {
        // Year index 20 is an adult year and sex is ticked, so only the stub's check of this name
        // can refuse the registration.
        fill("LINEやってます", 20, 1, 1, true);
        assertNull(startAlert());
        AppRunner.click(register, R.id.button_regist);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登録できません", shadowOf(dialog).getTitle().toString());
        assertEquals("ニックネームに使用できない文字が含まれています。", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(register).getNextStartedActivity());
        // Only the pre-existing account remains and user_id still reads as its 0 default, so
        // nothing was stored on refusal.
        assertEquals(1, BackendStub.accounts().size());
        assertEquals("0", LoginActivityTest.prefs(context).getString("user_id", "0"));
    }
}
