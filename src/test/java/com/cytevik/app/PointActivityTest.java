/*
 * Checks buying points. Opening PointActivity settles purchases left in BillingDatabase through
 * api_settlement. Play billing is unavailable under Robolectric, so every product stays hidden.
 * Accounts marked outside are sent to a web settlement page in ChargeActivity, a failed settlement
 * is kept for the next open, and BillingDatabase's storage rules are checked directly. Settled
 * records end with status "2", and a failed settlement leaves "3".
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.data.BillingDatabase;
import com.cytevik.app.data.BlowfishCipher;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

/** Buy points. */
@RunWith(RobolectricTestRunner.class)
public class PointActivityTest {
    /**
     * All nine product buttons, each expected to stay hidden while billing is unavailable.
     */
    private static final int[] PRODUCTS = {R.id.point_50, R.id.point_105, R.id.point_220, R.id.point_340,
            R.id.point_580, R.id.point_1180, R.id.point_1800, R.id.point_2500, R.id.point_3800};
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
    }

    private String points() {
        return BackendStub.accounts().get(0).get("points");
    }

    @Test
    public void pendingPurchasesAreSettledAndNothingCanBeBoughtWithoutPlay() {
        // Records with status "1" and "3" are both settled on open: 50 + 105 + 50 = 205 points.
        BillingDatabase db = new BillingDatabase(context);
        db.saveBillingRecord("point_0105", "GPA.0001", "tok1", "1");
        db.saveBillingRecord("point_0050", "GPA.0002", "tok2", "3");

        Activity point = AppRunner.follow(AppRunner.open(new Intent(context, PointActivity.class)));
        assertTrue(point instanceof PointActivity);
        assertEquals("205", points());
        assertEquals("2", db.getBillingRecord("GPA.0001").get("status"));
        assertEquals("2", db.getBillingRecord("GPA.0002").get("status"));
        assertEquals(View.VISIBLE, point.findViewById(R.id.layout_root_include_point_comp).getVisibility());
        assertEquals("205", ((TextView) point.findViewById(R.id.text_view_point)).getText().toString());
        // The OK button closes the completion panel.
        AppRunner.click(point, R.id.button_point_comp_ok);
        assertEquals(View.GONE, point.findViewById(R.id.layout_root_include_point_comp).getVisibility());

        // Play billing answers "unavailable": no product is offered, and none can be bought.
        for (int id : PRODUCTS) assertEquals(View.GONE, point.findViewById(id).getVisibility());
        // Tapping a product still answers with the buy_no_item dialog, and the balance does not
        // move.
        AppRunner.click(point, R.id.point_105);
        assertEquals(context.getString(R.string.buy_no_item),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("205", points());
    }

    @Test
    public void outsideAccountsBuyOnTheSettlementPage() {
        // Setting outside to "1" makes PointActivity finish at once and start ChargeActivity.
        LoginActivityTest.prefs(context).edit().putString("outside", "1").commit();
        Activity point = AppRunner.open(new Intent(context, PointActivity.class));
        assertTrue(point.isFinishing());
        Activity charge = AppRunner.next(point);
        assertTrue(charge instanceof ChargeActivity);

        Uri url = Uri.parse(shadowOf((WebView) charge.findViewById(R.id.webView)).getLastLoadedUrl());
        // The page address is compared without its query. The query carries the stored key in
        // plain text and the user id and password encrypted with that key.
        assertEquals("https://service.example/app/settlement/select.php", url.buildUpon().clearQuery().build().toString());
        assertEquals("k3yA1b2C", url.getQueryParameter("key"));
        assertEquals("100001", BlowfishCipher.decrypt("k3yA1b2C", url.getQueryParameter("id")));
        assertEquals("pw100001", BlowfishCipher.decrypt("k3yA1b2C", url.getQueryParameter("password")));
    }

    @Test
    public void failedSettlementIsKeptAndRetriedOnTheNextOpen() {
        // The cast reaches purchaseDatabase and settlePurchase, which the test calls directly.
        PointActivity point = (PointActivity) AppRunner.open(new Intent(context, PointActivity.class));
        // What acknowledgePurchase does once Play has consumed a purchase (Play itself is never reached).
        BackendStub.failNext("api_settlement");
        point.purchaseDatabase.saveBillingRecord("point_0220", "GPA.0003", "tok3", "1");
        point.settlePurchase("point_0220", "GPA.0003", 0L, false);
        assertTrue(AppRunner.next(point) instanceof ErrorActivity);
        // The failed order is marked "3" and no points are added, which leaves the starting 50.
        assertEquals("3", point.purchaseDatabase.getBillingRecord("GPA.0003").get("status"));
        assertEquals("50", points());

        // The next open settles it: status "2" and 50 + 220 = 270 points.
        AppRunner.follow(AppRunner.open(new Intent(context, PointActivity.class)));
        assertEquals("2", point.purchaseDatabase.getBillingRecord("GPA.0003").get("status"));
        assertEquals("270", points());
    }

    @Test
    public void billingRecordsAreSavedOncePerOrderAndQueriedByStatus() {
        BillingDatabase db = new BillingDatabase(context);
        // An unknown order gives a map with an empty status rather than null.
        assertEquals("", db.getBillingRecord("GPA.1").get("status"));
        db.saveBillingRecord("point_0050", "GPA.1", "t1", "1");
        // Saving an order id that already exists changes nothing: GPA.1 keeps the sku, token and
        // status of its first save.
        db.saveBillingRecord("point_0105", "GPA.1", "t9", "3");
        db.saveBillingRecord("point_0105", "GPA.2", "t2", "3");
        HashMap<?, ?> first = db.getBillingRecord("GPA.1");
        assertEquals("1", first.get("status"));
        assertEquals("point_0050", first.get("sku"));
        assertEquals("t1", first.get("token"));

        db.updateStatus("GPA.2", "2");
        // Only GPA.1 is still "1". GPA.2 moved from "3" to "2", so status "3" matches nothing and
        // "2" matches one record.
        ArrayList<?> pending = db.getHistoryByStatus("1");
        assertEquals(1, pending.size());
        assertEquals("GPA.1", ((HashMap<?, ?>) pending.get(0)).get("orderId"));
        assertEquals("point_0050", ((HashMap<?, ?>) pending.get(0)).get("sku"));
        assertEquals(0, db.getHistoryByStatus("3").size());
        assertEquals(1, db.getHistoryByStatus("2").size());
    }
}
