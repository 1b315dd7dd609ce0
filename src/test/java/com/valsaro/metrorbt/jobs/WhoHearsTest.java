/*
 * Walks from the main screen's status tab through the settings button to the who-hears screen,
 * asserting each intent's target class before launching it. It then edits who hears the manual
 * status and checks the server. The slot added while opening the tab gives the list two rows: that
 * person and everybody else. Clearing every row must be refused on back, with a toast and the
 * screen left open; choosing row 1 then lets back finish with RESULT_OK.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlPeople;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.status_manual.StatusWhoHearsActivity;
import com.valsaro.metrorbt.ui.sub.StatusSettingFragmentActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public class WhoHearsTest extends StatusJobTestBase {
    /**
     * Number of the one slot the test creates; it is also the key used with hearsStatus on the
     * server.
     */
    private static final String MOM = "2145550199";

    /** C3: from the status settings, nobody at all is refused, then only everybody else hears the manual status. */
    @Test
    public void onlyOthersHearTheManualStatus() throws Exception {
        openTab(1, () -> ServerControlPeople.addSlot(server, MSISDN, MOM, "Mom"));
        lastStartedActivity();
        mainButton(R.id.btnSettings).performClick();
        Intent next = lastStartedActivity();
        assertEquals(StatusSettingFragmentActivity.class.getName(), next.getComponent().getClassName());
        Activity settings = launch(next);
        // The button may not exist right after launch, so the test waits for it before clicking.
        waitFor("the who-hears button", () -> settings.findViewById(R.id.btnWhoHears) != null);
        settings.findViewById(R.id.btnWhoHears).performClick();
        next = lastStartedActivity();
        assertEquals(StatusWhoHearsActivity.class.getName(), next.getComponent().getClassName());
        StatusWhoHearsActivity whoHears = launch(next);

        ListView list = whoHears.findViewById(R.id.lvPlayToList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mom   On", list.getAdapter().getView(0, null, list).getContentDescription().toString());
        whoHears.findViewById(R.id.btnUnCheckAll).performClick();
        assertEquals(View.VISIBLE, whoHears.findViewById(R.id.btnCheckAll).getVisibility());
        whoHears.onBackPressed();
        assertEquals(whoHears.getString(R.string.toast_error_msg_please_select_callers), ShadowToast.getTextOfLatestToast());
        // Back with nobody checked keeps the screen open rather than saving an empty choice.
        assertFalse(whoHears.isFinishing());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);   // everybody else
        whoHears.onBackPressed();
        waitFor("the choice saved", whoHears::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(whoHears).getResultCode());
        // Only the Manual status changed: the slot stops hearing it and OTHERS hear it, while the
        // slot still hears Drive, so other statuses are untouched.
        assertFalse(ServerControlStatus.hearsStatus(server, MSISDN, MOM, "Manual"));
        assertTrue(ServerControlStatus.hearsStatus(server, MSISDN, "OTHERS", "Manual"));
        assertTrue(ServerControlStatus.hearsStatus(server, MSISDN, MOM, "Drive"));
    }
}
