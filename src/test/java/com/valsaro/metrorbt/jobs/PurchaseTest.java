package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlStore;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.junit.Test;

import java.util.List;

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
        List<String> offer = texts(dialog().getWindow().getDecorView());
        assertTrue(offer.toString(), offer.containsAll(List.of("Golden Hour Drive", "Your credits", pop.getString(R.string.purchase_popup_music_price_title))));
        confirm();
        waitFor("the purchase", () -> ServerControlStore.myToneIdsOf(server, MSISDN).contains("2000001"));
        assertEquals(1, ServerControl.creditsOf(server, MSISDN));
        dialogShows(pop.getString(R.string.purchase_music_success_popup_msg));
        confirm();

        main.findViewById(R.id.rlStoreStatusBtn).performClick();
        tapRow(main.findViewById(R.id.moreStatusListView), "Busy");
        Activity busy = nextScreen();
        tapRow(busy.findViewById(R.id.listView), "Out and About");
        Activity statuses = nextScreen();
        waitFor("the statuses", () -> texts(statuses).contains("At the gym"));
        statuses.findViewById(R.id.rlGetInNowBtn).performClick();
        confirm();
        waitFor("the status purchase", () -> ServerControlStore.myToneIdsOf(server, MSISDN).contains("3000003"));
        assertEquals(0, ServerControl.creditsOf(server, MSISDN));
        confirm();

        tapRow(pop.findViewById(R.id.gridView), "Static Hearts");
        Dialog shortOfCredits = dialog();
        assertTrue(texts(shortOfCredits.getWindow().getDecorView()).contains(pop.getString(R.string.purchase_popup_need_more_credit_msg_metro_user)));
        confirm();
        assertFalse(ServerControlStore.myToneIdsOf(server, MSISDN).contains("2000003"));
        assertEquals(0, ServerControl.creditsOf(server, MSISDN));
    }
}
