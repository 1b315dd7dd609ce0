/*
 * Reopens the app from the splash screen after Drive was chosen in the side menu, and checks that
 * Drive is the page shown first. It then adds a 4x2 home-screen widget and taps its first photo
 * tile. That tap starts the main screen on the People page instead of the saved default.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.drive.DriveFragment;
import com.valsaro.metrorbt.ui.main.people.FragmentPeople2;
import com.valsaro.metrorbt.ui.widget.Widget_4x2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainScreenStartPageTest extends AppTestBase {

    /** The saved default page (a side menu title) opens first; the home-screen widget's add-person tile opens People. */
    @Test
    public void savedDefaultPageOpensFirstUnlessAWidgetAsks() throws Exception {
        MainActivity main = MainScreenNavigationTest.openMainScreen(this);
        MainScreenNavigationTest.sideMenuPage(this, main, 3);         // Drive, kept as the default
        while (nextStartedActivity() != null) ;
        // Building the splash screen again stands for reopening the app; it starts the main screen
        // once its own work ends, so the intent is polled for.
        Robolectric.buildActivity(SplashActivity.class).setup();       // the app opened again
        Intent[] again = new Intent[1];
        waitFor("the main screen", () -> (again[0] = nextStartedActivity()) != null);
        assertTrue(MainScreenNavigationTest.currentFragment(launch(again[0])) instanceof DriveFragment);

        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // createWidget instantiates the widget's provider and inflates the given layout for a new
        // widget id.
        int widgetId = shadowOf(widgets).createWidget(Widget_4x2.class, R.layout.layout_widget_4x2);
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Add a Person", widget.findViewById(R.id.ivPhoto01).getContentDescription());
        while (nextStartedActivity() != null) ; // what the main screen asked for before
        widget.findViewById(R.id.ivPhoto01).performClick();
        // The tile's click is processed through the main looper; idling it lets the main screen's
        // start be recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity fromWidget = launch(next);
        assertTrue(MainScreenNavigationTest.currentFragment(fromWidget) instanceof FragmentPeople2);
    }
}
