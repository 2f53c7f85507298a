/*
 * Builds an order through the order page's rows, each opening its own screen, dialog or popup and
 * writing back into h.order(): rows 0 and 1 open the From and Where address screens, row 2 the
 * pre-order date, row 3 the requirements, row 5 the rate and row 6 the manual price. Tests start
 * either signed in or with a route. After a screen that runs as an activity, they call
 * h.backToMain before reading the order. Street suggestions and prices come from later server
 * replies, so those values are polled.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** From and Where through the address screen, pre-order time, requirements, rate with price, manual price. */
public class ComposeOrderTest extends AppScenario {
    @Test
    public void addressScreenSavesIntoTheOrder() throws Exception {
        h.startSignedIn();
        // pickAddress opens the From screen for row 0 and picks the street, and the house and
        // coordinates checked below come from that pick, not from fields set here.
        COTAXI_Activity_Address_Class from = h.pickAddress(0, "Capitol Avenue", false);
        ((EditText) from.findViewById(R.id.ADDRESS_ENTRANCE)).setText("2");
        ((EditText) from.findViewById(R.id.ADDRESS_COMMENT)).setText("blue door");
        from.findViewById(R.id.ADDRESS_OK).performClick();
        h.backToMain();
        TAddress a = h.order().Address.get(0);
        assertEquals("Capitol Avenue", a.Address);
        assertEquals("3", a.House);
        assertEquals("2", a.Entrance);
        assertEquals(39.782, a.lat, 1e-5);
        // The screen's comment field goes into the order's Comment, not into the address.
        assertEquals("blue door", h.order().Comment);
        // The row label joins street, house and entrance with ", ".
        assertTrue(AppHarness.rowOf(h.orderRows(), "Capitol Avenue, 3, 2") == 0);

        // Where: the street typed with a suggestion from GETS.
        AppHarness.clickRow(h.orderRows(), 1);
        COTAXI_Activity_Address_Class to = h.next(COTAXI_Activity_Address_Class.class);
        AutoCompleteTextView street = (AutoCompleteTextView) to.findViewById(R.id.ADDRESS_STREET);
        // All four suggestions are awaited before item 3, the last one, is read.
        AppHarness.await("street suggestions", () -> street.getAdapter().getCount() == 4);
        assertEquals("Station Road", street.getAdapter().getItem(3));
        street.setText("Station Road");
        ((EditText) to.findViewById(R.id.ADDRESS_HOUSE)).setText("12");
        to.findViewById(R.id.ADDRESS_OK).performClick();
        h.backToMain();
        assertEquals(2, h.order().Address.size());
        assertEquals("Station Road", h.order().Address.get(1).Address);

        // Cancel changes nothing.
        COTAXI_Activity_Address_Class again = h.pickAddress(1, "Elm Street", false);
        again.findViewById(R.id.ADDRESS_CANCEL).performClick();
        h.backToMain();
        assertEquals("Station Road", h.order().Address.get(1).Address);
    }

    @Test
    public void weakGpsOrderButtonOffersAddressEntry() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        // Right after start a recommendation popup is showing, and its order button answers with a
        // question about entering the address by hand.
        PopupWindow recommend = org.robolectric.Shadows.shadowOf(h.app).getLatestPopupWindow();
        recommend.getContentView().findViewById(R.id.POPUP_OR_BUTTON_ORDER).performClick();
        assertEquals(a.getString(R.string.QuestionAddressManual), AppHarness.lastMessage());
        // Answering yes opens the address screen as From, and getIntExtra falls back to 0 when
        // MENU_TYPE is absent.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        COTAXI_Activity_Address_Class from = h.next(COTAXI_Activity_Address_Class.class);
        assertEquals(CSettings.MainMenuItemFrom, from.getIntent().getIntExtra("MENU_TYPE", 0));
    }

    @Test
    public void preOrderDateIsKeptOnReopen() throws Exception {
        h.startSignedIn();
        AppHarness.clickRow(h.orderRows(), 2);
        Dialog d = ShadowDialog.getLatestDialog();
        DateTimePicker picker = (DateTimePicker) d.findViewById(R.id.DateTimePicker);
        Calendar when = Calendar.getInstance();
        // Calendar counts months from 0, so MARCH is 2. The picker's getMonth below gives 3
        // because it counts from 1, and the order stores day.month.year with a zero-padded month.
        when.set(2027, Calendar.MARCH, 15, 18, 30);
        picker.SetDateTime(when);
        d.findViewById(R.id.SetDateTime).performClick();
        assertEquals("15.03.2027", h.order().PredvDate);
        assertEquals("18:30", h.order().PredvTime);
        assertTrue(h.order().isPredvZakaz);

        // Reopening the same row must fill the picker from the stored order, not from the current
        // time.
        AppHarness.clickRow(h.orderRows(), 2);
        DateTimePicker reopened = (DateTimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.DateTimePicker);
        assertEquals(15, reopened.getDay());
        assertEquals(3, reopened.getMonth());
        assertEquals(2027, reopened.getYear());
        assertEquals(18, reopened.getHour());
        assertEquals(30, reopened.getMinute());
    }

    @Test
    public void newRateIsPricedAndRequirementsKeepTheirValue() throws Exception {
        h.startWithRoute();
        // The delay holds back the GETPRICE answer, so the price arrives after the return to main
        // and has to be awaited.
        h.server.setReplyDelay(1000);
        AppHarness.clickRow(h.orderRows(), 5);
        COTaxi_Activity_RatesList_Class rates = h.next(COTaxi_Activity_RatesList_Class.class);
        // Row index 1 of the rates list is sent as rate "2" in GETPRICE.
        AppHarness.clickRow((ListView) rates.findViewById(R.id.RatesListView), 1);
        h.backToMain();
        AppHarness.await("price", () -> h.server.lastReceived("GETPRICE") != null && h.order().PricePreCalculated.length() > 0);
        JSONObject asked = h.server.lastReceived("GETPRICE");
        assertEquals("2", asked.getString("RATE"));
        // Comfort: 80 and 18 a km, for about 2.2 km.
        assertEquals("120", h.order().PricePreCalculated);
        // The main label shows the Price string, a space and the priced value.
        assertEquals(h.app.getString(R.string.Price) + " " + h.order().PricePreCalculated,
                ((TextView) h.main.get().findViewById(R.id.MainLabelOrder1)).getText().toString());

        AppHarness.clickRow(h.orderRows(), 3);
        COTaxi_Activity_RequirementsList_Class reqs = h.next(COTaxi_Activity_RequirementsList_Class.class);
        AppHarness.clickRow((ListView) reqs.findViewById(R.id.RequirementsListView), 1);
        // Tapping this requirement opens a value dialog, and its OK both stores the value and
        // marks the item selected.
        Dialog value = ShadowDialog.getLatestDialog();
        ((EditText) value.findViewById(R.id.POPUP_EDITTEXT_VALUE)).setText("20");
        value.findViewById(R.id.POPUP_BUTTON_ENTER_VALUE_OK).performClick();
        // The list's close button is what carries the choice back to the order.
        reqs.findViewById(R.id.RequirementsButtonListClose).performClick();
        h.backToMain();
        assertEquals(20f, h.order().RequirementsList.Value.get(1).Value, 0);
        assertTrue(h.order().RequirementsList.Value.get(1).Selected);
        // After the choice, the requirements row shows the chosen item's name.
        assertTrue(AppHarness.rowOf(h.orderRows(), "Luggage") == 3);
    }

    @Test
    public void manualPriceMovesByTheStep() throws Exception {
        h.startSignedIn();
        AppHarness.clickRow(h.orderRows(), 6);
        PopupWindow popup = org.robolectric.Shadows.shadowOf(h.app).getLatestPopupWindow();
        EditText price = (EditText) popup.getContentView().findViewById(R.id.POPUP_SET_PRICE_VALUE);
        price.setText("100");
        ((ImageButton) popup.getContentView().findViewById(R.id.POPUP_SET_PRICE_PLUS)).performClick();
        ((ImageButton) popup.getContentView().findViewById(R.id.POPUP_SET_PRICE_PLUS)).performClick();
        ((ImageButton) popup.getContentView().findViewById(R.id.POPUP_SET_PRICE_MINUS)).performClick();
        // Worked through: 100, then plus gives 101, plus gives 102 and minus gives 101, so each
        // button moves the price by 1.
        assertEquals("101", price.getText().toString());
        popup.getContentView().findViewById(R.id.POPUP_BUTTON_SET_PRICE_OK).performClick();
        assertEquals("101", h.order().Price);
        // OK writes the field's text as the order's Price and closes the popup.
        assertTrue(!popup.isShowing());
    }
}
