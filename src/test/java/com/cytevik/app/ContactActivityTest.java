/*
 * Robolectric tests for the inquiry screen and the free-mail screen, run against the backend stub.
 * They check the empty-body alert, the sent panel and the cleared input, and what the stub
 * recorded. They also check three server refusals: a dialog for "710", the buy-point panel for
 * "700", and the error screen for a non-JSON reply. setUp starts and resets the stub and signs in;
 * the helpers type and press send, and read and close the latest alert.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** Contact and free mail. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
    }

    /**
     * Types into the given field and presses the shared send button.
     */
    private static void send(Activity screen, int input, String text) {
        ((EditText) screen.findViewById(input)).setText(text);
        AppRunner.click(screen, R.id.button_send);
    }

    /**
     * Returns the latest alert's message only while that alert is showing, and null otherwise. It
     * closes the alert either way, so a later call returns null unless a new dialog is shown.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
        if (dialog != null) dialog.dismiss();
        return message;
    }

    /**
     * The expected empty-field text: error_str_empty with the body label put into its placeholder.
     */
    private String emptyBody() {
        return String.format(context.getString(R.string.error_str_empty), context.getString(R.string.body));
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void contactAndFreeMailAreSent() {
        Activity contact = AppRunner.open(new Intent(context, ContactActivity.class));
        send(contact, R.id.edit_text_inquiry, "");
        // An empty inquiry only raises the alert.
        assertEquals(emptyBody(), dialogMessage());
        // &, =, + and % reach the server as typed.
        send(contact, R.id.edit_text_inquiry, "ポイント+10%&特典=未反映です");
        // On success the sent panel shows and the input is cleared.
        assertEquals(View.VISIBLE, contact.findViewById(R.id.layout_root_include_send_comp).getVisibility());
        assertEquals("", text(contact, R.id.edit_text_inquiry));
        // The stub's first account stores the text exactly. This shows that the characters a form
        // body reserves were encoded.
        assertEquals("ポイント+10%&特典=未反映です", BackendStub.accounts().get(0).get("contacts"));
        AppRunner.click(contact, R.id.button_send_close);
        assertEquals(View.GONE, contact.findViewById(R.id.layout_root_include_send_comp).getVisibility());

        Activity mail = AppRunner.open(new Intent(context, FreeMailActivity.class));
        send(mail, R.id.edit_text_body, "");
        assertEquals(emptyBody(), dialogMessage());
        AppRunner.click(mail, R.id.layout_female);
        send(mail, R.id.edit_text_body, "はじめまして");
        assertEquals(View.VISIBLE, mail.findViewById(R.id.layout_root_include_send_comp).getVisibility());
        assertEquals("", text(mail, R.id.edit_text_body));
        // After a successful send, the stub's account reports 40 points.
        assertEquals("40", BackendStub.accounts().get(0).get("points"));
        List<Map<String, String>> talk = BackendStub.messages("pk1001");
        // The mail is the newest entry in the stub's talk with pk1001.
        assertEquals("はじめまして", talk.get(talk.size() - 1).get("body"));
        AppRunner.click(mail, R.id.button_send_close);
        assertEquals(View.GONE, mail.findViewById(R.id.layout_root_include_send_comp).getVisibility());
    }

    @Test
    public void freeMailShowsTheServersRefusals() {
        Activity mail = AppRunner.open(new Intent(context, FreeMailActivity.class));
        // "710": the server's dialog, the text stays for another try.
        send(mail, R.id.edit_text_body, "LINEやってる？");
        // The refusal's text is the server's own dialog message.
        assertEquals("連絡先の交換につながる内容は送信できません。", dialogMessage());
        // The typed text is kept so the user can edit and resend.
        assertEquals("LINEやってる？", text(mail, R.id.edit_text_body));
        assertEquals(View.GONE, mail.findViewById(R.id.layout_root_include_send_comp).getVisibility());

        // "700": the buy-point panel, whose button opens the point screen.
        BackendStub.setPoints("100001", 5);
        send(mail, R.id.edit_text_body, "はじめまして");
        assertEquals(View.VISIBLE, mail.findViewById(R.id.layout_root_include_buy_point).getVisibility());
        assertEquals("はじめまして", text(mail, R.id.edit_text_body));
        AppRunner.click(mail, R.id.button_point_exe);
        // The buy button closes the panel and then starts PointActivity.
        assertEquals(View.GONE, mail.findViewById(R.id.layout_root_include_buy_point).getVisibility());
        assertEquals(PointActivity.class.getName(), shadowOf(mail).getNextStartedActivity().getComponent().getClassName());

        // A reply that is not JSON (an HTML page): the error screen, the text kept, no "sent" panel.
        BackendStub.setPoints("100001", 50);
        BackendStub.pageNext("api_random_post");
        send(mail, R.id.edit_text_body, "はじめまして");
        // An unreadable reply opens ErrorActivity instead of an alert, and the sent panel stays
        // hidden.
        assertEquals(ErrorActivity.class.getName(), shadowOf(mail).getNextStartedActivity().getComponent().getClassName());
        assertEquals("はじめまして", text(mail, R.id.edit_text_body));
        assertEquals(View.GONE, mail.findViewById(R.id.layout_root_include_send_comp).getVisibility());
    }
}
