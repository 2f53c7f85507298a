/*
 * Sends an order, then plays the dispatcher through the harness server's assignDriver and
 * setTimeToClient. It polls the main screen, the last message, the notification and the sound pool
 * for the app's reaction. Each server change reaches the app only later, so every check of it sits
 * in an await.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

/** The dispatcher's updates of a sent order on the order page, in the messages and the notification. */
public class FollowOrderTest extends AppScenario {
    @Test
    public void assignedDriverIsShownWithTimePhotoAndNotification() throws Exception {
        COTaxiActivity a = h.startWithRoute();
        h.sendOrder();
        int key = h.order().UniKeyWEB;
        h.server.assignDriver(key, "11");
        AppHarness.await("driver message", () -> AppHarness.lastMessage().startsWith(a.getString(R.string.AlertDriver)));
        // No time to client is known yet, so the assignment message holds only the alert and the
        // plate.
        assertEquals(a.getString(R.string.AlertDriver) + " AB 123 C, white sedan", AppHarness.lastMessage());
        assertEquals("AB 123 C, white sedan", ((TextView) a.findViewById(R.id.MainLabelOrder1)).getText().toString());
        AppHarness.await("driver photo", () -> a.findViewById(R.id.MAIN_ORDER_DRIVER_PHOTO).getVisibility() == View.VISIBLE);

        h.server.setTimeToClient(key, 7);
        // Label 2 ends with the wait text, a space, the minutes and then the min unit with no
        // space before it.
        AppHarness.await("time to client", () -> ((TextView) a.findViewById(R.id.MainLabelOrder2)).getText().toString()
                .endsWith(a.getString(R.string.WaitTimeCar) + " 7" + a.getString(R.string.min)));

        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text joins the state label, the state name and the plate with no
        // separators.
        AppHarness.await("notification", () -> String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))
                .equals(a.getString(R.string.LabelOrderState) + "Car assignedAB 123 C, white sedan"));
        // The sound pool is a private static field, read by reflection so its shadow can report
        // what was played.
        SoundPool sounds = org.robolectric.util.ReflectionHelpers.getStaticField(CSettings.class, "ASoundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.blip));
    }

    @Test
    public void driverChangedAndRemovedMessages() throws Exception {
        COTaxiActivity a = h.startWithRoute();
        h.sendOrder();
        int key = h.order().UniKeyWEB;
        // The time is set and awaited first, so the assignment message below includes the arrival
        // part.
        h.server.setTimeToClient(key, 5);
        AppHarness.await("time", () -> h.order().TIMETOCLIENT == 5);
        h.server.assignDriver(key, "13");
        AppHarness.await("assigned", () -> AppHarness.lastMessage().startsWith(a.getString(R.string.AlertDriver)));
        assertEquals(a.getString(R.string.AlertDriver) + " TT 404 A, red hatchback. " + a.getString(R.string.ArrivalAfter) + " 5" + a.getString(R.string.min),
                AppHarness.lastMessage());
        // A second driver key for the same order is reported as a change, not as a new assignment.
        h.server.assignDriver(key, "11");
        AppHarness.await("changed", () -> AppHarness.lastMessage().startsWith(a.getString(R.string.AlertDriverChange)));
        assertEquals(a.getString(R.string.AlertDriverChange) + " AB 123 C, white sedan", AppHarness.lastMessage());
        // A null driver removes the assignment, and the order label goes back to the searching
        // text.
        h.server.assignDriver(key, null);
        AppHarness.await("removed", () -> AppHarness.lastMessage().equals(a.getString(R.string.AlertDriverNoAuto)));
        assertEquals(a.getString(R.string.LabelOrderFindTaxi), ((TextView) a.findViewById(R.id.MainLabelOrder1)).getText().toString());
    }
}
