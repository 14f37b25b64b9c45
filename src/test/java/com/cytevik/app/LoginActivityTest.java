/*
 * Checks the launch path. The package's launcher intent opens LoginActivity, and its login call
 * decides whether registration, home, a notice or the error screen comes next; a device with su on
 * the path is refused with a dialog. The class also supplies prefs and signIn, which the other
 * test classes use to read app preferences and to store the seeded account before opening screens.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.data.BlowfishCipher;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Launch and log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
    }

    static SharedPreferences prefs(Context context) {
        // The app keeps its state in a private preferences file named after the package; tests
        // read and seed it here.
        return context.getSharedPreferences("com.cytevik.app", Context.MODE_PRIVATE);
    }

    /** Stores the stand-in's seeded account, as an earlier registration would have. */
    static void signIn(Context context) {
        // commit writes synchronously, so the values are stored before the test opens any
        // activity.
        prefs(context).edit().putString("user_id", "100001").putString("password", "pw100001")
                .putString("key", "k3yA1b2C").commit();
    }

    private Activity launch() {
        // Launching through the package manager's launcher intent tests the manifest's entry point
        // instead of naming LoginActivity directly.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.cytevik.app");
        return AppRunner.open(launcher);
    }

    @Test
    public void freshInstallGoesFromTheLauncherToRegister() throws InterruptedException {
        // A token stored before launch must survive both the login request and the failed token
        // refresh below.
        prefs(context).edit().putString("FCMToken", "stored-token").commit();
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        assertEquals(1, ((ViewGroup) login.findViewById(android.R.id.content)).getChildCount());

        Activity next = AppRunner.next(login);
        assertTrue(next instanceof RegisterActivity);
        // The default is also "0", so this holds whether user_id is absent or stored as "0".
        assertEquals("0", prefs(context).getString("user_id", "0"));
        assertEquals("stored-token", BlowfishCipher.decrypt("0000", BackendStub.lastParams("api_login").get("push")));
        // The token request fails without Play services and leaves the stored token as it is.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
            // Real sleeps give the background token request time to fail; idling the main looper
            // then runs whatever it posted back.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("stored-token", prefs(context).getString("FCMToken", null));
    }

    @Test
    public void knownAccountIsStoredAndOpensHome() {
        signIn(context);
        Activity next = AppRunner.next(launch());
        assertTrue(next instanceof HomeActivity);
        SharedPreferences prefs = prefs(context);
        assertEquals("100001", prefs.getString("user_id", ""));
        assertEquals("pw100001", prefs.getString("password", ""));
        // signIn did not seed profile_ken, so its value 13 comes from the login reply.
        assertEquals("13", prefs.getString("profile_ken", ""));
        assertTrue(prefs.getString("profile_name", "").length() > 0);
    }

    @Test
    public void forcedNoticeOpensNoticeWithItsText() {
        signIn(context);
        BackendStub.setNotice("2", "メンテナンスのお知らせです", 1);
        Activity notice = AppRunner.next(launch());
        assertTrue(notice instanceof NoticeActivity);
        assertEquals("メンテナンスのお知らせです",
                ((TextView) notice.findViewById(R.id.text_view_detail)).getText().toString());

        // Type "1" is an update notice: shown only when the server's version is newer.
        BackendStub.setNotice("1", "新しいバージョンがあります", 1);
        // With server version 1 home opens, and with 2 the notice opens, so 1 counts as not newer
        // than the installed app and 2 counts as newer.
        assertTrue(AppRunner.next(launch()) instanceof HomeActivity);
        BackendStub.setNotice("1", "新しいバージョンがあります", 2);
        assertTrue(AppRunner.next(launch()) instanceof NoticeActivity);
    }

    @Test
    public void failedReplyOpensTheErrorScreen() {
        // failNext makes the stub fail only the next api_login call.
        BackendStub.failNext("api_login");
        assertTrue(AppRunner.next(launch()) instanceof ErrorActivity);
    }

    @Test
    public void rootedDeviceIsRefused() throws Exception {
        // The test JVM's PATH (target/bin) has no su; putting one there makes the phone rooted.
        File su = new File(System.getenv("PATH").split(":")[0], "su");
        // The link goes in the first PATH directory. The finally block removes it so later tests
        // never see a rooted device, even when an assertion fails.
        Files.createSymbolicLink(su.toPath(), Paths.get("/usr/bin/su"));
        try {
            Activity login = launch();
            // A refused device starts no activity; only the alert is shown.
            assertNull(shadowOf(login).getNextStartedActivity());
            assertEquals(context.getString(R.string.device_can_not_be_used),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            Files.delete(su.toPath());
        }
    }
}
