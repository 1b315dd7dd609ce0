/*
 * Exercises the greeting recorder reached from the create tab: record a take, optionally pick
 * background music in a picker screen, name the result, save it and check its length on the stub
 * server. take starts recording, advances the main looper's clock by the requested time, stops,
 * and waits for the take's controls. The picker's result is handed back to the recording screen by
 * hand, and the final move to People is replayed on the existing main screen (the base class's
 * main field) with the lifecycle calls the platform would make.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.create.CreateGreetingCardFragment;
import com.valsaro.metrorbt.ui.main.create.RecordActivity;
import com.valsaro.metrorbt.ui.main.create.SelectBgmDialogActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class RecordGreetingTest extends CreateJobTestBase {

    /**
     * E1: a greeting without music, then one over "Soft Piano" after a preview, saved first under
     * a title already taken; the server keeps each mix of the take (1 s in) and the music, and the
     * second save moves on to People.
     */
    @Test
    public void recordWithAndWithoutMusic() throws Exception {
        CreateGreetingCardFragment create = openCreateTab();
        View recordRow = create.getCardView().findViewById(R.id.rlCreateGreetingRecord);

        RecordActivity record = tapAndOpen(recordRow, RecordActivity.class);
        // A 4000 ms take on the app's clock.
        take(record, 4000);
        record.findViewById(R.id.btnContinue).performClick();
        nameIt(ShadowDialog.getLatestDialog(), "Hello");
        Dialog saved = waitForDialog(R.string.recording_success_popup_title);
        // The saved length is expected to be the take plus one second: 4000 + 1000 = 5000, with a
        // 300 ms tolerance (4700 to 5300).
        assertEquals(5000, lengthOfRecording("Hello"), 300);
        saved.findViewById(R.id.btnDialogOk).performClick();
        // OK on the success dialog closes the recording screen.
        assertTrue(record.isFinishing());

        record = tapAndOpen(recordRow, RecordActivity.class);
        take(record, 6000);
        SelectBgmDialogActivity picker = tapAndOpen(record.findViewById(R.id.rlBgmSetting), SelectBgmDialogActivity.class);
        RecyclerView list = picker.findViewById(R.id.rvGroupList);
        // The list has to be measured and laid out by hand; until then it has no child views and
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(2).findViewById(R.id.rlItemSelectable).performClick();   // after "no music" and Morning Coffee
        picker.findViewById(R.id.btnOk).performClick();
        // The picker's result is delivered to the recording screen through receiveResult, using
        // the picker's own starting intent so the request matches.
        shadowOf(record).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Soft Piano", text(record, R.id.tvSelectedBgmTitle));

        record.findViewById(R.id.btnAction).performClick();                      // preview the take over the music
        assertEquals(record.getString(R.string.recording_status_preview_playing), text(record, R.id.tvStatusMessage));
        record.findViewById(R.id.btnContinue).performClick();                    // stops the preview
        Dialog naming = ShadowDialog.getLatestDialog();
        // The padded lower-case name must count as the taken "Hello"; the test expects the
        // duplicate-name popup for it.
        nameIt(naming, " hello ");
        waitForDialog(R.string.recording_duplicate_ugc_name_popup_title).findViewById(R.id.btnDialogOk).performClick();
        // The same naming dialog is reused after the duplicate popup is dismissed.
        nameIt(naming, "Welcome");
        saved = waitForDialog(R.string.recording_success_popup_title);
        // Same rule as the first save: 6000 ms take plus one second gives 7000.
        assertEquals(7000, lengthOfRecording("Welcome"), 300);

        saved.findViewById(R.id.btnDialogCancel).performClick();                 // move to People
        Intent people = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), people.getComponent().getClassName());
        // The recording screen finishes with RESULT_OK before the main screen takes over.
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        // MainActivity is singleTop: the one under the recording screen takes the intent and resumes.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause, new intent, resume: this is the order in which a singleTop activity receives a
        // new intent.
        host.callActivityOnPause(main);
        host.callActivityOnNewIntent(main, people);
        host.callActivityOnResume(main);
        // Page 0 of the pager is the People page that the intent asked for.
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        // The move-to-People flag reads false once the main screen has handled it.
        assertEquals(false, ListenAppConfig.Preference.PURCHASE_MOVE_TO_PEOPLE.getValue(false));
    }

    /** Records for the given time on the app's clock and waits for the take's controls. */
    private void take(RecordActivity record, long millis) throws Exception {
        View action = record.findViewById(R.id.btnAction);
        action.performClick();
        // Waits until the screen reports RECORDING before any time passes, so the whole interval
        // counts toward the take.
        waitForOnTheSameClock("recording", () -> record.getRecStatus() == RecordActivity.RecStatus.RECORDING);
        // Advancing the main looper's clock gives the take its length on the app's clock without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        action.performClick();
        // An enabled Continue button marks the take as finished and ready to save.
        waitFor("the take", () -> record.findViewById(R.id.btnContinue).isEnabled());
        // After a take the music card is shown, which the music picker needs.
        assertEquals(View.VISIBLE, record.findViewById(R.id.cvBgm).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
