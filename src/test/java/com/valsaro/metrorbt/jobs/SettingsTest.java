/*
 * Opens the settings screen from the side menu and changes each setting in turn, then reopens it
 * to check that every change has stuck. The switches reach the server at different times: the
 * intro greeting switch is sent on tap, while the push switch is sent only when the screen is
 * left. The call-popup switch first sends the user to the overlay-permission screen and turns on
 * only once that permission is granted. The name dialog refuses an empty name, and the language
 * dialog's row choice replaces the shown language.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.user.impl.User;
import com.valsaro.metrorbt.stubserver.ServerControlOtherScreens;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.sub.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends OtherScreensTestBase {

    /** F1: from the side menu, each setting as the user taps it; the switches reach the server through updateAccount. */
    @Test
    public void changeEverySetting() throws Exception {
        MainActivity main = openMainScreen().get();
        SettingsActivity settings = launch(tapSideMenu(main, MENU_SETTINGS));
        View push = settings.findViewById(R.id.ivPushOnOff), greeting = settings.findViewById(R.id.ivIntroGreetingOnOff);
        View popup = settings.findViewById(R.id.ivCallPopupOnOff);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llSettingIntroGreeting).getVisibility());
        // Starting state: push on and intro greeting off, which the taps below reverse.
        assertTrue(push.isSelected());
        assertFalse(greeting.isSelected());

        greeting.performClick();                                       // sent at once
        waitFor("the intro greeting on the server", () -> ServerControlOtherScreens.introGreetingEnabledOf(server, MSISDN));
        assertTrue(greeting.isSelected());

        popup.performClick();                                          // first the overlay permission
        // Without overlay permission, the first tap starts the system screen for this package's
        // permission and leaves the switch off.
        Intent ask = nextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:com.valsaro.metrorbt", ask.getDataString());
        assertFalse(popup.isSelected());
        // Granting the permission through the shadow stands for the user allowing it; the second
        // tap then turns the switch on.
        ShadowSettings.setCanDrawOverlays(true);                       // the user grants it
        popup.performClick();
        assertTrue(popup.isSelected());
        // The switch state is also mirrored in the User singleton.
        assertTrue(User.getInstance().isAllowedToShowRbtInfo());

        settings.findViewById(R.id.llSettingName).performClick();
        // The refusal shows an error toast, and the name label keeps its placeholder text.
        enterName("");                                                 // an empty name is refused
        assertEquals(settings.getString(R.string.settings_lang_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(settings.getString(R.string.settings_name_msg), text(settings, R.id.tvName));
        settings.findViewById(R.id.llSettingName).performClick();
        enterName("Dana");
        assertEquals("Dana", text(settings, R.id.tvName));

        settings.findViewById(R.id.llSettingLang).performClick();
        // Row 1 of the first ListView in the language dialog is the one shown as "Español".
        tapRow(first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), 1);
        assertEquals("Español", text(settings, R.id.tvSelectedLang));

        push.performClick();                                           // sent when leaving
        // The server still reports push on: the tap alone sends nothing.
        assertTrue(ServerControlOtherScreens.pushEnabledOf(server, MSISDN));
        settings.findViewById(R.id.btn_title_bar_back).performClick();
        waitFor("the screen to close", settings::isFinishing);
        // Leaving the screen sends the push change, after which the saved toast appears.
        assertFalse(ServerControlOtherScreens.pushEnabledOf(server, MSISDN));
        assertEquals(settings.getString(R.string.toast_msg_settings_saved), ShadowToast.getTextOfLatestToast());

        // A fresh settings screen must show every earlier change.
        SettingsActivity again = launch(tapSideMenu(main, MENU_SETTINGS));
        assertEquals("Dana", text(again, R.id.tvName));
        assertEquals("Español", text(again, R.id.tvSelectedLang));
        assertFalse(again.findViewById(R.id.ivPushOnOff).isSelected());
        assertTrue(again.findViewById(R.id.ivIntroGreetingOnOff).isSelected());
        assertTrue(again.findViewById(R.id.ivCallPopupOnOff).isSelected());
    }

    private static void enterName(String name) {
        // The latest dialog is assumed to be an AlertDialog; any other kind fails the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's posted work lets the screen update before the caller's
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
