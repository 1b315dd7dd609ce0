package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Ways a user moves through the store, library and account screens: tabs, menu rows, rows and buttons by their text. */
abstract class StoreJobTestBase extends AppTestBase {

    /**
     * Robolectric keeps one class loader for every test in the JVM, so the purchase dialog's
     * one-at-a-time guard (a static) could still be set by an earlier test's open dialog; a new
     * app process starts with it clear.
     */
    @Before
    public void clearPurchaseDialogGuard() throws Exception {
        java.lang.reflect.Field guard = com.valsaro.metrorbt.ui.common.DialogRbtPurchase.class.getDeclaredField("isRun");
        guard.setAccessible(true);
        guard.set(null, false);
    }

    /** Signs a MetroPCS subscriber of the standard plan in from the splash screen and opens the main screen. */
    MainActivity openMainScreen(int credits) throws Exception {
        return openMainScreen(STANDARD, credits);
    }

    /** Signs a MetroPCS subscriber of the plan holding that many credits in from the splash screen and opens the main screen. */
    MainActivity openMainScreen(String billingPlanId, int credits) throws Exception {
        return launch(signIn(ServerControl.addSubscriber(server, MSISDN, METRO_PCS, billingPlanId, credits)));
    }

    /** Taps the Store tab of the main screen's tab bar. */
    static void openStoreTab(MainActivity main) {
        tap(MainScreenNavigationTest.mainView(main, R.id.scrollView), main.getString(R.string.tab_bar_menu_title_store));
    }

    /** Opens the side menu and taps the lower list's row with the given title. */
    <T extends Activity> T sideMenu(MainActivity main, int titleId) throws Exception {
        main.findViewById(R.id.btnMenu).performClick();
        waitFor("the side menu", main::getIsSideMenuOpen);
        ListView menu = main.findViewById(R.id.lvSideMenu2);
        tapRow(menu, main.getString(titleId));
        return nextScreen();
    }

    /** Waits for the screen the app starts next and opens it as the system would. */
    <T extends Activity> T nextScreen() throws Exception {
        final Intent[] next = new Intent[1];
        // Intents for other apps (no component of this app) are left to the device.
        waitFor("the next screen", () -> (next[0] = nextStartedActivity()) != null && next[0].getComponent() != null);
        return launch(next[0]);
    }

    /** Waits for the row of a list or grid that shows the text, and taps it. */
    void tapRow(AdapterView<?> list, String text) throws InterruptedException {
        final View[] row = new View[1];
        final int[] position = new int[1];
        waitFor("a row showing " + text, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                row[0] = list.getAdapter().getView(i, null, list);
                position[0] = i;
                if (find(row[0], text) != null) return true;
            }
            return false;
        });
        if (row[0].hasOnClickListeners()) row[0].performClick();
        else list.performItemClick(row[0], position[0], position[0]);
    }

    /** Taps the shown view with the text, or the nearest clickable view holding it. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("nothing shows " + text + " in " + texts(root), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts a user sees under a view, adapter rows included. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static List<String> texts(Activity a) {
        return texts(a.findViewById(android.R.id.content));
    }

    /** The dialog on top, once it shows. */
    Dialog dialog() throws InterruptedException {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog showing the text (a progress dialog may have come and gone above it). */
    Dialog dialogShows(String text) throws InterruptedException {
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog showing " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a button of the alert dialog on top, once one with that button shows. */
    void press(int which) throws InterruptedException {
        final AlertDialog[] top = new AlertDialog[1];
        waitFor("a dialog with the button", () -> {
            top[0] = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(which) != null
                        && ((AlertDialog) d).getButton(which).getVisibility() == View.VISIBLE) top[0] = (AlertDialog) d;
            }
            return top[0] != null;
        });
        top[0].getButton(which).performClick();
        waitFor("the dialog to close", () -> !top[0].isShowing());
    }

    void confirm() throws InterruptedException {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void assertShows(Activity a, String text) {
        assertEquals(text + " in " + texts(a), true, texts(a).stream().anyMatch(t -> t.contains(text)));
    }
}
