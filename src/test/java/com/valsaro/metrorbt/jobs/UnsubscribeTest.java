/*
 * Runs the A12 unsubscribe flow. A suspended account with ApplePass billing opens
 * IAPSuspendedUserActivity, and declining there leads to FreemiumActivity. Its unsubscribe button
 * updates the server and shows an RNAlertDialog. The dialog's positive button ends the process, so
 * ExitTrap is installed around that one click to stop the JVM from exiting and to record the
 * request.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.FreemiumActivity;
import com.valsaro.metrorbt.ui.intro.IAPSuspendedUserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

public class UnsubscribeTest extends SuspendedAccountTestBase {

    /** Stops System.exit and remembers that the app asked for it. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Set before the exception is thrown, and read after the old security manager is back.
         */
        boolean exitRequested;

        @Override
        public void checkExit(int status) {
            exitRequested = true;
            // Throwing refuses the exit, so the test JVM keeps running.
            throw new SecurityException("exit " + status);
        }

        /**
         * Allows every other permission check, so the trap blocks nothing but exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    /** A12: from the freemium screen, unsubscribing ends the subscription, says goodbye and closes the app. */
    @Test
    public void unsubscribesFromTheFreemiumScreen() throws Exception {
        IAPSuspendedUserActivity suspended = launch(startWithAccountIn("SUSPENDED", "ApplePass"));
        // Tapping before the listeners are attached would do nothing.
        waitFor("the screen's buttons", () -> suspended.findViewById(R.id.btn_no_thank_you).hasOnClickListeners());
        suspended.findViewById(R.id.btn_no_thank_you).performClick();
        FreemiumActivity freemium = launch(nextScreen("the freemium screen"));

        freemium.findViewById(R.id.btn_unsubscribe).performClick();
        // The goodbye popup only shows after the server has answered, so the status can be checked
        // right after.
        waitFor("the goodbye popup", () -> ShadowDialog.getLatestDialog() instanceof RNAlertDialog);
        assertEquals("UNSUBSCRIBED", ServerControl.subscriptionStatusOf(server, MSISDN));

        SecurityManager old = System.getSecurityManager();
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs any work posted by the click while the trap is still installed.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally so that later tests run without the trap.
            System.setSecurityManager(old);
        }
        assertTrue(trap.exitRequested);
        assertTrue(freemium.isFinishing());
    }
}
