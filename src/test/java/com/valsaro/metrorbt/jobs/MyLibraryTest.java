/*
 * Gives an account two music tones, one status tone and one recording, and opens My Library from
 * the side menu. It checks that a renew button appears only on the tone close to its end, and
 * plays that tone's preview. It renews the tone and confirms both popups. It then opens the status
 * and recording tabs and deletes the recording, checking both the server and the list.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlStore;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.sub.MyLibraryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

public class MyLibraryTest extends StoreJobTestBase {

    /** D7: the music, status and recording tabs list the account's tones; a preview plays, a tone near its end is renewed, a recording deleted. */
    @Test
    public void tabsPreviewRenewAndDelete() throws Exception {
        // Previews report 500 ms with no preparation delay, so playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        // The last argument sets a tone's remaining days; 2000004, whose days are read back after
        // renewing "Highway Thunder", gets 10, which is near its end.
        ServerControlStore.addTone(server, MSISDN, "2000004", 10);
        ServerControlStore.addTone(server, MSISDN, "2000005", 200);
        ServerControlStore.addTone(server, MSISDN, "3000003", 100);
        String recording = ServerControlStore.addRecording(server, MSISDN, "Hello from me");
        MainActivity main = openMainScreen(2);
        MyLibraryActivity library = sideMenu(main, R.string.main_side_menu_title_my_library);

        ListView music = library.findViewById(R.id.lvMyLibraryMusic);
        waitFor("my songs", () -> texts(music).containsAll(List.of("Highway Thunder", "Broken Compass")));
        // Rows are found by their text, since the list's order is not assumed.
        View nearEnd = music.getAdapter().getView(rowOf(music, "Highway Thunder"), null, music);
        assertEquals(View.VISIBLE, nearEnd.findViewById(R.id.btnRenew).getVisibility());
        assertEquals(View.GONE, music.getAdapter().getView(rowOf(music, "Broken Compass"), null, music).findViewById(R.id.btnRenew).getVisibility());
        nearEnd.findViewById(R.id.btnAudioPlay).performClick();
        // A fresh row is built on each poll because the nearEnd view does not reflect the toggle's
        // later state.
        waitFor("the preview", () -> ((android.widget.ToggleButton) music.getAdapter().getView(rowOf(music, "Highway Thunder"), null, music).findViewById(R.id.btnAudioPlay)).isChecked());

        nearEnd.findViewById(R.id.btnRenew).performClick();
        dialogShows("Highway Thunder");
        confirm();
        // The renewed tone, which had 10 days left, must now have at least 370.
        waitFor("the renewal", () -> ServerControlStore.daysLeftOf(server, MSISDN, "2000004") >= 370);
        assertEquals(1, ServerControl.creditsOf(server, MSISDN));
        // The app's answer comes after the server's change; its popup is closed here, before it
        // can show over the delete confirmation below.
        dialogShows(library.getString(R.string.purchase_renew_success_popup_title));
        confirm();

        library.findViewById(R.id.rlStatusTab).performClick();
        waitFor("my statuses", () -> texts(library.findViewById(R.id.lvMyLibraryStatus)).contains("At the gym"));
        library.findViewById(R.id.rlUgcTab).performClick();
        ListView recordings = library.findViewById(R.id.lvMyLibraryUgc);
        waitFor("my recordings", () -> texts(recordings).contains("Hello from me"));
        recordings.getAdapter().getView(rowOf(recordings, "Hello from me"), null, recordings).findViewById(R.id.btnRemove).performClick();
        confirm();
        // The deletion is checked on the server first, then in the list, which refreshes
        // afterwards.
        waitFor("the recording deleted", () -> !ServerControlStore.myToneIdsOf(server, MSISDN).contains(recording));
        waitFor("the list without it", () -> !texts(recordings).contains("Hello from me"));
    }

    private static int rowOf(ListView list, String text) {
        // Each row is built and searched for a view showing the text; the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (find(list.getAdapter().getView(i, null, list), text) != null) return i;
        // No matching row fails the test and names the text it looked for.
        throw new AssertionError("no row shows " + text);
    }
}
