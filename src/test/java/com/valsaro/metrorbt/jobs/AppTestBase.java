package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.foundation.preference.IPreferences;
import com.valsaro.metrorbt.foundation.preference.Preference;
import com.valsaro.metrorbt.foundation.preference.Preferences;
import com.valsaro.metrorbt.stubserver.StubServer;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.util.BillingControl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server, writes the app's settings as a device's host would (the server
 * address among them), then lets Robolectric create the manifest's application on first use.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    protected static final String MSISDN = "2145550101";
    protected static final String METRO_PCS = "1001", STANDARD = "101", FREEMIUM = "103";
    protected StubServer server;
    protected final Map<String, String> settings = new LinkedHashMap<>();

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        settings.put("DEFAULT_SERVER_ADDR", server.baseUrl());
        settings.put("TTS_SERVER_ADDR", server.baseUrl());
        settings.put("MAPS_SERVER_ADDR", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        BillingControl.setPaid(false);
    }

    /** Writes the settings, then starts the application (ListenApp.onCreate). */
    protected Application startApp() throws Exception {
        bindPreferencesToCurrentStore();
        File dir = new File(RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.valsaro.metrorbt-dataDir").toFile(), "shared_prefs");
        dir.mkdirs();
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            String v = e.getValue();
            if (v.equals("true") || v.equals("false")) {
                xml.append("<boolean name=\"").append(e.getKey()).append("\" value=\"").append(v).append("\" />\n");
            } else {
                xml.append("<string name=\"").append(e.getKey()).append("\">").append(v).append("</string>\n");
            }
        }
        xml.append("</map>\n");
        Files.write(new File(dir, "com.valsaro.metrorbt.xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app from the splash screen with the subscriber's token stored and the intro seen;
     * returns the screen it opens (the main screen). With no token the app starts signed out.
     */
    protected Intent signIn(String token) throws Exception {
        if (token != null) {
            settings.put("ACCESS_TOKEN", token);
            settings.put("SHOW_INTRO_ANIMATION_DONE", "true");
        }
        startApp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor("the screen after the splash", () -> (next[0] = nextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper and waits for background requests until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Waits as waitFor does, but without moving the main looper's clock (a recording measures it from its start). */
    protected void waitForOnTheSameClock(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** The activity the app asked to start most recently, or null. */
    protected Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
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
