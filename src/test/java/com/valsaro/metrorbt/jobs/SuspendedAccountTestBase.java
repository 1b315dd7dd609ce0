package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.foundation.preference.IPreferences;
import com.valsaro.metrorbt.foundation.preference.Preference;
import com.valsaro.metrorbt.foundation.preference.Preferences;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Starts the app from the splash screen with the stored token of an account in a given state. */
abstract class SuspendedAccountTestBase extends AppTestBase {

    /**
     * Makes MSISDN a subscriber, puts it into the subscription status (and service billing, if not
     * null), starts the app with its token and returns the screen the app opens.
     */
    protected Intent startWithAccountIn(String status, String serviceBilling) throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, 0));
        settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        if (status != null) ServerControl.setSubscriptionStatus(server, MSISDN, status, serviceBilling);
        bindPreferencesToCurrentStore();
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextScreen("the first screen");
    }

    /** Waits for the next screen the app starts. */
    protected Intent nextScreen(String what) throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor(what, () -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }

    protected static void assertScreen(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /**
     * Robolectric keeps one class loader for every test in the JVM, so ListenAppConfig.Preference's
     * wrappers stay bound to the store of the first application created; this points them at the
     * store the current application's onCreate sets up (PreferencesImpl.initialize).
     */
    private static void bindPreferencesToCurrentStore() throws Exception {
        Field store = Preference.class.getDeclaredField("mPreference");
        store.setAccessible(true);
        Method current = Preferences.class.getDeclaredMethod("instance");
        current.setAccessible(true);
        IPreferences currentStore = (IPreferences) Proxy.newProxyInstance(IPreferences.class.getClassLoader(),
                new Class<?>[]{IPreferences.class}, (proxy, method, args) -> {
                    try {
                        return method.invoke(current.invoke(null), args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        for (Field f : ListenAppConfig.Preference.class.getFields()) {
            Object wrapper = f.get(null);
            if (wrapper instanceof Preference) store.set(wrapper, currentStore);
        }
    }
}
