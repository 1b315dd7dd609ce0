package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.drive.DriveFragment;
import com.valsaro.metrorbt.ui.main.status_location.FragmentLocation;
import com.valsaro.metrorbt.ui.main.status_manual.FragmentStatus;
import com.valsaro.metrorbt.ui.sub.StatusSettingFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class MainScreenNavigationTest extends AppTestBase {

    /** A21: tabs, status sub-tabs, a header button, the side menu's default page, back twice. */
    @Test
    public void tabsMenuAndBackTwice() throws Exception {
        MainActivity main = openMainScreen(this);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(8, pager.getAdapter().getCount());

        tab(main, R.id.scrollView, 1).performClick();                 // Status tab
        assertTrue(currentFragment(main) instanceof FragmentStatus);
        assertEquals(View.VISIBLE, mainView(main, R.id.scrollStatusView).getVisibility());
        tab(main, R.id.scrollStatusView, 3).performClick();           // Location sub-tab
        assertTrue(currentFragment(main) instanceof FragmentLocation);

        lastStartedActivity();
        mainView(main, R.id.btnSettings).performClick();              // location is tab 3 there
        Intent settings = lastStartedActivity();
        assertEquals(StatusSettingFragmentActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(3, settings.getIntExtra("KEY_PAGE_INDEX", -1));

        sideMenuPage(this, main, 3);                                  // Drive: make it default
        assertTrue(currentFragment(main) instanceof DriveFragment);
        assertEquals("Drive", ListenAppConfig.Preference.ON_DEFAULT_MAIN_ACTIVITY.getValue());
        assertEquals(View.INVISIBLE, mainView(main, R.id.scrollStatusView).getVisibility());
        waitFor("the side menu to close", () -> !main.getIsSideMenuOpen());

        main.onBackPressed();
        assertEquals(main.getString(R.string.main_close_listen), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // At targetSdk 29 a device's text toast carries its own view (isShown reads it);
        // Robolectric's toast has none, so give it one as the device would.
        ShadowToast.getLatestToast().setView(new TextView(main));
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            main.onBackPressed();
            fail("the second back press should end the app");
        } catch (SecurityException exit) {
            assertTrue(main.isFinishing());
        } finally {
            System.setSecurityManager(old);
        }
    }

    /** Signs a subscriber in from the splash screen and opens the main screen the app starts. */
    static MainActivity openMainScreen(AppTestBase test) throws Exception {
        return test.launch(test.signIn(ServerControl.addSubscriber(test.server, MSISDN, METRO_PCS, STANDARD, 0)));
    }

    /** A view of the main layout itself, not one of the same id inside a pager page. */
    static View mainView(MainActivity main, int id) {
        return find(main.findViewById(android.R.id.content), id);
    }

    private static View find(View v, int id) {
        if (v.getId() == id) return v;
        if (!(v instanceof ViewGroup) || v instanceof ViewPager) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    static View tab(MainActivity main, int barId, int index) {
        ViewGroup row = (ViewGroup) ((ViewGroup) mainView(main, barId)).getChildAt(0);
        return row.getChildAt(index).findViewById(R.id.pageTitle);
    }

    /** Opens the side menu and taps a row of its upper list (3: Drive), which also makes that page the default. */
    static void sideMenuPage(AppTestBase test, MainActivity main, int row) throws InterruptedException {
        mainView(main, R.id.btnMenu).performClick();
        test.waitFor("the side menu", main::getIsSideMenuOpen);
        ListView menu = (ListView) mainView(main, R.id.lvSideMenu);
        menu.getAdapter().getView(row, null, menu).performClick();
    }

    /** The fragment the pager shows, by the tag FragmentPagerAdapter gives its pages. */
    static Fragment currentFragment(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }

    /** Drains the started-activity queue and returns its last entry. */
    private Intent lastStartedActivity() {
        Intent last = null;
        for (Intent i = nextStartedActivity(); i != null; i = nextStartedActivity()) last = i;
        return last;
    }

    private static class NoExit extends SecurityManager {
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }
}
