/*
 * Checks the first-run choice of city and service: what is stored in the app's preferences, that
 * GETCITY is sent and the socket reaches the connected state, and how the city list orders and
 * fills its rows. Each test starts with h.launch. The reply delay or GPS fix set on the harness
 * beforehand decides what the city list sees when it opens.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;

/** The city list by distance with its services; the choice saved and its server connected. */
public class CityListTest extends AppScenario {
    @Test
    public void choosingCityAndServiceSavesAndConnects() throws Exception {
        h.launch();
        h.chooseService("Springfield", "Green Taxi");
        SharedPreferences prefs = h.app.getSharedPreferences("OTAXI_PREFS_C", Context.MODE_PRIVATE);
        // A default of -1 makes a missing key fail instead of passing as 0, and the three keys
        // hold the ids that chooseService picked.
        assertEquals(1, prefs.getInt("PrefKEYUltra", -1));
        assertEquals(2, prefs.getInt("PrefLPSrc", -1));
        assertEquals(7, prefs.getInt("PrefCity", -1));
        // A sent GETCITY alone is not enough, so the wait also needs the socket state to reach
        // connected.
        AppHarness.await("GETCITY on the full session", () -> h.server.lastReceived("GETCITY") != null && CSettings.SocketState == CSettings.State_Socket_Connect);
        assertEquals("Green Taxi", h.main.get().getSupportActionBar().getTitle().toString());
        assertEquals("Springfield", h.main.get().getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void citiesAreSortedByDistanceWithTheirServices() throws Exception {
        h.launch();
        // With this fix the nearer city is listed first, and each row shows its distance, 84 km
        // for the second row.
        h.fix(39.40, -88.79);
        AppHarness.await("select-city dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_BUTTON_OK).performClick();
        COTaxi_Activity_CityList_Class cities = h.next(COTaxi_Activity_CityList_Class.class);
        ListView list = (ListView) cities.findViewById(R.id.ListViewA);
        // A row count alone could pass before the services arrive, so the wait also needs the
        // first city's service to show in a row.
        AppHarness.await("both cities", () -> list.getAdapter().getCount() == 2 && AppHarness.rowOf(list, "Shelby Taxi") >= 0);
        String first = AppHarness.textOf(list.getAdapter().getView(0, null, list));
        String second = AppHarness.textOf(list.getAdapter().getView(1, null, list));
        assertTrue(first, first.startsWith("Shelbyville|Shelby Taxi|"));
        // All the services of one city share a single row, joined with ", ".
        assertTrue(second, second.startsWith("Springfield|Yellow Cab, Green Taxi|"));
        assertTrue(second, second.contains("84 km"));
    }

    @Test
    public void cityListOpenedBeforeTheCitiesArriveFillsItself() throws Exception {
        // The 1.5 s delay lets the list open before the cities arrive, so it starts empty and must
        // fill itself when they come, without being reopened.
        h.server.setReplyDelay(1500);
        h.launch();
        AppHarness.await("select-city dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_BUTTON_OK).performClick();
        COTaxi_Activity_CityList_Class cities = h.next(COTaxi_Activity_CityList_Class.class);
        ListView list = (ListView) cities.findViewById(R.id.ListViewA);
        assertEquals(0, list.getAdapter().getCount());
        AppHarness.await("both cities", () -> list.getAdapter().getCount() == 2);
    }
}
