/*
 * Sets up a paid subscriber with four people and opens the main screen. Robolectric's widget
 * manager then creates and inflates the 4x2 widget so its views can be read and clicked. The
 * tiles' content descriptions show who is on which tile. tap returns the intent a click starts,
 * which is launched and checked. Saving a new order in the order-select screen updates the same
 * widget view.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlPeople;
import com.valsaro.metrorbt.ui.widget.AppWidgetOrderSelectActivity;
import com.valsaro.metrorbt.ui.widget.AppWidgetPeoplePopupActivity;
import com.valsaro.metrorbt.ui.widget.Widget_4x2;

import org.junit.Test;

/** F9: the home-screen widgets show the status and people; their taps open the person popup, the order select and the app. */
public class WidgetTest extends AppTestBase {

    @Test
    public void widgetsShowPeopleAndOpenTheirPopups() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        String[] names = {"Ana", "Ben", "Cleo", "Dev"};
        for (int i = 0; i < names.length; i++) {
            // Appending the index gives four distinct numbers ending 0 to 3, each slot playing the
            // same tone.
            ServerControlPeople.addSlot(server, MSISDN, "214555020" + i, names[i], "2000001");
        }
        MainScreenNavigationTest.openMainScreen(this);
        Context app = ListenApp.instance().context();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int small = shadowOf(widgets).createWidget(Widget_4x2.class, R.layout.layout_widget_4x2);
        View widget = shadowOf(widgets).getViewFor(small);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.llRootLogin).getVisibility());
        assertEquals(app.getString(R.string.appwidget_status_base_title), text(widget, R.id.tvMyStatusTitle));
        assertEquals("Ana", widget.findViewById(R.id.ivPhoto01).getContentDescription());
        // Four people are more than the tiles hold, which is what makes the edit button visible.
        assertEquals("more people than tiles", View.VISIBLE, widget.findViewById(R.id.btnWidgetEdit).getVisibility());

        AppWidgetPeoplePopupActivity person = launch(tap(widget, R.id.ivPhoto02));
        assertEquals("Ben", text(person.getWindow().getDecorView(), R.id.tvName));

        AppWidgetOrderSelectActivity order = launch(tap(widget, R.id.btnWidgetEdit));
        ListView rows = order.findViewById(R.id.lvSideStatus);
        // populateItems creates the row views so the rows can be clicked by position.
        shadowOf(rows).populateItems();
        // Rows are clicked in the order 3, 0, 1 and the saved order follows it: the fourth person
        // moves to the first tile and the first person to the second.
        for (int row : new int[]{3, 0, 1}) shadowOf(rows).performItemClick(row);
        order.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dev", widget.findViewById(R.id.ivPhoto01).getContentDescription());
        assertEquals("Ana", widget.findViewById(R.id.ivPhoto02).getContentDescription());
    }

    private Intent tap(View widget, int id) {
        // Drains every intent started so far, so the one read after the click is the one that this
        // click started.
        while (nextStartedActivity() != null) { }
        widget.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return nextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
