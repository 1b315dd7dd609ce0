package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlPeople;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.people.FragmentPeople2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Consumer;

/** Opens the People tab of a signed-in subscriber whose phone holds the given contacts. */
abstract class PeopleJobTestBase extends SubscriptionJobTestBase {
    protected MainActivity main;
    protected FragmentPeople2 people;
    private ActivityController<MainActivity> mainScreen;
    private Consumer<DeviceContacts> phone;
    /** Set, the app starts signed out and openPeopleTab first signs MSISDN in with a PIN on the carrier of that name. */
    protected String pinCarrier;

    /** Makes MSISDN a subscriber who owns the given catalog tones; the app will start signed in. */
    protected void subscribe(String... toneIds) {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0));
        for (String toneId : toneIds) ServerControlPeople.grantTone(server, MSISDN, toneId);
    }

    /** Starts the application on a phone holding the contacts and calls, with the permissions the main screen asks for granted. */
    @Override
    protected Application startApp() throws Exception {
        Application app = super.startApp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.SEND_SMS);
        phone.accept(DeviceContacts.install());
        return app;
    }

    /** Starts the app from the splash screen on that phone and opens the People tab, which computes its recommendations. */
    protected View openPeopleTab(Consumer<DeviceContacts> phone) throws Exception {
        this.phone = phone;
        Intent next = signIn(settings.get("ACCESS_TOKEN"));
        if (pinCarrier != null) next = signInWithPin(next);
        mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainScreen.get();
        MainScreenNavigationTest.tab(main, R.id.scrollView, 0).performClick();
        people = (FragmentPeople2) MainScreenNavigationTest.currentFragment(main);
        main.onRequestPermissionsResult(1125, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the recommendations", () -> ListenApp.instance().getRecommendedPeoples() != null);
        return people.getView();
    }

    /** On the subscription screen the intent opens, signs MSISDN in with a PIN on pinCarrier and skips the intro; returns the main screen's intent. */
    private Intent signInWithPin(Intent subscriptionScreen) throws Exception {
        SubscriptionActivity sub = subscriptionScreen(subscriptionScreen);
        signInWithPin(sub, pinCarrier);
        waitForSection(sub, R.id.llIntroAnimation, "the intro animation");
        sub.findViewById(R.id.btnSkip).performClick();
        final Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }

    /** Creates and resumes the activity of that class the app started last, as the system would. */
    protected <T extends Activity> T next(Class<T> activity) throws Exception {
        Intent last = null;
        for (Intent i = nextStartedActivity(); i != null; i = nextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) last = i;
        }
        return launch(last);
    }

    /** The main screen comes back to the front after the screens opened over it have closed. */
    protected void backToMainScreen() {
        mainScreen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result a finished activity set back to the activity that asked for it, as the system does. */
    protected static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Taps a row of a list the way a finger does: down and up on it (a SwipeListView reports the tap itself). */
    protected static void tapRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog shown last (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
    protected static void tapDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
