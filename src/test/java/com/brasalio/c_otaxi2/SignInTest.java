/*
 * Tests connecting to the chosen taxi service and signing in. A saved phone and code are reused at
 * the next start without the code screen, and are dropped when the device id changes. A wrong
 * code, an unknown promo code and a malformed phone number each produce their own message. A
 * dropped connection moves to the next server port and signs in again. Commands are checked
 * against the JSON lines from h.server.received(), taking the list size before an action so that
 * only the new lines are read.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Connecting, signing in with a code, the wrong-code answers, the phone check, reconnecting. */
public class SignInTest extends AppScenario {
    @Test
    public void signedInCredentialsAreUsedAtTheNextStart() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        // 3 is the socket state a signed-in connection reaches here.
        assertEquals(3, CSettings.SocketState);
        // The title is the chosen service's name.
        assertEquals("Yellow Cab", a.getSupportActionBar().getTitle().toString());

        int before = h.server.received().size();
        h.restart();
        AppHarness.await("sign-in with the saved code", CSettings::GetAuthState);
        List<String> commands = new ArrayList<>();
        List<String> lines = h.server.received();
        // Each recorded line is a JSON object whose CMD field names the command.
        for (String line : lines.subList(before, lines.size())) commands.add(new JSONObject(line).getString("CMD"));
        // PROP must be the first command after the restart, and GETCITY must come before AUTH.
        assertEquals(0, commands.indexOf("PROP"));
        assertTrue(commands.indexOf("GETCITY") < commands.indexOf("AUTH"));
        // AUTH carries the saved phone as ACC.
        assertEquals(AppHarness.PHONE, h.server.lastReceived("AUTH").getString("ACC"));
        android.content.Intent started;
        // Drains the queue of started activities; none of them may be the code screen.
        while ((started = org.robolectric.Shadows.shadowOf(h.app).getNextStartedActivity()) != null)
            assertTrue(started.toString(), !String.valueOf(started.getComponent()).endsWith("Code_Class}"));
    }

    @Test
    public void codeSavedOnAnotherDeviceIsDropped() throws Exception {
        h.startSignedIn();
        h.close();
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) h.app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // A different device id makes the saved code unusable: the login is kept, the password is
        // cleared, no AUTH is sent and the app stays signed out.
        org.robolectric.Shadows.shadowOf(tm).setDeviceId("490154203237518");
        int before = h.server.received().size();
        h.launch();
        AppHarness.await("connected without a code", () -> CSettings.GetActiveUltraTaxi(1) != null && CSettings.GetActiveUltraTaxi(1).isDataLoaded);
        AppHarness.idle();
        assertEquals(AppHarness.PHONE, CSettings.GetActiveUltraTaxi(1).Login);
        assertEquals("", CSettings.GetActiveUltraTaxi(1).Password);
        assertTrue(h.server.received().subList(before, h.server.received().size()).stream().noneMatch(l -> l.contains("\"AUTH\"")));
        assertTrue(!CSettings.GetAuthState());
    }

    @Test
    public void wrongCodesAreRefusedWithTheirMessages() throws Exception {
        h.launch();
        h.chooseService("Springfield", "Yellow Cab");
        COTaxi_Activity_Code_Class code = h.codeScreen();
        // No stored code: result 1.
        assertEquals(code.getString(R.string.LabelNoPassword), AppHarness.lastMessage());

        EditText phone = (EditText) code.findViewById(R.id.EDITTEXT_MOBILE_PHONE);
        EditText pwd = (EditText) code.findViewById(R.id.EDITTEXT_ACCESS_CODE);
        phone.setText(AppHarness.PHONE);
        pwd.setText("1234");
        code.findViewById(R.id.CODE_OK).performClick();
        // Code 1234 for a phone that has requested no code yet gives the phone-not-found message.
        AppHarness.await("result 2", () -> AppHarness.lastMessage().equals(code.getString(R.string.LabelPhoneNoExists)));

        // An unknown promo code: the server refuses, and a code can be asked for again.
        EditText promo = (EditText) code.findViewById(R.id.CODE_PROMO);
        // With an unknown promo code the request is refused, GET becomes enabled again and the
        // server issues no code.
        promo.setText("P0000");
        code.findViewById(R.id.CODE_GET).performClick();
        AppHarness.await("refused code request", () -> code.findViewById(R.id.CODE_GET).isEnabled());
        assertNull(h.server.accessCode(AppHarness.PHONE));
        promo.setText("");

        code.findViewById(R.id.CODE_GET).performClick();
        AppHarness.await("code", () -> h.server.accessCode(AppHarness.PHONE) != null);
        // Picks a code that differs from the issued one: 1111, or 2222 when the issued code is
        // 1111.
        String wrong = h.server.accessCode(AppHarness.PHONE).equals("1111") ? "2222" : "1111";
        pwd.setText(wrong);
        code.findViewById(R.id.CODE_OK).performClick();
        AppHarness.await("result 3", () -> AppHarness.lastMessage().equals(code.getString(R.string.LabelCodeIncorrect)));
        // After an incorrect code, the label goes back to the get-code prompt.
        assertEquals(code.getString(R.string.LabelGetCode), ((android.widget.TextView) code.findViewById(R.id.LABEL_TAXI)).getText().toString());
        assertTrue(!CSettings.GetAuthState());
    }

    @Test
    public void phoneNumberIsCheckedForLengthAndPrefix() throws Exception {
        h.launch();
        h.chooseService("Springfield", "Yellow Cab");
        COTaxi_Activity_Code_Class code = h.codeScreen();
        EditText phone = (EditText) code.findViewById(R.id.EDITTEXT_MOBILE_PHONE);

        // Seven digits fail the length check, and the message names the allowed lengths 11 and 12.
        phone.setText("1555123");
        code.findViewById(R.id.CODE_GET).performClick();
        assertEquals(code.getString(R.string.LabelNoPhoneNumber) + "(11 or 12)", AppHarness.lastMessage());

        // Eleven digits pass the length check, but prefix 1999 is not one of 1555 or 1666.
        phone.setText("19991234567");
        code.findViewById(R.id.CODE_GET).performClick();
        assertEquals(code.getString(R.string.LabelNoPhonePrefix) + "(1555 or 1666)", AppHarness.lastMessage());

        // Twelve digits with the second allowed prefix are accepted: a code is issued and the
        // label shows the wait-for-code text.
        phone.setText("166612345678");
        code.findViewById(R.id.CODE_GET).performClick();
        AppHarness.await("code for the second prefix", () -> h.server.accessCode("166612345678") != null);
        AppHarness.await("code screen told", () -> ((android.widget.TextView) code.findViewById(R.id.LABEL_TAXI)).getText().toString().equals(code.getString(R.string.LabelWaitCode)));
        assertNull(h.server.accessCode("19991234567"));
    }

    @Test
    public void droppedConnectionMovesToTheNextServer() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        // The first port is 18781; after port 0 is closed, the app must reach 18782 with
        // ServerPosition 1.
        assertEquals(18781, h.server.connectedPort());
        h.server.closePort(0);
        AppHarness.await("reconnect", () -> h.server.connectedPort() == 18782 && CSettings.GetAuthState());
        assertEquals(1, CSettings.GetActiveUltraTaxi(1).ServerPosition);
        assertNotNull(h.server.lastReceived("AUTH"));
        // The subtitle is the chosen city.
        assertEquals("Springfield", a.getSupportActionBar().getSubtitle().toString());
    }
}
