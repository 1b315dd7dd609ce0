/*
 * One test walks through every page of the status settings screen, which is opened from the main
 * screen's settings button. On the manual page it flips the first status's favourite and drags
 * that status below the second. On the calendar page it allows the account added to the shadow
 * AccountManager. It changes the recurring time zone and reads the location page's title. It then
 * closes and stops the screen and checks the order on the server. The helpers fake a finger drag
 * with touch events, tap pager titles and search the view tree depth-first.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.status_calendar.StatusCalendarController;
import com.valsaro.metrorbt.ui.sub.StatusSettingFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

public class StatusSettingsTest extends StatusJobTestBase {

    /** C10: the manual list's order (a drag) and a favourite (saved on leaving), the calendar accounts, the recurring time zone, the location page. */
    @Test
    public void orderFavouriteAccountsAndTimeZone() throws Exception {
        openStatusPage(0);
        // The account and the permission are in place before the settings open, so the calendar
        // page lists the account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("pat@example.com", "com.google"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Drains the started-activity queue so that the next entry read is the intent the settings
        // button starts.
        while (nextStartedActivity() != null) { }
        mainButton(R.id.btnSettings).performClick();
        ActivityController<StatusSettingFragmentActivity> screen =
                Robolectric.buildActivity(StatusSettingFragmentActivity.class, nextStartedActivity()).setup();
        StatusSettingFragmentActivity settings = screen.get();
        // The server's order before any change, kept for the comparison after the screen closes.
        List<String> before = ServerControlStatus.statusOrderOf(server, MSISDN);

        DragSortListView list = find(settings.findViewById(R.id.viewPager), DragSortListView.class);
        // Adapter positions count the header views first, so the first status sits at the header
        // count.
        int first = list.getHeaderViewsCount();
        list.setSelectionFromTop(first, 0);                                      // scroll to the statuses
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so the adapter position is offset by
        // getFirstVisiblePosition.
        View row = list.getChildAt(first - list.getFirstVisiblePosition());
        row.findViewById(R.id.ivFavorite).performClick();                   // first status: favourite on/off
        drag(list, row, list.getChildAt(first + 1 - list.getFirstVisiblePosition()));

        tapPage(settings, 1);                                                  // calendar accounts
        ListView accounts = find(shown(settings.findViewById(R.id.viewPager), R.id.llCalendarAccounts), ListView.class);
        View account = accounts.getAdapter().getView(0, null, accounts);
        assertEquals("pat@example.com", ((TextView) account.findViewById(R.id.tvAccountName)).getText().toString());
        account.performClick();
        assertEquals(Collections.singletonList("pat@example.com"), StatusCalendarController.getInstance().getAllowedAccounts());

        tapPage(settings, 2);                                                  // recurring time zone
        Spinner zones = (Spinner) shown(settings.findViewById(R.id.viewPager), R.id.spnTimeZone);
        // The selection must change to fire the spinner's save: index 8 is picked unless it is
        // already selected, in which case 7 is picked.
        int eastern = 8, pick = zones.getSelectedItemPosition() == eastern ? 7 : eastern;
        zones.setSelection(pick);
        // The zone id is read from the same array at the same index; this is the value the server
        // should receive.
        String zone = settings.getResources().getStringArray(R.array.timezone_us_ids_listen)[pick];
        waitFor("the time zone on the server", () -> zone.equals(ServerControlStatus.timezoneOf(server, MSISDN)));

        tapPage(settings, 3);                                                  // location: its own section shows
        assertEquals(settings.getString(R.string.status_setting_menu_location),
                ((TextView) ((ViewGroup) shown(settings.findViewById(R.id.viewPager), R.id.llLocationTitle)).getChildAt(0)).getText().toString());

        settings.findViewById(R.id.btn_title_bar_back).performClick();
        waitFor("the settings to close", settings::isFinishing);
        // Moves the finished screen through pause and stop, which the leaving save of the order
        // depends on.
        screen.pause().stop();                                                 // as the system does with a finished screen
        waitFor("the order on the server", () -> !before.equals(ServerControlStatus.statusOrderOf(server, MSISDN)));
        List<String> after = ServerControlStatus.statusOrderOf(server, MSISDN);
        // After the drag the second status comes first. The moved one is second, and its string
        // differs only by the "*" favourite marker, e.g. "A" becoming "A*".
        String moved = before.get(0);
        assertEquals(before.get(1), after.get(0));
        assertNotEquals(moved, after.get(1));                                  // the favourite flag flipped
        assertEquals(moved.replace("*", ""), after.get(1).replace("*", ""));
    }

    /** Long-presses a row's drag handle, moves it onto another row and lets go, as a finger would. */
    private void drag(DragSortListView list, View row, View target) throws InterruptedException {
        View handle = row.findViewById(R.id.drag_handle);
        // x is the centre of the handle in the list's coordinates (the handle's left within the
        // row plus the row's left); y is the middle of the row.
        float x = handle.getLeft() + row.getLeft() + handle.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // The drop point is three quarters of the way down the target row.
        float toY = target.getTop() + target.getHeight() * 0.75f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the press for 800 ms, so it counts as a long press before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Ten moves interpolate y towards toY, each followed by 20 ms of idling; for example, the
        // move at i=5 is halfway.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapPage(StatusSettingFragmentActivity settings, int index) {
        ViewGroup bar = settings.findViewById(R.id.scrollView);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(index).findViewById(R.id.pageTitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> cls) {
        // Searches depth-first in pre-order and returns the first view of that class, or null when
        // none is found.
        if (cls.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    /** The view of the id on the page shown (every settings page has the same ids). */
    private static View shown(View v, int id) {
        // isShown is true only when the view and all its ancestors are visible, so only the page
        // on screen matches.
        if (v.getId() == id && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }
}
