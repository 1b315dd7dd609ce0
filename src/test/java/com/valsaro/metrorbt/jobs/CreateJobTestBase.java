package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlCreate;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.create.CreateGreetingCardFragment;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * The Create tab's jobs. The app's text-to-speech setting points at the stand-in server, and the
 * host plays the device: its microphone records silence for as long as a take runs (on
 * Robolectric's clock), and its media player knows the length of what it is given.
 */
@Config(shadows = CreateJobTestBase.Microphone.class)
public abstract class CreateJobTestBase extends AppTestBase {
    MainActivity main;
    /** Synthesized clips (data: sources) the player was given. */
    static volatile int synthesizedClipsGiven;

    @Before
    public void playTheDevice() {
        synthesizedClipsGiven = 0;
        ShadowMediaPlayer.setMediaInfoProvider(CreateJobTestBase::mediaInfo);
    }

    /** Signs in, grants what a recording screen asks for, and shows the Create tab. */
    CreateGreetingCardFragment openCreateTab() throws Exception {
        main = MainScreenNavigationTest.openMainScreen(this);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(5);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment page = MainScreenNavigationTest.currentFragment(main);
        return (CreateGreetingCardFragment) page;
    }

    /** Taps a view and opens the activity the tap started. */
    <T extends Activity> T tapAndOpen(View view, Class<T> expected) throws Exception {
        while (nextStartedActivity() != null) ;
        view.performClick();
        Intent next = nextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return launch(next);
    }

    /** Enters a title into the naming popup and taps continue. */
    static void nameIt(Dialog popup, String title) {
        ((EditText) popup.findViewById(R.id.etInput)).setText(title);
        popup.findViewById(R.id.btnDialogOk).performClick();
    }

    /** Waits for the popup with the given title and returns it. */
    Dialog waitForDialog(int titleId) throws Exception {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        waitFor(title, () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView shown = latest == null || !latest.isShowing() ? null : latest.findViewById(R.id.tvTitle);
            return shown != null && title.equals(shown.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    long lengthOfRecording(String title) {
        return ServerControlCreate.audioMillis(ServerControlCreate.recordingsOf(server, MSISDN).get(title));
    }

    /** The device's media player: a source's length, read from its data. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String uri = (String) f.get(source);
            byte[] data;
            if (uri.startsWith("data:")) {
                synthesizedClipsGiven++;
                data = Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
            } else if (uri.startsWith("http")) {
                try (InputStream in = new URL(uri).openStream()) {
                    data = in.readAllBytes();
                }
            } else {
                data = Files.readAllBytes(Paths.get(uri));
            }
            return new ShadowMediaPlayer.MediaInfo((int) ServerControlCreate.audioMillis(data), 0);
        } catch (Exception e) {
            throw new IllegalArgumentException("the player can't read " + source, e);
        }
    }

    /** The device's microphone: a take is AMR-NB silence as long as it ran. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long startedAt;

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes());
                for (long t = startedAt; t + 20 <= SystemClock.uptimeMillis(); t += 20) {
                    byte[] frame = new byte[32];
                    frame[0] = 0x3c; // 12.2 kbit/s frame
                    out.write(frame);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
