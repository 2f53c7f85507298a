/*
 * Follows an order to its end on the server side. Closing an assigned order makes the app send
 * GETDETAIL with the order's key and show a popup of price lines ending with the stored order's
 * Price. Stars set in that popup go out in ADDREVIEW and close it. A rejected order shows the
 * reject message and frees the order slot, whose key returns to 0.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;

/** A closed order's details with stars and the review sent; the rejected order's message. */
public class OrderClosedTest extends AppScenario {
    @Test
    public void closedOrderShowsDetailsAndTakesStars() throws Exception {
        COTaxiActivity a = h.startWithRoute();
        h.sendOrder();
        int key = h.order().UniKeyWEB;
        h.server.assignDriver(key, "11");
        h.server.closeOrder(key);
        // Waits for a popup that contains the price view, not for just any popup.
        AppHarness.await("details popup", () -> shadowOf(h.app).getLatestPopupWindow() != null
                && shadowOf(h.app).getLatestPopupWindow().getContentView().findViewById(R.id.POPUP_ORDER_PRICE) != null);
        assertEquals(Integer.toString(key), h.server.lastReceived("GETDETAIL").getString("UniKeyWEB"));
        PopupWindow popup = shadowOf(h.app).getLatestPopupWindow();
        String details = ((TextView) popup.getContentView().findViewById(R.id.POPUP_ORDER_PRICE)).getText().toString();
        // Lines end with \r\n and put a tab before the amount: first the base fare of 50, then the
        // 2.2 km distance.
        assertTrue(details, details.startsWith("- Base fare, Standard\t50\r\n- 2.2 km\t"));
        String total = CSettings.GetActiveUltraTaxi(1).OrdersList.getOrderByKey(key).Price;
        // The last line is the result label followed by the Price stored on the order.
        assertTrue(details, details.endsWith(a.getString(R.string.LabelResultSum) + " " + total));
        ((RatingBar) popup.getContentView().findViewById(R.id.POPUP_REVIEW_RATING)).setRating(4);
        popup.getContentView().findViewById(R.id.POPUP_BUTTON_OK).performClick();
        AppHarness.await("review", () -> h.server.lastReceived("ADDREVIEW") != null);
        assertEquals("4", h.server.lastReceived("ADDREVIEW").getString("REVIEWRATING"));
        assertTrue(!popup.isShowing());
    }

    @Test
    public void rejectedOrderIsAnnounced() throws Exception {
        COTaxiActivity a = h.startWithRoute();
        h.sendOrder();
        h.server.rejectOrder(h.order().UniKeyWEB);
        AppHarness.await("reject message", () -> AppHarness.lastMessage().equals(a.getString(R.string.AlertOrderReject)));
        AppHarness.await("order page free", () -> h.order().UniKeyWEB == 0);
    }
}
