package com.valsaro.metrorbt.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens the main screen as a subscriber and reaches the other screens from its side menu. */
public abstract class OtherScreensTestBase extends AppTestBase {

    /** The side menu's lower list: search, library, status and drive settings, auto holiday, accounts, settings, help. */
    protected static final int MENU_AUTO_HOLIDAY = 4, MENU_SETTINGS = 6, MENU_HELP = 7;

    protected ActivityController<MainActivity> openMainScreen() throws Exception {
        return openMainScreen(() -> { });
    }

    /** Signs a subscriber in from the splash screen (its account set up on the server first) and opens the main screen. */
    protected ActivityController<MainActivity> openMainScreen(Runnable accountSetup) throws Exception {
        String token = ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        accountSetup.run();
        return Robolectric.buildActivity(MainActivity.class, signIn(token)).setup();
    }

    /** Taps a row of the side menu's lower list and returns the screen the app asks for. */
    protected Intent tapSideMenu(MainActivity main, int row) {
        while (nextStartedActivity() != null) { }
        ListView menu = (ListView) main.findViewById(R.id.lvSideMenu2);
        tapRow(menu, row);
        return nextStartedActivity();
    }

    /** Opens the screen an intent names over the one in front, which pauses as on a device. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> open(Intent intent, ActivityController<?> below) throws Exception {
        below.pause();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Taps a list row as the user does. */
    protected static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The first view of the given class in a view tree (a dialog's field or list), or null. */
    protected static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
