/*
 * Drives the map page of a signed-in app that has a stored route, under a Russian default locale
 * where decimals are written with a comma. Coordinates the app sends to the server must still
 * parse with Double.parseDouble. The test checks the connection icon, the speed label and the
 * clock, the drivers requested for the visible area, the route returned for a new order, and the
 * assigned driver shown on the driver button and polled for position.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;

/** The map page with its marks, the drivers in view, the order's route and driver, and its status row. */
public class MapTest extends AppScenario {
    /**
     * Sends a single ACTION_DOWN at (1,1) with no matching UP, which is enough for listeners that
     * act on the down event.
     */
    static void touch(ImageView v) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Icons are compared by the resource id their drawable was created from.
     */
    static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private Locale locale;

    /** A phone set to a language that writes decimals with a comma. */
    @Before
    public void commaLocale() {
        // Saves the default so restoreLocale can put it back; otherwise ru-RU would leak into
        // later tests in the same JVM.
        locale = Locale.getDefault();
        Locale.setDefault(new Locale("ru", "RU"));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void mapShowsDriversRouteAndTheOrdersDriver() throws Exception {
        COTaxiActivity a = h.startWithRoute();
        ((ViewPager) a.findViewById(R.id.main_pager)).setCurrentItem(CSettings.IDTAB_MAP);
        MainMapFragment_OSM map = (MainMapFragment_OSM) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainMapFragment_OSM).findFirst().get();
        h.fix(39.7817, -89.6501);
        assertEquals(R.drawable.server_connect, image((ImageView) a.findViewById(R.id.ImageSocket)));
        // With no movement the speed label reads 0 followed by the unit label.
        assertEquals("0" + a.getString(R.string.LabelSpeed), ((TextView) a.findViewById(R.id.MainKmH)).getText().toString());
        AppHarness.await("clock", () -> ((TextView) a.findViewById(R.id.CurrentTimeText)).getText().length() > 0);

        touch((ImageView) a.findViewById(R.id.MAIN_BUTTON_ME));
        touch((ImageView) a.findViewById(R.id.MAIN_BUTTON_DRIVER));

        // Three drivers are expected in view once the "me" and driver buttons have been touched.
        AppHarness.await("drivers in view", () -> map.DriversListItemizedOverlay.size() == 3);
        // A tolerance of 1 degree accepts any top edge near the fix; parseDouble itself fails if
        // the value was written with a comma.
        assertEquals(39.78, Double.parseDouble(h.server.lastReceived("GETDRIVERPOS").getString("LAT_TOP")), 1);

        h.sendOrder();
        assertEquals(39.782, Double.parseDouble(h.server.lastReceived("NEWORDER").getJSONArray("Address").getJSONObject(0).getString("LAT")), 1e-5);
        AppHarness.await("route", () -> map.RoutePreCalcOverlay != null);
        List<GeoPoint> route = map.RoutePreCalcOverlay.getActualPoints();
        // The route has two points, and the second is the destination at 39.802, -89.653.
        assertEquals(2, route.size());
        assertEquals(39.802, route.get(1).getLatitude(), 1e-5);
        assertEquals(-89.653, route.get(1).getLongitude(), 1e-5);

        h.server.assignDriver(h.order().UniKeyWEB, "12");
        AppHarness.await("driver on the order", () -> h.order().GOV_NUMBER.length() > 0);
        ImageView driverButton = (ImageView) a.findViewById(R.id.MAIN_BUTTON_DRIVER);
        touch(driverButton);
        // Once a driver is assigned, touching the button turns on MapDriverAllow and switches the
        // icon to the yellow taxi.
        assertTrue(CSettings.MapDriverAllow);
        assertEquals(R.drawable.button_taxi_yellow, image(driverButton));
        // DriverLat stays 0 until a driver position has been received.
        AppHarness.await("driver position (GETDRV)", () -> CSettings.DriverLat != 0);
        assertEquals(39.78, CSettings.DriverLat, 1e-5);
    }
}
