/*
 * Covers sending a new order. The first test picks two addresses, adds a multi-line comment and
 * sends. It checks the NEWORDER JSON, the key stored on the order, the order page's labels and
 * buttons, the success toast and the statistics form posted afterwards. The second test calls
 * CSettings.SendNewOrder directly at each stage: it returns a message naming what blocks the send,
 * an empty string once the order goes out, and a refusal while an order already exists.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The order sent and shown with its state, statistics posted; the refusals before sending. */
public class SendOrderTest extends AppScenario {
    @Test
    public void confirmedOrderIsSentAndShown() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        COTAXI_Activity_Address_Class from = h.pickAddress(0, "Capitol Avenue", false);
        ((EditText) from.findViewById(R.id.ADDRESS_COMMENT)).setText("Blue door,\nring twice");
        from.findViewById(R.id.ADDRESS_OK).performClick();
        h.backToMain();
        h.pickAddress(1, "Station Road", true);
        h.sendOrder();
        JSONObject sent = h.server.lastReceived("NEWORDER");
        // The line break in the comment survives into the JSON.
        assertEquals("Blue door,\nring twice", sent.getString("Comment"));
        assertEquals("Capitol Avenue", sent.getJSONArray("Address").getJSONObject(0).getString("Address"));
        assertEquals("Station Road", sent.getJSONArray("Address").getJSONObject(1).getString("Address"));
        // The key the server assigned is stored on the order as UniKeyWEB.
        assertEquals(h.server.lastOrderKey(), h.order().UniKeyWEB);
        AppHarness.await("order page", () -> ((TextView) a.findViewById(R.id.MainLabelOrder2)).getText().toString().startsWith("Accepted"));
        assertEquals(a.getString(R.string.LabelOrderFindTaxi), ((TextView) a.findViewById(R.id.MainLabelOrder1)).getText().toString());
        // While an order is open, the make-order button is hidden and the reject button shown.
        assertEquals(View.GONE, a.findViewById(R.id.MainMakeOrder).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.MainRejectOrder).getVisibility());
        assertEquals(a.getString(R.string.AlertOrderSendSuccess), ShadowToast.getTextOfLatestToast());
        AppHarness.await("statistics", () -> !h.server.statistics().isEmpty());
        String stats = h.server.statistics().get(0);
        // The statistics are multipart form bodies: each part has a header with its name, a blank
        // line, then the value and \r\n; (?s) lets .* cross the lines. Here isdirect must be 0 and
        // cityid 1.
        assertTrue(stats, stats.matches("(?s).*name=\"isdirect\".*\r\n\r\n0\r\n.*"));
        assertTrue(stats, stats.matches("(?s).*name=\"cityid\".*\r\n\r\n1\r\n.*"));
    }

    @Test
    public void orderIsRefusedUntilItCanBeSent() throws Exception {
        h.launch();
        h.chooseService("Springfield", "Green Taxi");
        COTaxi_Activity_Code_Class code = h.codeScreen();
        // Before sign-in the refusal is the missing server connection.
        assertEquals(h.app.getString(R.string.NoServerConnection), CSettings.SendNewOrder("NEWORDER", h.app));
        h.signIn(code);
        assertEquals(h.app.getString(R.string.dlg_msg_specify_address), CSettings.SendNewOrder("NEWORDER", h.app));
        h.pickAddress(0, "Capitol Avenue", true);
        // Green Taxi asks for the destination too.
        assertEquals(h.app.getString(R.string.specify_second_address), CSettings.SendNewOrder("NEWORDER", h.app));
        h.pickAddress(1, "Station Road", true);
        // An empty string means the order was sent.
        assertEquals("", CSettings.SendNewOrder("NEWORDER", h.app));
        AppHarness.await("order", () -> h.order().UniKeyWEB != 0);
        assertEquals(h.app.getString(R.string.AlertOrderAlreadyExists), CSettings.SendNewOrder("NEWORDER", h.app));
        // The refused call after the order exists must not have sent a second NEWORDER.
        assertEquals(1, h.server.received().stream().filter(l -> l.contains("\"NEWORDER\"")).count());
    }
}
