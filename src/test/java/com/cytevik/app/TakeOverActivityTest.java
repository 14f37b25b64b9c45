/*
 * Exercises account takeover across two screens. The save screen registers a mail and password for
 * the signed-in account, and the move screen, on an install whose preferences were cleared,
 * recovers that account from them. Each test starts and resets BackendStub and signs in through
 * LoginActivityTest.signIn, so the first account BackendStub holds is the signed-in user. The
 * first test runs save, move and login in that order, because the move only finds the account the
 * save registered. The second test checks the validation and refusal dialogs on both screens.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.data.BlowfishCipher;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Account takeover. */
@RunWith(RobolectricTestRunner.class)
public class TakeOverActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Reads the same preference file the screens write, as chosen by LoginActivityTest.prefs, so
     * assertions see what the app stored.
     */
    private final SharedPreferences prefs = LoginActivityTest.prefs(context);

    @Before
    public void setUp() {
        BackendStub.start();
        // Reset runs before signIn, so the sign-in is made against the reset state and the test's
        // account is the first in BackendStub.accounts().
        BackendStub.reset();
        LoginActivityTest.signIn(context);
    }

    /**
     * Both fields are filled before the click because the click handler reads them.
     * AppRunner.click settles afterward, so any dialog, panel or stored value from the reply is in
     * place when this returns.
     */
    private static void submit(Activity screen, String mail, String pass, int button) {
        ((EditText) screen.findViewById(R.id.edit_text_mail)).setText(mail);
        ((EditText) screen.findViewById(R.id.edit_text_pass)).setText(pass);
        AppRunner.click(screen, button);
    }

    /**
     * Gives null when no dialog was shown or the latest one is no longer showing, so a missing
     * dialog fails an assertEquals on the expected text instead of throwing.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void savedCredentialsMoveTheAccountToAnotherInstall() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        AppRunner.click(settings.get(), R.id.button_take_over);
        // AppRunner.next settles and then opens the screen the settings screen started last, here
        // the save screen.
        Activity save = AppRunner.next(settings.get());
        submit(save, "taro@example.com", "secret12", R.id.button_save);
        // The completion panel only becomes visible once the save request has been answered
        // successfully.
        assertEquals(View.VISIBLE, save.findViewById(R.id.layout_root_include_setting_comp).getVisibility());
        assertEquals("1", prefs.getString("profile_mail", ""));
        assertEquals("1", prefs.getString("account_takeover", ""));
        // This key is asserted again after the move and is the one the later login id is decrypted
        // with.
        assertEquals("k3yA1b2C", prefs.getString("key", ""));
        assertEquals("taro@example.com", BackendStub.accounts().get(0).get("mail"));
        AppRunner.click(save, R.id.button_setting_close);
        assertEquals(View.GONE, save.findViewById(R.id.layout_root_include_setting_comp).getVisibility());
        // Cycling the settings screen through pause, stop, restart and resume runs its resume path
        // again, so the takeover status text is redrawn from the newly saved state.
        settings.pause().stop().restart().resume();
        assertEquals(context.getString(R.string.set),
                ((TextView) settings.get().findViewById(R.id.text_view_takeover_status)).getText().toString());

        // Another install: nothing stored yet.
        prefs.edit().clear().commit();
        // With the preferences cleared, the still-open save screen acts as a fresh install; its
        // move button starts the move screen.
        AppRunner.click(save, R.id.button_move);
        Activity move = AppRunner.next(save);
        submit(move, "taro@example.com", "secret12", R.id.button_move);
        // lastParams gives the parameters of the latest api_takeover request. Mail and password
        // travel encrypted with the request's own key parameter, so decrypting them with it must
        // give back exactly what was typed.
        Map<String, String> sent = BackendStub.lastParams("api_takeover");
        assertEquals("taro@example.com", BlowfishCipher.decrypt(sent.get("key"), sent.get("account_mailaddress")));
        assertEquals("secret12", BlowfishCipher.decrypt(sent.get("key"), sent.get("account_password")));
        assertEquals(View.VISIBLE, move.findViewById(R.id.layout_root_include_setting_restart).getVisibility());
        // The restored user id and password come from the account BackendStub holds, and the key
        // matches the one stored during the save.
        assertEquals("100001", prefs.getString("user_id", ""));
        assertEquals("pw100001", prefs.getString("password", ""));
        assertEquals("k3yA1b2C", prefs.getString("key", ""));

        // Closing the move panel starts LoginActivity, which in turn starts HomeActivity once its
        // login request has been answered.
        AppRunner.click(move, R.id.button_move_close);
        Activity login = AppRunner.next(move);
        assertTrue(login instanceof LoginActivity);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Map<String, String> loggedIn = BackendStub.lastParams("api_login");
        // The login request carries the restored user id encrypted with the restored key.
        assertEquals("100001", BlowfishCipher.decrypt("k3yA1b2C", loggedIn.get("id")));
    }

    @Test
    public void invalidInputAndServerRefusalsAreShown() {
        Activity save = AppRunner.open(new Intent(context, TakeOverSaveActivity.class));
        // Empty mail and password give one dialog listing both errors, mail first and joined by a
        // newline, rather than two dialogs.
        submit(save, "", "", R.id.button_save);
        assertEquals(String.format(context.getString(R.string.error_str_empty), context.getString(R.string.takeover_mail_address))
                + "\n" + String.format(context.getString(R.string.error_str_empty), context.getString(R.string.takeover_password)),
                dialogMessage());
        // No key parameter recorded for api_profile_takeover shows the empty form never produced a
        // request.
        assertEquals(null, BackendStub.lastParams("api_profile_takeover").get("key"));

        // A mail without an at sign is refused on the device. Reading with a default of "0"
        // separates nothing stored from the stored flag "1".
        submit(save, "taro-at-example", "secret12", R.id.button_save);
        assertEquals("メールアドレスを確認してください。", dialogMessage());
        assertEquals("0", prefs.getString("profile_mail", "0"));
        assertEquals(View.GONE, save.findViewById(R.id.layout_root_include_setting_comp).getVisibility());

        prefs.edit().clear().commit();
        Activity move = AppRunner.open(new Intent(context, TakeOverMoveActivity.class));
        // The wrong password reaches the server, whose refusal is shown as the dialog; no user id
        // is stored and the restart panel stays hidden.
        submit(move, "taro@example.com", "wrong", R.id.button_move);
        assertEquals("メールアドレスまたはパスワードが正しくありません。", dialogMessage());
        assertEquals("0", prefs.getString("user_id", "0"));
        assertEquals(View.GONE, move.findViewById(R.id.layout_root_include_setting_restart).getVisibility());
    }
}
