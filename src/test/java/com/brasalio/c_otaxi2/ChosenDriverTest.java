/*
 * Drives the choose-a-driver path from start to end: the map buttons make the app load nearby
 * drivers, the order page opens the drivers list, a tapped row opens the driver popup, and its OK
 * sends ORDERDRIVER to the harness server. driversList and pick are the shared setup, called in
 * that order. Each test then checks the server's answer as it shows on the main screen. One test
 * expects an acceptance that binds the driver to the order, and the other a refusal that leaves
 * the order without a driver.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A driver picked in the drivers list, his dialog, ORDERDRIVER and the wait for his answer. */
public class ChosenDriverTest extends AppScenario {
    /** Drivers in view on the map, then the order page's "Choose a car" row. */
    private COTaxi_Activity_DriversList_Class driversList() throws Exception {
        COTaxiActivity a = h.startWithRoute();
        // The fix is set before the map buttons are touched, so the drivers request has a position
        // to start from.
        h.fix(39.7817, -89.6501);
        ((ViewPager) a.findViewById(R.id.main_pager)).setCurrentItem(CSettings.IDTAB_MAP);
        MapTest.touch((ImageView) a.findViewById(R.id.MAIN_BUTTON_ME));
        MapTest.touch((ImageView) a.findViewById(R.id.MAIN_BUTTON_DRIVER));
        // Touching the buttons only starts the request, so the test polls until service 1's list
        // holds the three drivers that the later row checks count on.
        AppHarness.await("drivers", () -> CSettings.GetActiveUltraTaxi(1).DriversList.Value.size() == 3);
        ((ViewPager) a.findViewById(R.id.main_pager)).setCurrentItem(CSettings.IDTAB_ORDER);
        // Row 4 of the order page starts the drivers list, and h.next returns that list as the
        // next started activity.
        AppHarness.clickRow(h.orderRows(), 4);
        return h.next(COTaxi_Activity_DriversList_Class.class);
    }

    private COTAXI_TapDriverDialog_ActivityClass pick(COTaxi_Activity_DriversList_Class list, int row) throws Exception {
        ListView rows = (ListView) list.findViewById(R.id.ListViewA);
        // The one-second delay holds back the server's answer until the popup and the wait dialog
        // are up, so the wait can be seen before the answer.
        h.server.setReplyDelay(1000);
        AppHarness.clickRow(rows, row);
        // Tapping a row finishes the list at once and starts the popup activity in its place.
        assertTrue(list.isFinishing());
        COTAXI_TapDriverDialog_ActivityClass dialog = h.next(COTAXI_TapDriverDialog_ActivityClass.class);
        AppHarness.idle();
        return dialog;
    }

    @Test
    public void pickedDriverAcceptsTheOrder() throws Exception {
        COTaxi_Activity_DriversList_Class list = driversList();
        ListView rows = (ListView) list.findViewById(R.id.ListViewA);
        assertEquals(3, rows.getAdapter().getCount());
        // A row's text is its view texts joined with '|', so a match with bars on both sides
        // checks whole fields: first plate and car, then distance.
        assertTrue(AppHarness.textOf(rows.getAdapter().getView(0, null, rows)).contains("|AB 123 C, white sedan|0.2 km|"));
        assertTrue(AppHarness.textOf(rows.getAdapter().getView(2, null, rows)).contains("|TT 404 A"));
        // Thumbnails load after the rows appear, and waiting on row 1's keeps late image loads
        // from running into the popup checks.
        AppHarness.await("thumbnails", () -> ((TDriver) rows.getAdapter().getItem(1)).THUMBNAIL.length() > 0);

        COTAXI_TapDriverDialog_ActivityClass dialog = pick(list, 0);
        // The popup is read from a static field of the dialog class, not from the activity
        // instance.
        PopupWindow popup = COTAXI_TapDriverDialog_ActivityClass.ADTapDriver;
        assertEquals("AB 123 C, white sedan", ((TextView) popup.getContentView().findViewById(R.id.POPUP_LABEL_DRIVER_INFO)).getText().toString());
        AppHarness.await("photo", () -> popup.getContentView().findViewById(R.id.POPUP_TAP_DRIVER_PHOTO).getVisibility() == View.VISIBLE);
        popup.getContentView().findViewById(R.id.POPUP_BUTTON_TAP_DRIVER_OK).performClick();
        COTaxiActivity a = h.backToMain();
        // Row 0 is the driver with key "11", the same key that FollowOrderTest assigns to this
        // plate.
        assertEquals("11", h.server.lastReceived("ORDERDRIVER").getString("DRIVER"));
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.WaitTimeDriverAccept), shadowOf(wait).getMessage().toString());
        AppHarness.await("driver's answer", () -> a.getString(R.string.AlertDriverAcceptOrder).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!wait.isShowing());
        // Polled, because the plate and the web key are written into the order only after the
        // acceptance toast.
        AppHarness.await("order with the driver", () -> h.order().GOV_NUMBER.equals("AB 123 C, white sedan") && h.order().UniKeyWEB != 0);
    }

    @Test
    public void busyDriverRefuses() throws Exception {
        COTaxi_Activity_DriversList_Class list = driversList();
        pick(list, 1);
        COTAXI_TapDriverDialog_ActivityClass.ADTapDriver.getContentView().findViewById(R.id.POPUP_BUTTON_TAP_DRIVER_OK).performClick();
        h.backToMain();
        AppHarness.await("refusal", () -> AppHarness.lastMessage().equals("The driver is busy"));
        // After a refusal both keys stay at their starting 0, and the choose-a-car row does not
        // take on the refused car's description.
        assertEquals(0, h.order().UniKeyWEB);
        assertEquals(0, h.order().DriverKey);
        assertFalse(AppHarness.textOf(h.orderRows().getAdapter().getView(4, null, h.orderRows())).contains("black van"));
    }
}
