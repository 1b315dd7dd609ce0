/*
 * Drives the account screens under Robolectric against the stub server and checks both what they
 * show and the subscriber's state on the server, read through ServerControl and
 * ServerControlStore. reservationsOf gives two flags, the reserved unsubscription and then the
 * reserved downgrade, so [true, false] means only an unsubscription is reserved. Reservations are
 * made either through the screens or directly on the server; a change made directly on the server
 * reaches the app only after the account is fetched again.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlStore;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.sub.AccountsActivity;
import com.valsaro.metrorbt.ui.sub.ListenAccountActivity;
import com.valsaro.metrorbt.ui.sub.UnSubscribeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class AccountScreensTest extends StoreJobTestBase {

    /** D10: a free-plan account's overview offers both plans; the standard upgrade is charged, unpaid, and the plan stays. */
    @Test
    public void overviewAndUnpaidUpgrade() throws Exception {
        MainActivity main = openMainScreen(FREEMIUM, 0);
        AccountsActivity accounts = sideMenu(main, R.string.main_side_menu_title_accounts);
        assertShows(accounts, "214-555-0101");
        // The account on the free plan is expected to show the premium upgrade row as well as the
        // standard one.
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.llUpgradePremium).getVisibility());
        // The button is found by its label text within the screen's content view.
        tap(accounts.findViewById(android.R.id.content), accounts.getString(R.string.label_llUpgradeStandard));
        confirm();
        // The toast for an insufficient deposit is the only sign that the server refused the
        // charge.
        waitFor("the upgrade's answer", () -> accounts.getString(R.string.popup_upgrade_insufficient_deposit_toast_msg).equals(ShadowToast.getTextOfLatestToast()));
        // The failed charge leaves the server-side plan on FREEMIUM.
        assertEquals(FREEMIUM, ServerControlStore.billingPlanOf(server, MSISDN));
    }

    /** D11: my account, reached from the account row, withdraws a reserved unsubscription and then a reserved downgrade on the server. */
    @Test
    public void withdrawReservedUnsubscribeAndDowngrade() throws Exception {
        // The subscriber starts on STANDARD with an unsubscription already reserved, so my account
        // opens showing the reservation info.
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        ServerControlStore.reserve(server, MSISDN, true, false);
        MainActivity main = openMainScreen(0);
        AccountsActivity accounts = sideMenu(main, R.string.main_side_menu_title_accounts);
        accounts.findViewById(R.id.llPeople).performClick();
        ListenAccountActivity account = nextScreen();
        assertEquals(View.VISIBLE, account.findViewById(R.id.llLevelReserveInfo).getVisibility());
        tap(account.findViewById(android.R.id.content), account.getString(R.string.listen_account_btn_withdrawal_opt_out));
        // Withdrawing clears both flags, and the subscriber's status on the server returns to
        // SUBSCRIBED.
        waitFor("the unsubscription withdrawn", () -> ServerControlStore.reservationsOf(server, MSISDN).equals(List.of(false, false)));
        assertEquals("SUBSCRIBED", ServerControl.subscriptionStatusOf(server, MSISDN));
        // Confirming the dialog shown afterwards lets my account refresh and hide the reservation
        // info.
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor("my account without a reservation", () -> account.findViewById(R.id.llLevelReserveInfo).getVisibility() == View.GONE);
        assertShows(account, account.getString(R.string.listen_account_btn_opt_out));

        // Reserved directly on the server, so the app learns of it only when the accounts screen
        // is opened again.
        ServerControlStore.reserve(server, MSISDN, false, true); // a downgrade reserved meanwhile
        AccountsActivity again = sideMenu(main, R.string.main_side_menu_title_accounts);
        // My account is opened only after the app's account shows the downgrade, so the screen
        // shows the new reservation.
        waitFor("the account refreshed", () -> ListenApp.instance().getAccount().isDowngradingReserved());
        again.findViewById(R.id.llPeople).performClick();
        ListenAccountActivity downgrading = nextScreen();
        assertEquals(View.VISIBLE, downgrading.findViewById(R.id.llLevelReserveInfo).getVisibility());
        tap(downgrading.findViewById(android.R.id.content), downgrading.getString(R.string.listen_account_btn_withdrawal_opt_out));
        waitFor("the downgrade withdrawn", () -> ServerControlStore.reservationsOf(server, MSISDN).equals(List.of(false, false)));
    }

    /** A20: the unsubscribe screen, which the host starts after sign-in (no screen of the app does), reserves an unsubscription (No, confirmed twice) and a downgrade (Yes) on the server. */
    @Test
    public void unsubscribeScreenReservesUnsubscriptionAndDowngrade() throws Exception {
        MainActivity main = openMainScreen(0);
        // Started directly from an intent, since no screen of the app opens it.
        UnSubscribeActivity unsubscribe = launch(new Intent(main, UnSubscribeActivity.class));
        // No leads through two confirmations, which reserve the unsubscription and set the status
        // to WAITING_UNSUBSCRIPTION.
        unsubscribe.findViewById(R.id.btnNo).performClick();
        confirm();
        confirm();
        waitFor("the unsubscription reserved", unsubscribe::isFinishing);
        assertEquals(List.of(true, false), ServerControlStore.reservationsOf(server, MSISDN));
        assertEquals("WAITING_UNSUBSCRIPTION", ServerControl.subscriptionStatusOf(server, MSISDN));

        UnSubscribeActivity downgrade = launch(new Intent(main, UnSubscribeActivity.class));
        // Yes needs one confirmation; it adds the downgrade while the earlier unsubscription stays
        // reserved, giving [true, true].
        downgrade.findViewById(R.id.btnYes).performClick();
        confirm();
        waitFor("the downgrade reserved", downgrade::isFinishing);
        assertEquals(List.of(true, true), ServerControlStore.reservationsOf(server, MSISDN));
    }
}
