/*
 * Drives the holiday-tones screen against the stub server. The main screen opens with one extra
 * caller slot, Mom. The test reaches the holidays list from the side menu, switches Halloween off
 * and opens the who-hears screen. There it checks that an empty choice is refused and then picks
 * only Mom. Who-hears choices reach the server when that sub screen is left. The holiday switch is
 * saved only when the holidays screen itself is left: Halloween is still enabled on the server
 * after the sub screen closes, and disabled only after back on the holidays screen.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlOtherScreens;
import com.valsaro.metrorbt.stubserver.ServerControlPeople;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.sub.AutoHolidayActivity;
import com.valsaro.metrorbt.ui.sub.AutoHolidayWhoHearsActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AutoHolidayTest extends OtherScreensTestBase {
    private static final String MOM = "2145550199";

    /** F6: from the side menu, Halloween's tone is switched off and only Mom hears the holiday tones (updateAutoHoliday). */
    @Test
    public void switchOffAHolidayAndChooseWhoHears() throws Exception {
        // The setup lambda adds the Mom slot before the main screen loads, which is why the
        // who-hears list later has two rows.
        ActivityController<MainActivity> main = openMainScreen(() -> ServerControlPeople.addSlot(server, MSISDN, MOM, "Mom"));
        ActivityController<AutoHolidayActivity> holidays = open(tapSideMenu(main.get(), MENU_AUTO_HOLIDAY), main);
        ListView list = (ListView) holidays.get().findViewById(R.id.lvAutoHoliday);
        assertEquals(4, list.getCount());
        // The Halloween row is found by its name, so the test does not depend on the order of the
        // four holidays.
        int halloween = 0;
        while (!text(list.getAdapter().getView(halloween, null, list), R.id.tvName).equals("Halloween")) halloween++;
        // Before any choice, the status line shows the everyone-hears text.
        assertEquals(holidays.get().getString(R.string.status_settings_people_everyone_hear), text(holidays.get().findViewById(android.R.id.content), R.id.tvWhoHearsStatus));

        // The click goes to a freshly built row view for that position, not to a row already on
        // screen.
        list.getAdapter().getView(halloween, null, list).findViewById(R.id.ivOnOff).performClick();   // Halloween off
        holidays.get().findViewById(R.id.btnWhoHears).performClick();
        // The who-hears screen is launched from the intent that the button started, with the
        // holidays screen as its parent.
        ActivityController<AutoHolidayWhoHearsActivity> whoHears = open(nextStartedActivity(), holidays);
        ListView people = (ListView) whoHears.get().findViewById(R.id.lvPlayToList);
        assertEquals(2, people.getCount());                            // Mom, everybody else
        whoHears.get().findViewById(R.id.btnUnCheckAll).performClick();
        // With every row unchecked, back does not save; the please-select toast shows instead.
        whoHears.get().onBackPressed();                                // nobody at all is refused
        assertEquals(whoHears.get().getString(R.string.toast_error_msg_please_select_callers), ShadowToast.getTextOfLatestToast());
        tapRow(people, 0);                                             // Mom
        whoHears.get().onBackPressed();
        // The screen starts finishing only once the choice has been accepted, so finishing marks
        // the save.
        waitFor("who hears saved", whoHears.get()::isFinishing);
        assertTrue(ServerControlOtherScreens.hearsHolidaysOf(server, MSISDN, MOM));
        // Callers outside the chosen list are recorded under the key OTHERS, and unchecking
        // everybody else switches them off.
        assertFalse(ServerControlOtherScreens.hearsHolidaysOf(server, MSISDN, "OTHERS"));
        whoHears.pause().stop().destroy();

        // Resuming refreshes the status line, which now names the single chosen caller.
        holidays.resume();
        assertEquals(holidays.get().getString(R.string.status_settings_people_who_will_hear_msg_1, "Mom"),
                text(holidays.get().findViewById(android.R.id.content), R.id.tvWhoHearsStatus));
        // Leaving the sub screen has not sent the Halloween switch yet.
        assertTrue(ServerControlOtherScreens.holidayEnabledOf(server, MSISDN, "h-halloween"));
        holidays.get().onBackPressed();
        waitFor("the holidays saved", holidays.get()::isFinishing);
        assertEquals(holidays.get().getString(R.string.toast_msg_auto_holiday_setting_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(ServerControlOtherScreens.holidayEnabledOf(server, MSISDN, "h-halloween"));
        // Christmas was not touched, so it stays enabled.
        assertTrue(ServerControlOtherScreens.holidayEnabledOf(server, MSISDN, "h-christmas"));
    }

    /**
     * A missing id gives a null view, and reading its text then throws.
     */
    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
