package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertTrue;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.drive.DriveFragment;
import com.valsaro.metrorbt.ui.main.people.FragmentPeople2;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenStartPageTest extends AppTestBase {

    /** The saved default page (a side menu title) opens first; a widget's request beats it. */
    @Test
    public void savedDefaultPageOpensFirstUnlessAWidgetAsks() throws Exception {
        settings.put("ON_DEFAULT_MAIN_ACTIVITY", "Drive");
        MainActivity main = MainScreenNavigationTest.openMainScreen(this);
        assertTrue(MainScreenNavigationTest.currentFragment(main) instanceof DriveFragment);

        ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_PEOPLE.setValue(true);
        MainActivity fromWidget = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainScreenNavigationTest.currentFragment(fromWidget) instanceof FragmentPeople2);
    }
}
