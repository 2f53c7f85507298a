/*
 * Checks the first start and the server list. A fresh launch shows three pages and a title asking
 * for a service; once the list of one service and two cities has loaded and its progress dialog
 * has closed, a select-city dialog appears. If the list cannot be fetched, an alert with
 * NoServerConnection offers Repeat, and pressing it after the list is available again loads it.
 * When the list is unavailable but an earlier signed-in run saved one, the app signs in with the
 * saved list.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start, the server list and the select-city dialog; the Repeat/Exit dialog on failure. */
public class StartTest extends AppScenario {
    @Test
    public void startShowsThreePagesAndAsksForCity() throws Exception {
        COTaxiActivity a = h.launch();
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Choose a taxi service", a.getSupportActionBar().getTitle().toString());
        // The select-city dialog is recognised by its DIALOG_INFO view.
        AppHarness.await("select-city dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_INFO) != null);
        TextView info = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_INFO);
        assertEquals(a.getString(R.string.SelectCityInfo), info.getText().toString());
        assertEquals(1, CSettings.UltraTaxi.size());
        assertEquals(2, CSettings.UltraCities.size());
        // The loading progress dialog is found among all shown dialogs; it must carry the loading
        // message and be closed by now.
        android.app.ProgressDialog loading = (android.app.ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof android.app.ProgressDialog).findFirst().get();
        assertEquals(a.getString(R.string.ProgressServersLoading), org.robolectric.Shadows.shadowOf(loading).getMessage().toString());
        assertTrue(!loading.isShowing());
    }

    @Test
    public void serverListFailureOffersRepeat() throws Exception {
        h.server.setServerListAvailable(false);
        h.launch();
        AppHarness.await("connection error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.app.getString(R.string.NoServerConnection), AppHarness.shadowMessage(error));
        // No services are known after the failed fetch.
        assertTrue(CSettings.UltraTaxi.isEmpty());

        // The list is made available again before Repeat is pressed, so the retry can succeed.
        h.server.setServerListAvailable(true);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await("server list after Repeat", () -> CSettings.UltraTaxi.size() == 1);
        AppHarness.await("select-city dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_INFO) != null);
        // The select-city dialog shown after Repeat must have its OK button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_BUTTON_OK));
    }

    @Test
    public void unreadableServerListFallsBackToTheSavedOne() throws Exception {
        h.startSignedIn();
        h.close();
        // A new process: only what was saved is left.
        CSettings.UltraTaxi.clear();
        h.server.setServerListAvailable(false);
        h.launch();
        AppHarness.await("sign-in with the saved server list", CSettings::GetAuthState);
        // Only the saved list can supply the single service here.
        assertEquals(1, CSettings.UltraTaxi.size());
    }
}
