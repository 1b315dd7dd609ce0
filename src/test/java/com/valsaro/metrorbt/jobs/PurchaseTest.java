/*
 * Runs store purchase flows end to end against the stub server: each test opens the main screen
 * through the shared base, moves through store screens with taps, and checks both the dialogs
 * shown and the server's record of tones and credits. The number passed to openMainScreen matches
 * the credit balance each test then expects, so a song or status bought lowers it by one. Dialogs
 * are found by their text and dismissed with confirm before the next step.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlStore;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.sub.CreditsHistoryActivity;
import com.valsaro.metrorbt.ui.sub.GetCreditsActivity;

import org.junit.Test;

import java.util.List;

/**
 * Uses the helpers of StoreJobTestBase for opening screens, tapping list rows by text, waiting and
 * reading dialogs.
 */
public class PurchaseTest extends StoreJobTestBase {

    /** D4: a song and then a status bought with the account's credits; a song that costs more than is left gets only the carrier's note. */
    @Test
    public void buyToneAndStatusWithCredits() throws Exception {
        MainActivity main = openMainScreen(2);
        openStoreTab(main);
        tapRow(main.findViewById(R.id.moreMusicListView), "Pop");
        Activity pop = nextScreen();
        waitFor("the pop songs", () -> texts(pop).contains("Golden Hour Drive"));
        pop.findViewById(R.id.rlGetInNowBtn).performClick();
        // The offer dialog is found by the song's title; its texts must name the song, the credits
        // line and the price heading.
        List<String> offer = texts(dialogShows("Golden Hour Drive").getWindow().getDecorView());
        assertTrue(offer.toString(), offer.containsAll(List.of("Golden Hour Drive", "Your credits", pop.getString(R.string.purchase_popup_music_price_title))));
        confirm();
        // The song bought here is stored as 2000001, and the balance drops from 2 to 1.
        waitFor("the purchase", () -> ServerControlStore.myToneIdsOf(server, MSISDN).contains("2000001"));
        assertEquals(1, ServerControl.creditsOf(server, MSISDN));
        dialogShows(pop.getString(R.string.purchase_music_success_popup_msg));
        confirm();

        // The status store is reached through two category lists before the status itself is
        // shown.
        main.findViewById(R.id.rlStoreStatusBtn).performClick();
        tapRow(main.findViewById(R.id.moreStatusListView), "Busy");
        Activity busy = nextScreen();
        tapRow(busy.findViewById(R.id.listView), "Out and About");
        Activity statuses = nextScreen();
        waitFor("the statuses", () -> texts(statuses).contains("At the gym"));
        statuses.findViewById(R.id.rlGetInNowBtn).performClick();
        confirm();
        waitFor("the status purchase", () -> ServerControlStore.myToneIdsOf(server, MSISDN).contains("3000003"));
        // The status also costs one credit, so the balance is now 0.
        assertEquals(0, ServerControl.creditsOf(server, MSISDN));
        dialogShows(pop.getString(R.string.purchase_status_success_popup_msg));
        confirm();

        // With 0 credits, tapping a song opens only the carrier's need-more-credit dialog; nothing
        // is bought and the balance stays 0.
        tapRow(pop.findViewById(R.id.gridView), "Static Hearts");
        dialogShows(pop.getString(R.string.purchase_popup_need_more_credit_msg_metro_user));
        confirm();
        assertFalse(ServerControlStore.myToneIdsOf(server, MSISDN).contains("2000003"));
        assertEquals(0, ServerControl.creditsOf(server, MSISDN));
    }

    /** D8: the credits popup leads to the purchase history, newest first, ten at a time; the rest comes when the last row shows. */
    @Test
    public void creditsAndPagedPurchaseHistory() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        // The purchases are on the server before the screen opens, so the history fetch sees all
        // twelve, oldest first in this list.
        ServerControlStore.addPurchases(server, MSISDN, "2000001", "2000002", "2000003", "2000004", "2000005", "2000006",
                "2000007", "2000008", "2000009", "2000010", "3000001", "3000003");
        MainActivity main = openMainScreen(4);
        MainScreenNavigationTest.mainView(main, R.id.btnAvailableCredits).performClick();
        Dialog credits = dialogShows(main.getString(R.string.label_btnCreditHistory));
        // The credits popup shows the balance of 4 set up by openMainScreen(4).
        assertTrue(texts(credits.getWindow().getDecorView()).contains("4"));
        credits.findViewById(R.id.btnCreditHistory).performClick();
        CreditsHistoryActivity history = nextScreen();
        ListView list = history.findViewById(R.id.lvHistory);
        waitFor("the history", () -> list.getAdapter() != null);
        // Only the first page of ten is loaded from the twelve purchases.
        assertEquals(10, list.getAdapter().getCount());
        List<String> rows = texts(list);
        // Newest first: the status 3000003, bought last, comes before the older songs.
        assertTrue(rows.indexOf("Credits history status info: At the gym") < rows.indexOf("Credits history music info: Two-Lane Sunday, Wren Callahan"));
        // Golden Hour Drive is 2000001, the oldest, so it falls outside the first ten.
        assertFalse(rows.toString(), rows.stream().anyMatch(t -> t.contains("Golden Hour Drive")));

        // The last row comes on screen: the list tells its scroll listener, as a device's list does.
        java.lang.reflect.Field listener = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        // The list keeps its scroll listener in a private field with no getter, so reflection
        // reaches it.
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScroll(list, 4, 6, 10);
        waitFor("the next page", () -> list.getAdapter().getCount() > 10);
        assertTrue(texts(list).stream().anyMatch(t -> t.contains("Golden Hour Drive")));
    }

    /** D4/D9: short of credits, the user taps the dialog's credits row and gets the credit products; buying one in the app is not paid, so no credits come. */
    @Test
    public void tooFewCreditsLeadToBuyingCreditsUnpaid() throws Exception {
        MainActivity main = openMainScreen(1);
        openStoreTab(main);
        tapRow(main.findViewById(R.id.moreMusicListView), "Pop");
        Activity pop = nextScreen();
        tapRow(pop.findViewById(R.id.gridView), "Static Hearts");
        // The credits row inside the need-more-credit dialog is what opens the credit products
        // screen.
        dialogShows(pop.getString(R.string.purchase_popup_need_more_credit_msg_metro_user)).findViewById(R.id.rlAvailableCredit).performClick();
        GetCreditsActivity getCredits = nextScreen();
        ListView products = getCredits.findViewById(R.id.lvBuyCredits);
        // Rows read as credit count then price, three products in all.
        assertEquals(List.of("5", "$0.99", "12", "$1.99", "30", "$3.99"), texts(products));
        tapRow(products, "$0.99");
        // The payload appears on the server once the app has asked for it before the in-app
        // purchase.
        waitFor("the in-app purchase's payload", () -> ServerControlStore.payloadOf(server, MSISDN) != null);
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the billing answer: unpaid
        // The unpaid purchase leaves the balance at 1, still too little for the song.
        assertEquals(1, ServerControl.creditsOf(server, MSISDN));
        assertFalse(ServerControlStore.myToneIdsOf(server, MSISDN).contains("2000003"));
    }
}
