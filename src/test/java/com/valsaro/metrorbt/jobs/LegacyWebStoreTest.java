/*
 * Plays a tone's preview and records a greeting from the legacy web pages, which the upgrade
 * offer's "No thanks" opens. Links are taken from the page's HTML, fetched over HTTP with the
 * WebView's cookie. Each link is then handed to the WebView's client as if tapped. The recorder
 * activity is launched from the intent the browser started for a result, and its result is passed
 * back to the browser. The page is then fetched again to see the new greeting.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlCreate;
import com.valsaro.metrorbt.stubserver.ServerControlSubscription;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;
import com.valsaro.metrorbt.ui.tmo_legacy.BrowserActivity;
import com.valsaro.metrorbt.ui.tmo_legacy.GreeterRecorderActivity3;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** F12: the legacy web store from the stand-in: a tone's preview, a greeting recorded and uploaded, the page refreshed. */
@Config(shadows = CreateJobTestBase.Microphone.class)
public class LegacyWebStoreTest extends SubscriptionJobTestBase {

    @Test
    public void previewAndRecordAGreetingOnTheLegacyPages() throws Exception {
        // Declining the upgrade without ticking "don't show again" still leads on to the web
        // pages.
        SubscriptionActivity sub = openLegacyUpgradeOffer();
        sub.findViewById(R.id.tvNoThanks).performClick();
        Intent[] next = new Intent[1];
        waitFor("the web pages", () -> (next[0] = nextStartedActivity()) != null);
        BrowserActivity web = launch(next[0]);
        WebView view = web.findViewById(R.id.webview);
        // The browser loads its page asynchronously, so the URL is polled until the WebView has
        // one.
        waitFor("the page", () -> shadowOf(view).getLastLoadedUrl() != null);
        // The page is fetched by the test because a Robolectric WebView records the URL but
        // renders nothing, so its HTML has to be read separately.
        String page = load(shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();

        // a tone's link plays its preview under the page
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // A true return means the app handles the deep link itself instead of letting the WebView
        // navigate to it.
        assertTrue(client.shouldOverrideUrlLoading(view, link(page, "prelisten")));
        waitFor("the preview", () -> web.findViewById(R.id.playcontrols).getVisibility() == View.VISIBLE);
        // The main looper's clock is moved one second on before the title and the audio-focus
        // request are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Golden Hour Drive", ((TextView) web.findViewById(R.id.message)).getText().toString());
        AudioManager audio = (AudioManager) web.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);

        // the recorder link: record three seconds, save
        assertTrue(client.shouldOverrideUrlLoading(view, link(page, "recorder")));
        // The recorder is started for a result; its intent is kept so the result can be delivered
        // against it at the end.
        Intent recording = shadowOf(web).getNextStartedActivityForResult().intent;
        // The permission is granted before the recorder launches, so recording can begin without a
        // permission prompt.
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GreeterRecorderActivity3 recorder = launch(recording);
        Button record = recorder.findViewById(R.id.btnGreeterRecord);
        record.performClick();
        waitForOnTheSameClock("recording", record::isSelected);
        // The recording's length comes from this three seconds of main-looper time between the two
        // taps on the record button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        record.performClick();
        View save = recorder.findViewById(R.id.btnGreeterSave);
        waitFor("the recording", save::isEnabled);
        save.performClick();
        waitFor("the upload", recorder::isFinishing);
        // A delta of 300 ms accepts a stored greeting between 2700 and 3300 ms long.
        assertEquals(3000, ServerControlCreate.audioMillis(ServerControlSubscription.legacyGreetingOf(server, MSISDN)), 300);

        // back on the page, it reloads and offers the greeting
        shadowOf(web).receiveResult(recording, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        // Delivering RESULT_OK with the recorder's own result intent makes the browser reload; the
        // reloaded page must list the greeting.
        assertTrue(load(shadowOf(view).getLastLoadedUrl()).contains("My greeting"));
    }

    /** The WebView's cookie for the pages. */
    private String cookie;

    /** Fetches the page the WebView was asked to load, as the WebView would (keeping its cookie). */
    private String load(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) page.setRequestProperty("Cookie", cookie);
        // getHeaderField opens the connection, so the Cookie header has to be set on the line
        // before. Only the name=value pair before the first ';' is kept, dropping attributes such
        // as Path.
        if (page.getHeaderField("Set-Cookie") != null) cookie = page.getHeaderField("Set-Cookie").split(";")[0];
        try (InputStream in = page.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first link on the page to the app's deep-link host. */
    private static String link(String page, String host) {
        // The first href whose URL starts with the app's tmo-callertunes scheme and the given host
        // is captured, up to the closing quote.
        Matcher m = Pattern.compile("href=\"(tmo-callertunes://" + host + "[^\"]*)\"").matcher(page);
        assertTrue("a " + host + " link", m.find());
        // HTML writes '&' as "&amp;" inside attributes; the entity is turned back into '&' so the
        // URL matches what a tapped link would pass.
        return m.group(1).replace("&amp;", "&");
    }
}
