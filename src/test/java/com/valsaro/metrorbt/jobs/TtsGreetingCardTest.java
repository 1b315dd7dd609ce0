package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.main.create.CreateGreetingCardFragment;
import com.valsaro.metrorbt.ui.main.create.GCPTtsActivity;
import com.valsaro.metrorbt.ui.main.create.SelectBgmDialogActivity;
import com.valsaro.metrorbt.ui.main.create.SelectGCPVoiceDialogActivity;
import com.valsaro.metrorbt.ui.main.create.SelectLanguageDialogActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class TtsGreetingCardTest extends CreateJobTestBase {
    private static final String MESSAGE = "Hola, gracias por llamar. Te devuelvo la llamada pronto.";

    /**
     * E2: with an empty message nothing can be previewed or saved; then Spanish, its second voice
     * (heard in the picker), speed 1.5 and pitch +2, a preview, "Party Beat" under it, and the card
     * saved: the server keeps the message spoken 1 s in at that speed.
     */
    @Test
    public void makeGreetingCard() throws Exception {
        CreateGreetingCardFragment create = openCreateTab();
        // The device's text-to-speech engine has bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        GCPTtsActivity tts = tapAndOpen(create.getCardView().findViewById(R.id.rlCreateGreetingTts), GCPTtsActivity.class);
        assertEquals("Voice Option 1", text(tts, R.id.tvSelectedVoice));
        assertFalse(tts.findViewById(R.id.btnPreview).isEnabled());
        assertFalse(tts.findViewById(R.id.btnContinue).isEnabled());
        ((EditText) tts.findViewById(R.id.etTtsMessage)).setText(MESSAGE);

        SelectLanguageDialogActivity languages = tapAndOpen(tts.findViewById(R.id.rlLanguageSetting), SelectLanguageDialogActivity.class);
        row(languages, 1).findViewById(R.id.rlItemSelectable).performClick();
        choose(tts, languages);
        assertEquals("Spanish (United States)", text(tts, R.id.tvSelectedLanguage));   // TtsUtil titles es-ES so

        SelectGCPVoiceDialogActivity voices = tapAndOpen(tts.findViewById(R.id.rlVoiceSetting), SelectGCPVoiceDialogActivity.class);
        View second = row(voices, 1);
        second.findViewById(R.id.btnPlay).performClick();                        // hear it first
        waitFor("the voice sample", () -> !((ToggleButton) second.findViewById(R.id.btnPlay)).isChecked());
        assertEquals(2, synthesizedClipsGiven);                                  // its length read, then played
        second.findViewById(R.id.rlItemSelectable).performClick();
        choose(tts, voices);
        assertEquals("Voice Option 2", text(tts, R.id.tvSelectedVoice));

        slide(tts.findViewById(R.id.sbRate), 100);                               // 0.50 + 1.00
        slide(tts.findViewById(R.id.sbPitch), 12);                               // -10 + 12
        assertEquals("1.50x", text(tts, R.id.tvRateValue));
        assertEquals("+2", text(tts, R.id.tvPitchValue));

        tts.findViewById(R.id.btnPreview).performClick();
        waitFor("the preview", () -> tts.findViewById(R.id.tvPreviewSentence).getVisibility() == View.VISIBLE);
        assertEquals("Hola, gracias por llamar.", text(tts, R.id.tvPreviewSentence));

        SelectBgmDialogActivity music = tapAndOpen(tts.findViewById(R.id.rlBgmSetting), SelectBgmDialogActivity.class);
        row(music, 3).findViewById(R.id.rlItemSelectable).performClick();
        choose(tts, music);
        assertEquals("Party Beat", text(tts, R.id.tvSelectedBgmTitle));

        tts.findViewById(R.id.btnContinue).performClick();
        nameIt(ShadowDialog.getLatestDialog(), "Call back card");
        View ok = waitForDialog(R.string.tts_success_popup_title).findViewById(R.id.btnDialogOk);
        // The stand-in speaks 14 characters a second at speed 1; the music (0.5 s) ends before the voice.
        assertEquals(1000 + MESSAGE.length() * 1000 / (14 * 1.5), lengthOfRecording("Call back card"), 100);
        ok.performClick();
        assertTrue(tts.isFinishing());
    }

    /** The picker's row at a position, laid out as on a screen. */
    private static View row(Activity picker, int position) {
        RecyclerView list = picker.findViewById(R.id.rvGroupList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** Taps the picker's OK and hands its result back to the screen that asked. */
    private static void choose(Activity screen, Activity picker) {
        picker.findViewById(R.id.btnOk).performClick();
        shadowOf(screen).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** Drags a seek bar to a position and lets go. */
    private static void slide(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
