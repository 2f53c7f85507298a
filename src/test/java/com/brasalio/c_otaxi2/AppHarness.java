package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.DispatchStandIn;

/**
 * Runs the app as Android and a phone would: the launcher intent, the service that the main screen
 * starts, a device id and a GPS fix, against the stand-in dispatch server on loopback.
 */
public class AppHarness {
    public static final String PHONE = "15551234567";
    public final DispatchStandIn server;
    public final Application app;
    public ActivityController<COTaxiActivity> main;
    public ServiceController<TNNotifyService> service;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final java.util.Set<ActivityController<? extends Activity>> paused = new java.util.HashSet<>();

    public AppHarness() throws Exception {
        server = DispatchStandIn.get();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Set before any screen starts, so the app finds a device id from the first launch.
        shadowOf(tm).setDeviceId("356938035643809");
    }

    /** Starts the app from its launcher intent and creates the service it starts. */
    public COTaxiActivity launch() {
        // TNNotifyService.onBind returns null, so Android never connects the main screen's binding.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TNNotifyService.class));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(COTaxiActivity.class, launcher).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // No flags, start id 1, as a first start of the service.
        service = Robolectric.buildService(TNNotifyService.class, started).create().startCommand(0, 1);
        return main.get();
    }

    /** A GPS fix at the given point, delivered as the phone's location provider would. */
    public void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper while the app's threads and sockets work, until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Up to 20 s, checking every 50 ms; the main looper is idled each round so that work the
        // app's threads post to it runs between checks.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        // One last check after the deadline, so the failure names what was awaited.
        idle();
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** The next activity the app started, created and resumed as Android would. */
    public <T extends Activity> T next(Class<T> type) throws Exception {
        await("start of " + type.getSimpleName(), () -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
        });
        Intent i = shadowOf(app).getNextStartedActivity();
        // The main screen is paused before the new one is set up, in the order Android uses.
        if (COTaxiActivity.thisActivity != null) main.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, i).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Back on the main screen after another screen closed: it resumes before the other is destroyed. */
    public COTaxiActivity backToMain() {
        // paused holds controllers already paused, so no screen is paused twice; Set.add returns
        // false for one already in.
        for (ActivityController<? extends Activity> c : screens)
            if (c.get().isFinishing() && paused.add(c)) c.pause();
        if (COTaxiActivity.thisActivity == null) main.resume();
        closeScreens(false);
        return main.get();
    }

    /** The screen leaves the front, as when the phone's screen turns off, and later comes back. */
    public void pause(Activity a) {
        for (ActivityController<? extends Activity> c : screens) if (c.get() == a && paused.add(c)) c.pause();
    }

    public void resume(Activity a) {
        for (ActivityController<? extends Activity> c : screens) if (c.get() == a && paused.remove(c)) c.resume();
    }

    /** First start: the select-city dialog, the city list, the service list, as a user taps them. */
    public void chooseService(String city, String service) throws Exception {
        await("select-city dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_BUTTON_OK) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.DIALOG_BUTTON_OK).performClick();
        COTaxi_Activity_CityList_Class cities = next(COTaxi_Activity_CityList_Class.class);
        ListView list = (ListView) cities.findViewById(R.id.ListViewA);
        await("cities", () -> rowOf(list, city) >= 0);
        clickRow(list, rowOf(list, city));
        // If the city screen is still open, the tap opened the service list; that screen's result
        // is handed back to the city screen by hand.
        if (!cities.isFinishing()) {
            COTaxi_Activity_LPSrcList_Class services = next(COTaxi_Activity_LPSrcList_Class.class);
            ListView slist = (ListView) services.findViewById(R.id.ListViewA);
            await("services", () -> rowOf(slist, service) >= 0);
            clickRow(slist, rowOf(slist, service));
            shadowOf(cities).receiveResult(shadowOf(cities).getNextStartedActivityForResult().intent,
                    shadowOf(services).getResultCode(), shadowOf(services).getResultIntent());
        }
        assertTrue(cities.isFinishing());
        backToMain();
    }

    /** The code screen that opens after a service is chosen, once the server's settings are in. */
    public COTaxi_Activity_Code_Class codeScreen() throws Exception {
        COTaxi_Activity_Code_Class code = next(COTaxi_Activity_Code_Class.class);
        // The code screen is used only after the selected service has loaded its data.
        AppHarness.await("connection", () -> CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra).isDataLoaded);
        return code;
    }

    /** The code screen: the phone, a code from the stand-in, the code typed in. */
    public void signIn() throws Exception {
        signIn(codeScreen());
    }

    public void signIn(COTaxi_Activity_Code_Class code) throws Exception {
        ((EditText) code.findViewById(R.id.EDITTEXT_MOBILE_PHONE)).setText(PHONE);
        code.findViewById(R.id.CODE_GET).performClick();
        await("access code", () -> server.accessCode(PHONE) != null);
        ((EditText) code.findViewById(R.id.EDITTEXT_ACCESS_CODE)).setText(server.accessCode(PHONE));
        code.findViewById(R.id.CODE_OK).performClick();
        await("sign-in", code::isFinishing);
        backToMain();
        // POINTS above 0 is taken as the account info having arrived.
        await("account info", () -> CSettings.GetAuthState() && CSettings.GetActiveUltraTaxi(1).POINTS > 0);
    }

    /** A first start through to the signed-in main screen with Springfield's Yellow Cab. */
    public COTaxiActivity startSignedIn() throws Exception {
        launch();
        chooseService("Springfield", "Yellow Cab");
        signIn();
        // The sign-in's later replies: GETORDERS' refresh brings the requirement and tariff rows;
        // GETROUTES' reply refreshes no page, so the account page must open after it.
        await("order page rows and routes",
                () -> orderRows().getAdapter().getCount() == 7 && !CSettings.GetActiveUltraTaxi(1).Routes.isEmpty());
        clearStarted();
        return main.get();
    }

    public ListView orderRows() {
        return (ListView) main.get().findViewById(R.id.MainMenuListView);
    }

    public TOrder order() {
        return CSettings.GetActiveUltraTaxi(1).GetDisplayOrder();
    }

    /** The order page's From (row 0) or Where (row 1) address, picked from the nearby objects. */
    public COTAXI_Activity_Address_Class pickAddress(int row, String object, boolean ok) throws Exception {
        clickRow(orderRows(), row);
        COTAXI_Activity_Address_Class screen = next(COTAXI_Activity_Address_Class.class);
        ListView objects = (ListView) screen.findViewById(R.id.ADDRESS_OBJECTS);
        await("nearby objects", () -> rowOf(objects, object) >= 0);
        clickRow(objects, rowOf(objects, object));
        if (ok) {
            screen.findViewById(R.id.ADDRESS_OK).performClick();
            backToMain();
        }
        return screen;
    }

    /** A signed-in start with From and Where set from the stand-in's objects. */
    public COTaxiActivity startWithRoute() throws Exception {
        startSignedIn();
        pickAddress(0, "Capitol Avenue", true);
        pickAddress(1, "Station Road", true);
        return main.get();
    }

    /** Makes the order through the order page's button and its confirmation. */
    public void sendOrder() throws Exception {
        main.get().findViewById(R.id.MainMakeOrder).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // UniKeyWEB 0 means no order yet, so a non-zero key shows the order was accepted.
        await("order on the order page", () -> order().UniKeyWEB != 0);
    }

    /** The row of the list whose text holds the given text, or -1. */
    public static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh with no convertView, so rows off screen are matched too.
            View row = list.getAdapter().getView(i, null, list);
            if (textOf(row).contains(text)) return i;
        }
        return -1;
    }

    public static String shadowMessage(android.app.AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The message of the newest alert dialog, "" when none. */
    public static String lastMessage() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowMessage(d);
    }

    public static String textOf(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(textOf(((ViewGroup) v).getChildAt(i))).append('|');
        return b.toString();
    }

    /** The app's process ends and the user starts it again: only what it saved is left. */
    public COTaxiActivity restart() {
        close();
        return launch();
    }

    /** Drops activities started on the way that the test does not follow. */
    public void clearStarted() {
        // Drains the queue of started activities.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    public static void clickRow(ListView list, int position) {
        // A ListView has no row views to click until it is measured and laid out; 480 by 800
        // pixels gives it that size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(list).performItemClick(position);
    }

    /** Ends the screens that finished (or all of them), as Android destroys them. */
    private void closeScreens(boolean all) {
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            if (all || c.get().isFinishing()) {
                if (paused.add(c)) c.pause();
                c.stop().destroy();
                screens.remove(c);
            }
        }
        idle();
    }

    /** Stops what the app left running, so that the next test starts as a fresh process would. */
    public void close() {
        // The socket threads are let finish, so that no reply they read reaches a screen after it closed.
        List<Thread> threads = new ArrayList<>();
        // The threads are gathered while each connection is stopped, then joined for up to 2 s
        // each, so the waits overlap.
        if (CSettings.UltraTaxi != null)
            for (TUltraTaxi t : CSettings.UltraTaxi) {
                CNetThread net = org.robolectric.util.ReflectionHelpers.getField(t, "TCPThread");
                if (net != null && net.t != null) threads.add(net.t);
                t.StopTCPThread();
            }
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
            }
        }
        CSettings.stopTimer();
        closeScreens(true);
        if (main != null) main.pause().stop().destroy();
        idle();
        // Static fields outlive the screens in the same process, so each is put back to its
        // starting value before the next test.
        CSettings.isLoadSettings = false;
        CSettings.isFullScreen = true;
        CSettings.isADSsend = false;
        CSettings.isSentCurrentAddressByPos = false;
        CSettings.InitMainActivityFirst = true;
        CSettings.RETURN_ACTIVITY_CODE = 0;
        CSettings.LocationCur = null;
        CSettings.LastLat = 0;
        CSettings.LastLon = 0;
        CSettings.SocketState = CSettings.State_Socket_Disabled;
        CSettings.gpsSatsAvailable = 0;
        CSettings.DriverLat = 0;
        CSettings.DriverLon = 0;
        CSettings.InitTab = CSettings.IDTAB_ORDER;
        CSettings.AccountPasswordsList = new TAccount();
        COTaxiActivity.thisActivity = null;
        TNNotifyService.thisActivity = null;
        COTAXI_ADS_ActivityClass.athis = null;
        COTAXI_TapDriverDialog_ActivityClass.ADTapDriver = null;
        COTaxi_Activity_Code_Class.thisActivity = null;
    }
}
