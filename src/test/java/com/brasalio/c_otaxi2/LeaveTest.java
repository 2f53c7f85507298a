/*
 * Checks the Back-button exit flow: the first Back shows the exit question and its negative button
 * leaves the activity running, and the second Back's positive button must end the process with
 * status 0, clear TNNotifyService.thisActivity, finish the activity and set CSettings.isExitState.
 * A security manager installed before each test turns System.exit into a thrown ExitRequested, and
 * endGuard removes it after each test.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back offers Exit, Cancel and Collapse; Exit stops the service and ends the process. */
public class LeaveTest extends AppScenario {
    /**
     * Status passed to System.exit, recorded by the guard; it stays null when no exit was
     * requested.
     */
    Integer exitStatus;

    /**
     * Thrown from checkExit so that System.exit is refused and the test JVM keeps running.
     */
    static class ExitRequested extends SecurityException {
    }

    @Before
    public void guardExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new ExitRequested();
            }

            // Every other permission check passes, so the guard blocks nothing but exit, including
            // the setSecurityManager(null) call in endGuard.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    @After
    public void endGuard() {
        // Without this, later tests in the same JVM could not exit normally.
        System.setSecurityManager(null);
    }

    @Test
    public void exitStopsServiceAndProcess() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.question_exit), AppHarness.lastMessage());
        // The negative button is Cancel, so the activity must not be finishing.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertTrue(!a.isFinishing());

        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refused exit surfaces as ExitRequested from the work run while idling; catching it
        // lets the checks below inspect the state left at that moment.
        try {
            AppHarness.idle();
        } catch (ExitRequested expected) {
        }
        assertEquals(Integer.valueOf(0), exitStatus);
        assertNull(TNNotifyService.thisActivity);
        assertTrue(a.isFinishing());
        assertTrue(CSettings.isExitState);
    }
}
