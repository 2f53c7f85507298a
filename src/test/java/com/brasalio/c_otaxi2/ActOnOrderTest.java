/*
 * Drives the main screen's order actions against the test server and checks both the screen and
 * the commands the server receives. Each test signs in with a From and Where route through h,
 * sends an order, and then acts on it: cancelling before and after a car is assigned, calling the
 * driver and reporting the car as not seen, and raising and then lowering the price through the
 * order page's price row.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Cancel, call the driver, "can't see the car", a new price for a sent order. */
public class ActOnOrderTest extends AppScenario {
    /**
     * Presses the positive button of the newest alert dialog, which is the one the click just
     * before opened.
     */
    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cancelIsRefusedOnceACarIsAssigned() throws Exception {
        COTaxiActivity a = h.startWithRoute();
        h.sendOrder();
        int first = h.order().UniKeyWEB;
        a.findViewById(R.id.MainRejectOrder).performClick();
        assertEquals(a.getString(R.string.AlertOrderRejectQ), AppHarness.lastMessage());
        yes();
        // Cancelling is confirmed by the make-order button showing again, and then by the REJECT
        // command carrying the old web key.
        AppHarness.await("order cancelled", () -> a.findViewById(R.id.MainMakeOrder).getVisibility() == View.VISIBLE);
        assertEquals(Integer.toString(first), h.server.lastReceived("REJECT").getString("UniKeyWEB"));
        // After the cancel the display order no longer has a web key.
        assertEquals(0, h.order().UniKeyWEB);

        h.sendOrder();
        // Assigning a driver is what turns a second cancel into a refusal. Waiting for GOV_NUMBER
        // makes sure the assignment has reached the app before the click.
        h.server.assignDriver(h.order().UniKeyWEB, "11");
        AppHarness.await("car", () -> h.order().GOV_NUMBER.length() > 0);
        a.findViewById(R.id.MainRejectOrder).performClick();
        assertEquals(a.getString(R.string.AlertDriverExistsCanntRejectOrder), AppHarness.lastMessage());
        // Exactly one REJECT in total: the refused cancel sends no command.
        assertEquals(1, h.server.received().stream().filter(l -> l.contains("\"REJECT\"")).count());
    }

    @Test
    public void driverIsCalledAndToldTheCarIsNotSeen() throws Exception {
        COTaxiActivity a = h.startWithRoute();
        h.sendOrder();
        int key = h.order().UniKeyWEB;
        h.server.assignDriver(key, "11");
        AppHarness.await("call and can't-see buttons", () -> a.findViewById(R.id.MainCallDriver).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.MainButtonCantSee).getVisibility() == View.VISIBLE);
        // Drops earlier starts so that the next started activity is the call intent.
        h.clearStarted();
        a.findViewById(R.id.MainCallDriver).performClick();
        Intent call = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550111", call.getDataString());
        // One click on the call button both dials the driver and sends CALLDRIVER and DRIVERCALL.
        // Waiting for DRIVERCALL lets both commands arrive before they are checked.
        AppHarness.await("call commands", () -> h.server.lastReceived("DRIVERCALL") != null);
        assertEquals("0", h.server.lastReceived("CALLDRIVER").getString("ROBOT"));
        assertEquals("+15550111", h.server.lastReceived("DRIVERCALL").getString("PHONE"));

        a.findViewById(R.id.MainButtonCantSee).performClick();
        assertEquals(a.getString(R.string.AlertCantSee), AppHarness.lastMessage());
        yes();
        AppHarness.await("CANNOTSEECAR", () -> h.server.lastReceived("CANNOTSEECAR") != null);
        assertEquals(Integer.toString(key), h.server.lastReceived("CANNOTSEECAR").getString("UniKeyWEB"));
    }

    @Test
    public void priceOfASentOrderIsChangedOrRefused() throws Exception {
        h.startWithRoute();
        h.sendOrder();
        String before = h.order().Price;
        // Row 6 of the order page opens the price popup.
        AppHarness.clickRow(h.orderRows(), 6);
        PopupWindow popup = shadowOf(h.app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.POPUP_SET_PRICE_PLUS).performClick();
        popup.getContentView().findViewById(R.id.POPUP_BUTTON_SET_PRICE_OK).performClick();
        // One plus click raises the price by 10; for example, "200" becomes "210".
        String raised = Long.toString(Long.parseLong(before) + 10);
        AppHarness.await("new price", () -> h.server.lastReceived("SETPRICE") != null && h.order().Price.equals(raised));
        assertEquals(raised, h.server.lastReceived("SETPRICE").getString("PRICE"));

        AppHarness.clickRow(h.orderRows(), 6);
        PopupWindow again = shadowOf(h.app).getLatestPopupWindow();
        // Twenty minus clicks push the price low enough that the PRICE sent starts with "-". The
        // server's refusal shows as the toast awaited below.
        for (int i = 0; i < 20; i++) again.getContentView().findViewById(R.id.POPUP_SET_PRICE_MINUS).performClick();
        again.getContentView().findViewById(R.id.POPUP_BUTTON_SET_PRICE_OK).performClick();
        AppHarness.await("refusal toast", () -> "The price cannot be changed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(h.server.lastReceived("SETPRICE").getString("PRICE").startsWith("-"));
    }
}
