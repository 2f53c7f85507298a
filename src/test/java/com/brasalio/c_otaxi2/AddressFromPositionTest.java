/*
 * Checks the two ways a position becomes an address through the server. A GPS position makes the
 * app send GET_ADDR_BY_COORD, and the reply fills the display order's first address and its
 * order-page row. A tap at the centre of the map point screen fills the address screen through its
 * activity result, and OK saves that address as the order's last one. The first test also checks
 * that destroying the service removes its location and GPS status listeners.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/** The pickup address from a GPS fix and from a point on the map, through the server (WEBGABP 1). */
public class AddressFromPositionTest extends AppScenario {
    @Test
    public void gpsFixFillsThePickupAddress() throws Exception {
        h.startSignedIn();
        h.fix(39.7995, -89.6460);
        // The address comes back over the socket, so the test waits for it instead of reading it
        // at once.
        AppHarness.await("pickup address", () -> h.order().Address.size() > 0);
        assertEquals("Main Street", h.order().Address.get(0).Address);
        assertEquals("15", h.order().Address.get(0).House);
        assertEquals("39.7995", h.server.lastReceived("GET_ADDR_BY_COORD").getString("LAT"));
        // Row 0 is the pickup row; its text joins city, street and house with commas.
        assertEquals(0, AppHarness.rowOf(h.orderRows(), "Springfield, Main Street, 15"));

        // When Android ends the service, the GPS is let go.
        LocationManager lm = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getGpsStatusListeners().size());
        h.service.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(lm).getGpsStatusListeners().isEmpty());
    }

    @Test
    public void pointOnTheMapFillsTheAddressScreen() throws Exception {
        h.startSignedIn();
        h.fix(39.8020, -89.6530);
        // Row 1 opens the address screen for the Where address.
        AppHarness.clickRow(h.orderRows(), 1);
        COTAXI_Activity_Address_Class address = h.next(COTAXI_Activity_Address_Class.class);
        address.findViewById(R.id.ADDRESS_MAP_POINT).performClick();
        COTaxi_Activity_SetMapPoint_Class point = h.next(COTaxi_Activity_SetMapPoint_Class.class);
        MapView map = (MapView) point.findViewById(R.id.MapSetAddressPointOSM);
        // Centres the map on the point so that a tap at the middle of the view lands on it.
        map.getController().setCenter(new org.osmdroid.util.GeoPoint(39.8020, -89.6530));
        AppHarness.idle();
        MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                map.getWidth() / 2f, map.getHeight() / 2f, 0);
        // The tap is handed to each overlay as a confirmed single tap, with no touch dispatch
        // through the view.
        for (Overlay o : map.getOverlays()) o.onSingleTapConfirmed(tap, map);
        // Waits on the map screen's STREET field, which is filled once the server has answered for
        // the tapped point.
        AppHarness.await("address of the point", () -> "Station Road".equals(org.robolectric.util.ReflectionHelpers.getField(point, "STREET")));
        point.findViewById(R.id.MapSetAddressPointOSM_OK).performClick();
        // Passes the map screen's result back to the address screen as Android does on return.
        // This runs onActivityResult and its branch that sets street and house.
        org.robolectric.Shadows.shadowOf(address).receiveResult(org.robolectric.Shadows.shadowOf(address).getNextStartedActivityForResult().intent,
                org.robolectric.Shadows.shadowOf(point).getResultCode(), org.robolectric.Shadows.shadowOf(point).getResultIntent());
        assertEquals("Station Road", ((EditText) address.findViewById(R.id.ADDRESS_STREET)).getText().toString());
        assertEquals("12", ((EditText) address.findViewById(R.id.ADDRESS_HOUSE)).getText().toString());
        address.findViewById(R.id.ADDRESS_OK).performClick();
        h.backToMain();
        // SaveAddress puts a Where address in slot 1 or the last slot, so the last element holds
        // it here.
        assertEquals("Station Road", h.order().Address.get(h.order().Address.size() - 1).Address);
        // The coordinates come from the map result and are checked to within 0.001 degrees.
        assertEquals(39.802, h.order().Address.get(h.order().Address.size() - 1).lat, 1e-3);
    }
}
