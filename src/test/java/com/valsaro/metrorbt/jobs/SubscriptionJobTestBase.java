package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.preference.Preferences;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

/** Starts the app with no token and signs the number in with a PIN on the subscription screen. */
abstract class SubscriptionJobTestBase extends AppTestBase {

    /**
     * The app's preference fields (ListenAppConfig.Preference) are bound once per class loader to
     * the store of the first ListenApp created in it; Robolectric keeps that class loader between
     * tests and makes a new application each time. So before a later test starts its app, the
     * store those fields still read is cleared and given this test's settings, as a fresh install
     * would have them.
     */
    @Override
    protected Application startApp() throws Exception {
        Field bound = Preferences.class.getDeclaredField("gInstance");
        bound.setAccessible(true);
        if (bound.get(null) != null) {
            Field store = com.valsaro.metrorbt.foundation.preference.Preference.class.getDeclaredField("mPreference");
            store.setAccessible(true);
            Object impl = store.get(ListenAppConfig.Preference.DEFAULT_SERVER_ADDR);
            Field shared = impl.getClass().getDeclaredField("mSharedPreferences");
            shared.setAccessible(true);
            SharedPreferences.Editor e = ((SharedPreferences) shared.get(impl)).edit().clear();
            for (Map.Entry<String, String> s : settings.entrySet()) {
                if (s.getValue().equals("true") || s.getValue().equals("false")) e.putBoolean(s.getKey(), Boolean.parseBoolean(s.getValue()));
                else e.putString(s.getKey(), s.getValue());
            }
            e.commit();
        }
        return super.startApp();
    }

    /** From the launcher to the subscription screen's PIN step, with the carrier list loaded. */
    protected SubscriptionActivity openSubscriptionScreen() throws Exception {
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor("the subscription screen", () -> (next[0] = nextStartedActivity()) != null);
        assertEquals(SubscriptionActivity.class.getName(), next[0].getComponent().getClassName());
        SubscriptionActivity sub = launch(next[0]);
        Spinner carriers = sub.findViewById(R.id.spCarriers);
        waitFor("the carrier list", () -> carriers.getAdapter().getCount() > 1);
        return sub;
    }

    /** Requests a PIN for MSISDN, enters the one the server made and taps Verify. */
    protected void signInWithPin(SubscriptionActivity sub) throws Exception {
        ((EditText) sub.findViewById(R.id.etPhoneNumber)).setText(MSISDN);
        sub.findViewById(R.id.btnGetPinCode).performClick();
        EditText pin = sub.findViewById(R.id.etVerifyPin);
        waitFor("the PIN field", pin::isEnabled);
        pin.setText(server.lastPinFor(MSISDN));
        sub.findViewById(R.id.btnVerify).performClick();
    }

    /** Waits until the screen shows the section with that id. */
    protected void waitForSection(SubscriptionActivity sub, int id, String what) throws InterruptedException {
        View v = sub.findViewById(id);
        waitFor(what, () -> v.getVisibility() == View.VISIBLE);
    }
}
