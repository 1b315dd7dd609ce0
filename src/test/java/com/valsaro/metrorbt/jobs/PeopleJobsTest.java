/*
 * Drives the People tab's per-person jobs against the stub server. The jobs cover picking
 * contacts, assigning and shuffling tones, deleting slots, recommendations, special days, photos,
 * texts to the person, the holiday prompt and plan upgrades. Most tests set the account up on the
 * server, open the tab with openPeopleTab, and step through screens with next and returnResult.
 * Results are checked on the server as slot strings, each holding number, name, tone list and
 * extras, and on screen or in Robolectric's shadows for toasts, dialogs and texts. openAnnsScreen
 * and tapUpgrade hold setup shared by several tests.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.cropimage.CropImage;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.persistent.json.IndexedStorageJSON;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlPeople;
import com.valsaro.metrorbt.ui.main.people.ListenAvatarsActivity;
import com.valsaro.metrorbt.ui.main.people.PeopleContactListActivity;
import com.valsaro.metrorbt.ui.main.people.PeopleDetailActivity;
import com.valsaro.metrorbt.util.BillingControl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** People jobs B1-B5, B9-B14: a person's slot, its tones, special day, photo, texts and holiday prompt, and the plan upgrade, from the People tab. */
public class PeopleJobsTest extends PeopleJobTestBase {

    /** B1: a contact picked from the phone's contacts gets a tone: createSlot. */
    @Test
    public void assignToneToNewContact() throws Exception {
        // The account owns one tone and has no slots yet, so picking a contact must create a slot
        // rather than update one.
        subscribe("2000001");
        View page = openPeopleTab(phone -> {
            phone.addContact("Ann Lee", "(214) 555-0111", false);
            phone.addContact("Bob Ray", "214-555-0122", false);
        });
        page.findViewById(R.id.llChooseFromContacts).performClick();
        PeopleContactListActivity list = next(PeopleContactListActivity.class);
        ListView contacts = list.findViewById(R.id.contactListView);
        // Row 0 is expected to be Ann Lee, listed ahead of Bob Ray.
        View row = contacts.getAdapter().getView(0, null, contacts);
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.tvNameTop)).getText().toString());
        row.findViewById(R.id.llNameAndPhoto).performClick();

        PeopleDetailActivity detail = next(PeopleDetailActivity.class);
        assertEquals("Ann Lee", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        ExpandableListView tones = detail.findViewById(R.id.lvSetMusic);
        // Child 1 of the first tone group is expected to be 2000001, Golden Hour Drive; child 0 is
        // the shuffle row, as changeContactTonesAndShuffle shows.
        View golden = tones.getExpandableListAdapter().getChildView(0, 1, false, null, tones);
        assertEquals("Golden Hour Drive", ((TextView) golden.findViewById(R.id.tvTitle)).getText().toString());
        golden.performClick();
        // Leaving the person screen is what sends the slot, so the test waits for the screen to
        // finish before reading the server.
        detail.findViewById(R.id.btn_title_bar_back).performClick();
        waitFor("the new slot", detail::isFinishing);
        // The picked number is stored as digits only: (214) 555-0111 becomes 2145550111.
        assertEquals(List.of("2145550111 Ann Lee [2000001]"), ServerControlPeople.slotsOf(server, MSISDN));
        // The slot list is read from the page opened before the pick, so these checks show the tab
        // itself updated once the slot was created.
        ListView slots = page.findViewById(R.id.lvSlotList);
        assertEquals(View.VISIBLE, slots.getVisibility());
        assertEquals(1, slots.getAdapter().getCount());
    }

    /** B1: a phone contact saved without a name is listed under a blank section. */
    @Test
    public void contactWithoutNameIsListed() throws Exception {
        subscribe("2000001");
        View page = openPeopleTab(phone -> {
            phone.addContact("", "(214) 555-0133", false);
            phone.addContact("Ann Lee", "(214) 555-0111", false);
        });
        page.findViewById(R.id.llChooseFromContacts).performClick();
        ListView contacts = next(PeopleContactListActivity.class).findViewById(R.id.contactListView);
        View row = contacts.getAdapter().getView(0, null, contacts);
        // The test expects the nameless contact at row 0, under a section label of a single space
        // instead of a letter.
        assertEquals(" ", ((TextView) row.findViewById(R.id.tvSection)).getText().toString());
    }

    /** B4: a person typed in by hand (a phone without contacts): an empty name is refused, then the person gets a tone. */
    @Test
    public void addPersonByHand() throws Exception {
        subscribe("2000001");
        View page = openPeopleTab(phone -> { });
        View addPerson = page.findViewById(R.id.llAddPerson);
        // With no contacts on the phone, the entry for adding a person by hand must be visible.
        assertEquals(View.VISIBLE, addPerson.getVisibility());
        addPerson.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPhoneNumber)).setText("214-555-0133");
        // The first OK has a number but no name: an error toast shows and the dialog stays open
        // for a second try.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.activity_people_add_toast_error_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etName)).setText("Cy Moss");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        PeopleDetailActivity detail = next(PeopleDetailActivity.class);
        assertEquals("Cy Moss", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        ExpandableListView tones = detail.findViewById(R.id.lvSetMusic);
        tones.getExpandableListAdapter().getChildView(0, 1, false, null, tones).performClick();
        detail.onBackPressed();
        waitFor("the new slot", detail::isFinishing);
        // The hand-typed 214-555-0133 is stored as 2145550133, the same digits-only form as a
        // picked contact.
        assertEquals(List.of("2145550133 Cy Moss [2000001]"), ServerControlPeople.slotsOf(server, MSISDN));
    }

    /** B5: "More people" lists starred contacts first, then callers by incoming calls, then the rest, never a person with a slot; a tap opens the person. */
    @Test
    public void recommendedCallers() throws Exception {
        subscribe("2000001");
        // Ed Fox already has a slot, so he must be left out of the recommendations even though he
        // is starred.
        ServerControlPeople.addSlot(server, MSISDN, "2145550155", "Ed Fox", "2000001");
        View page = openPeopleTab(phone -> {
            phone.addContact("Cy Moss", "214-555-0133", false);
            phone.addContact("Ann Lee", "214-555-0111", true);
            phone.addContact("Bob Ray", "214-555-0122", false);
            phone.addContact("Dee Orr", "214-555-0144", false);
            phone.addContact("Ed Fox", "214-555-0155", true);
            // Bob Ray gets three incoming calls and Dee Orr one, while Cy Moss has only an
            // outgoing call. The expected order is therefore Ann Lee (starred), Bob Ray (3
            // incoming), Dee Orr (1 incoming), then Cy Moss with the rest.
            for (int call = 1; call <= 3; call++) phone.addCall("2145550122", CallLog.Calls.INCOMING_TYPE, call * 60, 30);
            phone.addCall("2145550144", CallLog.Calls.INCOMING_TYPE, 90, 30);
            phone.addCall("2145550133", CallLog.Calls.OUTGOING_TYPE, 30, 30);
        });
        ListView more = page.findViewById(R.id.lvMorePeopleList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            names.add(((TextView) more.getAdapter().getView(i, null, more).findViewById(R.id.peopleName)).getText().toString());
        }
        assertEquals(List.of("Ann Lee", "Bob Ray", "Dee Orr", "Cy Moss"), names);
        // Position 1 is Bob Ray in the order just checked, so his person screen must open.
        tapRow(more, 1);
        PeopleDetailActivity detail = next(PeopleDetailActivity.class);
        assertEquals("Bob Ray", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
    }

    /** B2: a person's row opens the person; a second tone is added, then shuffle replaces both: updateSlot. */
    @Test
    public void changeContactTonesAndShuffle() throws Exception {
        // Two tones are owned, so a second one can be added to a slot that already plays 2000001.
        subscribe("2000001", "2000002");
        ServerControlPeople.addSlot(server, MSISDN, "2145550111", "Ann Lee", "2000001");
        View page = openPeopleTab(phone -> phone.addContact("Ann Lee", "(214) 555-0111", false));
        ListView slots = page.findViewById(R.id.lvSlotList);
        tapRow(slots, 0);
        PeopleDetailActivity detail = next(PeopleDetailActivity.class);
        ExpandableListView tones = detail.findViewById(R.id.lvSetMusic);
        // Child 2 is picked; the server check then shows 2000002 added beside 2000001 rather than
        // replacing it.
        tones.getExpandableListAdapter().getChildView(0, 2, false, null, tones).performClick();
        detail.findViewById(R.id.btn_title_bar_back).performClick();
        waitFor("the saved slot", detail::isFinishing);
        assertEquals(List.of("2145550111 Ann Lee [2000001, 2000002]"), ServerControlPeople.slotsOf(server, MSISDN));
        assertEquals(detail.getString(R.string.toast_msg_person_setting_saved), ShadowToast.getTextOfLatestToast());

        // The same page list is tapped again, opening a new person screen built from the saved
        // slot.
        tapRow(slots, 0);
        PeopleDetailActivity again = next(PeopleDetailActivity.class);
        tones = again.findViewById(R.id.lvSetMusic);
        // Child 0 is the shuffle row; its title is the shuffle format filled with the music
        // group's name.
        View shuffle = tones.getExpandableListAdapter().getChildView(0, 0, false, null, tones);
        assertEquals(again.getString(R.string.music_for_list_shuffle_group, again.getString(R.string.tone_list_group_music)),
                ((TextView) shuffle.findViewById(R.id.tvTitle)).getText().toString());
        shuffle.performClick();
        again.onBackPressed();
        waitFor("the shuffled slot", again::isFinishing);
        // Choosing shuffle empties the slot's tone list and marks it shuffle, so both tones are
        // replaced.
        assertEquals(List.of("2145550111 Ann Lee [] shuffle"), ServerControlPeople.slotsOf(server, MSISDN));
    }

    /** B3: Delete on a person's screen, confirmed, empties the slot: deleteSlot. */
    @Test
    public void removeContact() throws Exception {
        subscribe("2000001");
        ServerControlPeople.addSlot(server, MSISDN, "2145550111", "Ann Lee", "2000001");
        ServerControlPeople.addSlot(server, MSISDN, "2145550122", "Bob Ray", "2000001");
        // Only Ann Lee is a phone contact, and row 0 is expected to be her slot.
        View page = openPeopleTab(phone -> phone.addContact("Ann Lee", "(214) 555-0111", false));
        ListView slots = page.findViewById(R.id.lvSlotList);
        assertEquals(2, slots.getAdapter().getCount());
        tapRow(slots, 0);
        PeopleDetailActivity detail = next(PeopleDetailActivity.class);
        Button delete = detail.findViewById(R.id.btn_title_bar_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the emptied slot", detail::isFinishing);
        // Only Bob Ray's slot remains, and the page's count drops from 2 to 1 without reopening
        // the tab.
        assertEquals(List.of("2145550122 Bob Ray [2000001]"), ServerControlPeople.slotsOf(server, MSISDN));
        assertEquals(detail.getString(R.string.toast_msg_slot_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, slots.getAdapter().getCount());
    }

    /** B9: on the special-day tab a tone and a date (March 5) are chosen; saving the person sends the special day: updateSlot. */
    @Test
    public void specialDayTone() throws Exception {
        PeopleDetailActivity detail = openAnnsScreen("2000001", "2000002");
        View specialDay = detail.findViewById(R.id.llSpecialDay);
        // A single ACTION_DOWN on the special-day tab is enough to switch views; the checks below
        // show the special-day panel replacing the playing info.
        specialDay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llSpecialDayInfo).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.llPlayingInfo).getVisibility());
        // The date row stays hidden until a date is chosen.
        assertEquals(View.GONE, detail.findViewById(R.id.llSpecialDayDate).getVisibility());
        ExpandableListView tones = detail.findViewById(R.id.lvSetMusic);
        // On the special-day tab, child 1 is Paper Moon Parade, which the server later records as
        // the special-day tone 2000002.
        View paper = tones.getExpandableListAdapter().getChildView(0, 1, false, null, tones);
        assertEquals("Paper Moon Parade", ((TextView) paper.findViewById(R.id.tvTitle)).getText().toString());
        paper.performClick();
        detail.findViewById(R.id.btnSetDate).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.spnMonth)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) picker.findViewById(R.id.spnDay)).setSelection(4);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llSpecialDayDate).getVisibility());
        assertEquals("Mar, 05", ((TextView) detail.findViewById(R.id.tvSpecialDayDate)).getText().toString());
        detail.findViewById(R.id.btnSetDate).performClick(); // reopened on the chosen date and saved as it is
        shadowOf(Looper.getMainLooper()).idle();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A second OK that changes nothing keeps Mar, 05 only if the picker reopened on that date;
        // a picker starting from a default would overwrite it.
        assertEquals("Mar, 05", ((TextView) detail.findViewById(R.id.tvSpecialDayDate)).getText().toString());
        detail.onBackPressed();
        waitFor("the saved slot", detail::isFinishing);
        // The slot keeps its regular tone 2000001 and gains the special day as month-day plus its
        // own tone.
        assertEquals(List.of("2145550111 Ann Lee [2000001] special 03-05 2000002"), ServerControlPeople.slotsOf(server, MSISDN));
    }

    /** B10: the photo's popup opens the app's avatars; the one confirmed becomes the person's photo, saved with the slot. */
    @Test
    public void photoFromAppAvatars() throws Exception {
        PeopleDetailActivity detail = openAnnsScreen("2000001");
        detail.findViewById(R.id.ivPhoto).performClick();
        // The photo popup's button for the app's own images opens the avatars screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnListenImages).performClick();
        ListenAvatarsActivity avatars = next(ListenAvatarsActivity.class);
        // The avatars grid is filled after the window gains focus, so the test delivers that event
        // by hand.
        avatars.onWindowFocusChanged(true); // the window gains focus once laid out
        GridView grid = avatars.findViewById(R.id.gvListenImages);
        // Grid position 1 is the second avatar, recorded as av-2; a confirming dialog follows the
        // pick.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(detail, avatars);
        detail.onBackPressed();
        waitFor("the saved slot", detail::isFinishing);
        assertEquals(List.of("2145550111 Ann Lee [2000001] avatar av-2"), ServerControlPeople.slotsOf(server, MSISDN));
        String slotCache = ListenAppConfig.Preference.SLOT_CACHE.getValue(); // what the next start reads back
        // The slot cache is read back through the app's own serializer, so the avatar must have
        // been stored locally as well as sent to the server.
        assertEquals("av-2", ListenApp.instance().serializer().readSlotList(IndexedStorageJSON.createFromString(slotCache)).findSlotByPhoneNumber("2145550111").getAvatar().getId());
    }

    /** B10: a picture picked in the gallery is cropped to 200x200 (CropImage) and becomes the person's photo. */
    @Test
    public void photoFromGallery() throws Exception {
        PeopleDetailActivity detail = openAnnsScreen("2000001");
        // Storage permissions are granted before the popup opens, as the gallery path asks for
        // them.
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.ivPhoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(RuntimeEnvironment.getTempDirectory().create("gallery").toFile(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) { // the picture the gallery hands back
            // A 640x480 PNG written to a temp file stands for the gallery's answer, giving the
            // crop a real non-square picture to cut down.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        CropImage crop = next(CropImage.class);
        waitFor("the crop", crop::isFinishing);
        // The crop screen returns its bitmap in the data extra; 200x200 from a 640x480 source
        // shows it was cropped and scaled.
        Bitmap cropped = shadowOf(crop).getResultIntent().getParcelableExtra("data");
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        returnResult(detail, crop);
        ImageView photo = detail.findViewById(R.id.ivPhoto);
        waitFor("the new photo", () -> photo.getDrawable() instanceof TransitionDrawable); // painted in, fading over the default
        detail.onBackPressed();
        waitFor("the saved slot", detail::isFinishing);
        // The save toast confirms that leaving the screen saved the slot with its new photo.
        assertEquals(detail.getString(R.string.toast_msg_person_setting_saved), ShadowToast.getTextOfLatestToast());
    }

    /** B11: "let them know" checked on a person's tones texts the person the tone once the slot is saved. */
    @Test
    public void letThemKnow() throws Exception {
        PeopleDetailActivity detail = openAnnsScreen("2000001");
        ExpandableListView tones = detail.findViewById(R.id.lvSetMusic);
        // The last group row carries the let-them-know checkbox, and its rlItem part is hidden
        // there.
        int last = tones.getExpandableListAdapter().getGroupCount() - 1;
        View row = tones.getExpandableListAdapter().getGroupView(last, true, null, tones);
        assertEquals(View.GONE, row.findViewById(R.id.rlItem).getVisibility());
        row.findViewById(R.id.cbLetThemKnow).performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE); // the notice that the person gets a text
        detail.onBackPressed();
        waitFor("the saved slot", detail::isFinishing);
        assertEquals(List.of("2145550111 Ann Lee [2000001] let-them-know"), ServerControlPeople.slotsOf(server, MSISDN));
        // The text is sent once the slot is saved, so the last sent message is read only after the
        // person screen has finished.
        ShadowSmsManager.TextSmsParams text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("2145550111", text.getDestinationAddress());
        assertTrue(text.getText(), text.getText().contains("Golden Hour ..., Juniper Vale")); // titles cut at 15
    }

    /** B12: Let them pick, confirmed, asks the server for a pick code and texts it to the person: requestLetThemPick. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void letThemPick() throws Exception {
        PeopleDetailActivity detail = openAnnsScreen("2000001");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llPlayingInfo).getVisibility());
        Button pick = detail.findViewById(R.id.btnLetThemPick);
        TextView title = detail.findViewById(R.id.tvAlbumTitle);
        TextView artist = detail.findViewById(R.id.tvArtist);
        // A long artist and a 320 by 800 layout make the row narrow, so the checks catch the
        // button being pushed off screen or the title being cut off.
        artist.setText("Kiko Lark and the Midnight Transit Ensemble"); // a long artist
        View screen = detail.getWindow().getDecorView();
        // The decor view is measured and laid out by hand to give real sizes; native graphics mode
        // measures the text as it would be drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 320, 800);
        View row = (View) pick.getParent();
        assertTrue("the button shows whole on a narrow screen", pick.getRight() <= row.getWidth() - row.getPaddingRight());
        assertEquals("Golden Hour Drive", title.getText().toString());
        assertEquals("the title shows whole beside the button", 0, title.getLayout().getEllipsisCount(0));
        assertEquals("the artist keeps to one line", 1, artist.getLineCount());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams earlier = sms.getLastSentTextMessageParams(); // SmsManager outlives a test: an earlier test's text may be there
        pick.performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The wait compares by identity against the text already there, so one left by an earlier
        // test cannot end it early.
        waitFor("the text to Ann", () -> sms.getLastSentTextMessageParams() != null && sms.getLastSentTextMessageParams() != earlier);
        ShadowSmsManager.TextSmsParams text = sms.getLastSentTextMessageParams();
        assertEquals("2145550111", text.getDestinationAddress());
        String request = ServerControl.sentMessages(server).get(0);
        // The greedy replace keeps only what follows the last ": " in the text. The server's first
        // message must be to Ann and end with web/pick/ and that same code, which ties the texted
        // code to the request.
        assertTrue(request, request.startsWith("2145550111: ") && request.endsWith("web/pick/" + text.getText().replaceAll(".*: ", "")));
        text.getSentIntent().send(Activity.RESULT_OK); // the radio reports the text sent
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the app handle the sent report before the toast is checked.
        assertEquals(detail.getString(R.string.person_sms_sent), ShadowToast.getTextOfLatestToast());
    }

    /** B13: on a holiday a person with auto-holiday on gets the holiday prompt first; OK goes on to the person. */
    @Test
    public void autoHolidayPrompt() throws Exception {
        subscribe("2000001");
        // The holiday is put on the server for today before the tab opens, so the tab already
        // knows it.
        ServerControlPeople.addHolidayToday(server, "h-today", "Founders Day", "3000009");
        ServerControlPeople.addSlot(server, MSISDN, "2145550111", "Ann Lee", "2000001");
        View page = openPeopleTab(phone -> { });
        tapRow(page.findViewById(R.id.lvSlotList), 0);
        // Tapping Ann's row shows the holiday prompt before any person screen, and its text ends
        // with the holiday's name.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(R.id.infoHoliday)).getText().toString().endsWith("Founders Day!"));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Only after OK on the prompt is Ann's person screen started.
        PeopleDetailActivity detail = next(PeopleDetailActivity.class);
        assertEquals("Ann Lee", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
    }

    /** B14: a free-plan account with its one slot used is offered the standard plan; the charge is unpaid, so the plan stays. */
    @Test
    public void upgradePlanUnpaid() throws Exception {
        settings.put("ACCESS_TOKEN", ServerControl.addSubscriber(server, MSISDN, METRO_PCS, FREEMIUM, 0));
        // The free plan's slot is already taken by Ann Lee's, so choosing a contact brings the
        // upgrade offer instead of the contact list.
        ServerControlPeople.addSlot(server, MSISDN, "2145550111", "Ann Lee");
        View page = openPeopleTab(phone -> phone.addContact("Bob Ray", "214-555-0122", false));
        page.findViewById(R.id.llChooseFromContacts).performClick();
        waitFor("the upgrade offer", () -> ShadowDialog.getLatestDialog() instanceof RNAlertDialog);
        int toastsBefore = ShadowToast.shownToastCount();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the answer", () -> ShadowToast.shownToastCount() > toastsBefore); // the toast of the charge's answer, not an earlier one
        assertEquals(main.getString(R.string.popup_upgrade_insufficient_deposit_toast_msg), ShadowToast.getTextOfLatestToast());
        // The charge comes back unpaid, so the toast reports too small a deposit and the server
        // keeps the plan at FREEMIUM.
        assertEquals("FREEMIUM", ServerControlPeople.planTypeOf(server, MSISDN));
        waitFor("the trace log", () -> !ServerControl.traceLogOf(server, MSISDN).isEmpty()); // sent beside the charge
        assertTrue(ServerControl.traceLogOf(server, MSISDN).get(0).endsWith(" UpgradeStandard People"));
    }

    /**
     * B14 without carrier billing: signed in with a PIN on such a carrier, the free plan's upgrade
     * goes through Google in-app billing. Unpaid, the plan stays and no message shows; paid (test
     * control), the server upgrades the plan with the purchase's token.
     */
    @Test
    public void upgradePlanInApp() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, "1004", FREEMIUM, 0); // a free-plan subscriber of Lakeshore Cellular
        ServerControlPeople.addSlot(server, MSISDN, "2145550111", "Ann Lee");
        // No token is stored in settings, so setting pinCarrier makes openPeopleTab sign MSISDN in
        // with a PIN on that carrier first.
        pinCarrier = "Lakeshore Cellular";
        View page = openPeopleTab(phone -> phone.addContact("Bob Ray", "214-555-0122", false));
        int toastsBefore = ShadowToast.shownToastCount();
        tapUpgrade(page);
        // An unpaid purchase shows no toast, so the wait watches the IabHelper log for the
        // purchase to finish. Idling then lets any follow-up run before the toast count is
        // compared.
        waitFor("the billing answer", () -> ShadowLog.getLogsForTag("IabHelper").stream().anyMatch(l -> l.msg.startsWith("Purchase finished")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toastsBefore, ShadowToast.shownToastCount());
        assertEquals("FREEMIUM", ServerControlPeople.planTypeOf(server, MSISDN));

        // From here the billing control reports purchases as paid, for the second attempt.
        BillingControl.setPaid(true);
        tapUpgrade(page);
        // The count from before the first attempt still applies, because the unpaid attempt added
        // no toast; any new toast must come from the paid one.
        waitFor("the answer", () -> ShadowToast.shownToastCount() > toastsBefore);
        assertEquals(main.getString(R.string.popup_upgrade_premium_success_toast_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("STANDARD", ServerControlPeople.planTypeOf(server, MSISDN));
        assertFalse("the main screen stays", main.isFinishing());
        // The server must hold the same purchase token that the app saved in its preferences.
        assertEquals(ListenAppConfig.Preference.GIAB_PURCHASE_TOKEN.getValue(), ServerControl.giabPurchaseTokenOf(server, MSISDN));
    }

    /** Opens Ann Lee's person screen from the People tab; MSISDN owns the tones and Ann's slot plays the first. */
    private PeopleDetailActivity openAnnsScreen(String... toneIds) throws Exception {
        // Ann's slot plays the first tone given; any further tones are only owned, free to pick on
        // her screen.
        subscribe(toneIds);
        ServerControlPeople.addSlot(server, MSISDN, "2145550111", "Ann Lee", "2000001");
        tapRow(openPeopleTab(phone -> { }).findViewById(R.id.lvSlotList), 0);
        return next(PeopleDetailActivity.class);
    }

    /** Taps "choose from contacts" with the free plan's slot used and Upgrade on the offer that opens. */
    private void tapUpgrade(View page) throws Exception {
        // The earlier dialog is remembered so that the wait ends only on a new upgrade offer, not
        // one left from an earlier tap.
        Dialog before = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.llChooseFromContacts).performClick();
        waitFor("the upgrade offer", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof RNAlertDialog);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
