/*
 * Exercises the screens reached from the menu: the list of a closed order with its review, sending
 * a download link by SMS from the recommend keypad, the call-back request, the account page with
 * its favourite route, the settings screen and the ads list. Each test starts from an activity
 * made by the harness, opens a screen through a menu item or row and drives its buttons. It then
 * checks both the UI and the JSON commands that h.server.lastReceived recorded. Confirmations go
 * through yes().
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Previous orders and review, recommend by SMS, call-back, account page and routes, settings, ads. */
public class MenuJobsTest extends AppScenario {
    /**
     * Idling after the click lets the confirmed action's queued work run before the caller asserts
     * anything.
     */
    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    @Test
    public void previousOrderIsReviewedAndRecommended() throws Exception {
        COTaxiActivity a = h.startWithRoute();
        h.sendOrder();
        int key = h.order().UniKeyWEB;
        h.server.closeOrder(key);
        // The key falls to 0 once the closed order has left the active slot; only then is it
        // listed among the previous orders.
        AppHarness.await("closed", () -> h.order().UniKeyWEB == 0);
        shadowOf(a).clickMenuItem(R.id.main_menu_item_last_orders);
        COTaxi_Activity_PrevOrdersList_Class prev = h.next(COTaxi_Activity_PrevOrdersList_Class.class);
        ListView rows = (ListView) prev.findViewById(R.id.ListViewA);
        assertEquals(1, rows.getAdapter().getCount());
        // The row shows the trip as "from - to".
        assertTrue(AppHarness.textOf(rows.getAdapter().getView(0, null, rows)).contains("Capitol Avenue 3 - Station Road 12"));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.OR_BUTTON_REVIEW).performClick();
        COTaxi_Activity_REVIEW_Class review = h.next(COTaxi_Activity_REVIEW_Class.class);
        assertEquals("Capitol Avenue 3 - Station Road 12", ((TextView) review.findViewById(R.id.LABEL_TRACE)).getText().toString());
        // OK with no text and no rating must be refused with the no-review message.
        review.findViewById(R.id.CODE_OK).performClick();
        assertEquals(review.getString(R.string.LabelNoReview), AppHarness.lastMessage());
        ((EditText) review.findViewById(R.id.REVIEW_TEXT)).setText("Quick and \"clean\"");
        ((RatingBar) review.findViewById(R.id.REVIEW_RATING)).setRating(5);
        // The review activity stays open behind the recommend screen, so the OK below still acts
        // on the review.
        review.findViewById(R.id.CODE_RECOMMEND).performClick();
        h.next(COTAXI_Activity_RECOMMEND.class);
        review.findViewById(R.id.CODE_OK).performClick();
        AppHarness.await("review", () -> h.server.lastReceived("ADDREVIEW") != null);
        // Quote characters are dropped from the review text, so "Quick and \"clean\"" arrives as
        // "Quick and clean"; the rating 5 arrives as the string "5".
        assertEquals("Quick and clean", h.server.lastReceived("ADDREVIEW").getString("REVIEWTEXT"));
        assertEquals("5", h.server.lastReceived("ADDREVIEW").getString("REVIEWRATING"));
        assertTrue(review.isFinishing());
    }

    @Test
    public void recommendationIsSentBySms() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        shadowOf(a).clickMenuItem(R.id.menu_main_activity_recommend);
        COTAXI_Activity_RECOMMEND r = h.next(COTAXI_Activity_RECOMMEND.class);
        // The keys 1,5,5,5,9,8,7,6,5,4,3,3 type twelve digits; the backspace below removes the
        // last 3 and leaves the eleven digits 15559876543.
        for (int id : new int[] {R.id.POPUP_RECOMMEND_BUTTON_1, R.id.POPUP_RECOMMEND_BUTTON_5, R.id.POPUP_RECOMMEND_BUTTON_5, R.id.POPUP_RECOMMEND_BUTTON_5,
                R.id.POPUP_RECOMMEND_BUTTON_9, R.id.POPUP_RECOMMEND_BUTTON_8, R.id.POPUP_RECOMMEND_BUTTON_7, R.id.POPUP_RECOMMEND_BUTTON_6,
                R.id.POPUP_RECOMMEND_BUTTON_5, R.id.POPUP_RECOMMEND_BUTTON_4, R.id.POPUP_RECOMMEND_BUTTON_3, R.id.POPUP_RECOMMEND_BUTTON_3})
            r.findViewById(id).performClick();
        r.findViewById(R.id.POPUP_RECOMMEND_BUTTON_BACKSPACE).performClick();
        assertEquals("15559876543", ((TextView) r.findViewById(R.id.POPUP_OR_PHONE_NUMBER)).getText().toString());
        r.findViewById(R.id.POPUP_RECOMMEND_BUTTON_OK).performClick();
        assertEquals(r.getString(R.string.SendSMSDownloadLinkQuestion) + " 15559876543 ?", AppHarness.lastMessage());
        yes();
        // The text goes out as a multipart message, so its parts are joined before they are
        // checked.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("15559876543", sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        // Only the start and the end of the text are fixed, so whatever lies between PC= and &CK=
        // is not checked.
        assertTrue(text, text.startsWith("Yellow Cab app: http://127.0.0.1:18780/app?PH=15559876543&TY=5&UK=1&CU=1&PC="));
        assertTrue(text, text.endsWith("&CK=7&TS=1"));
        // OK stays disabled while a send is pending.
        assertFalse(r.findViewById(R.id.POPUP_RECOMMEND_BUTTON_OK).isEnabled());

        // The phone's screen turns off, and the radio reports a failure that has no case of its own.
        h.pause(r);
        // The failure result arrives while the activity is paused; after resume no dialog may be
        // showing, the error toast must appear and OK must be enabled again.
        sms.getSentIntents().get(0).send(r, SmsManager.RESULT_ERROR_LIMIT_EXCEEDED, null);
        AppHarness.idle();
        h.resume(r);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(r.getString(R.string.ErrorSendSMS), ShadowToast.getTextOfLatestToast());
        assertTrue(r.findViewById(R.id.POPUP_RECOMMEND_BUTTON_OK).isEnabled());

        r.findViewById(R.id.POPUP_RECOMMEND_BUTTON_OK).performClick();
        yes();
        // The second send's sent intent reports RESULT_OK, which must lead to the success toast.
        PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        sent.send(r, Activity.RESULT_OK, null);
        AppHarness.await("sent", () -> r.getString(R.string.SendSMSSuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void callBackIsRequested() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        shadowOf(a).clickMenuItem(R.id.main_menu_item_callback);
        // The call-back menu item asks for confirmation before anything is sent.
        assertEquals(a.getString(R.string.AlertCallbackSendConfirm), AppHarness.lastMessage());
        yes();
        AppHarness.await("call-back answer", () -> AppHarness.lastMessage().equals(a.getString(R.string.AlertCallbackSendSuccess)));
        // The ISCA command must carry LPSRC "1".
        assertEquals("1", h.server.lastReceived("ISCA").getString("LPSRC"));
    }

    @Test
    public void accountPageShowsAccountAndRouteFillsTheOrder() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        ((ViewPager) a.findViewById(R.id.main_pager)).setCurrentItem(CSettings.IDTAB_ACCOUNT);
        AppHarness.idle();
        ListView rows = (ListView) a.findViewById(R.id.MainMenuAccountListView);
        // Four rows are expected: points, phone with order count, promo code and favourite routes.
        AppHarness.await("account rows", () -> rows.getAdapter().getCount() == 4);
        assertTrue(AppHarness.rowOf(rows, a.getString(R.string.Available_points) + ": 120") >= 0);
        // The phone row joins the phone number and the order count with "|".
        assertTrue(AppHarness.rowOf(rows, AppHarness.PHONE + "|" + a.getString(R.string.OrdersCount) + ": 0") >= 0);
        assertTrue(AppHarness.rowOf(rows, a.getString(R.string.PromoCode) + ": P4567") >= 0);
        // The favourite-routes row shows a count of 1 and opens the routes list.
        AppHarness.clickRow(rows, AppHarness.rowOf(rows, a.getString(R.string.FavoriteRoutes) + ": 1"));
        COTAXI_ROUTES_ActivityClass routes = h.next(COTAXI_ROUTES_ActivityClass.class);
        ListView list = (ListView) routes.findViewById(R.id.RoutesListView);
        // Choosing the first route and pressing OK must fill the order's first two addresses with
        // Main Street and Station Road.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ROUTE_RB).performClick();
        routes.findViewById(R.id.RoutesButtonListOK).performClick();
        h.backToMain();
        assertEquals("Main Street", h.order().Address.get(0).Address);
        assertEquals("Station Road", h.order().Address.get(1).Address);
    }

    @Test
    public void settingsAreSavedAndUsed() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        shadowOf(a).clickMenuItem(R.id.main_menu_item_prop);
        COTAXI_Activity_Prop_Class prop = h.next(COTAXI_Activity_Prop_Class.class);
        ((CheckBox) prop.findViewById(R.id.isDisableSound)).setChecked(true);
        ((CheckBox) prop.findViewById(R.id.isAutoAddPoints)).setChecked(false);
        ((CheckBox) prop.findViewById(R.id.isFullScreen)).setChecked(false);
        prop.findViewById(R.id.PropButtonSave).performClick();
        h.backToMain();
        // The getBoolean defaults are the opposite of the expected values, so a key that was never
        // saved fails the check.
        assertTrue(h.app.getSharedPreferences("OTAXI_PREFS_C", Context.MODE_PRIVATE).getBoolean("isDisableSound", false));
        assertFalse(h.app.getSharedPreferences("OTAXI_PREFS_C", Context.MODE_PRIVATE).getBoolean("isAutoAddPoints", true));
        h.pickAddress(0, "Capitol Avenue", true);
        h.sendOrder();
        // With automatic points turned off, the order carries AUTO_POINTS_ADD "0".
        assertEquals("0", h.server.lastReceived("NEWORDER").getString("AUTO_POINTS_ADD"));
        COTaxiActivity again = h.restart();
        assertFalse(CSettings.isFullScreen);
        // After the restart the window must not carry FLAG_FULLSCREEN.
        assertEquals(0, again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void adsAreListedAndRefreshed() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        // Replies are delayed, so the list fills only after the await below.
        h.server.setReplyDelay(1000);
        shadowOf(a).clickMenuItem(R.id.menu_main_activity_ads);
        COTAXI_ADS_ActivityClass ads = h.next(COTAXI_ADS_ActivityClass.class);
        ListView rows = (ListView) ads.findViewById(R.id.ListViewA);
        AppHarness.await("ads", () -> rows.getAdapter().getCount() == 1);
        assertTrue(AppHarness.textOf(rows.getAdapter().getView(0, null, rows)).contains("Night rides|10% off"));
        // A pushed ad is appended as the second row, with its title and text joined by "|" and the
        // quotes kept.
        h.server.pushAds("Airport", "Fixed \"price\" to the airport");
        AppHarness.await("pushed ad", () -> rows.getAdapter().getCount() == 2);
        assertTrue(AppHarness.textOf(rows.getAdapter().getView(1, null, rows)).contains("Airport|Fixed \"price\" to the airport"));
        ads.findViewById(R.id.ButtonListCancel).performClick();
        assertTrue(ads.isFinishing());
    }
}
