/*
 * Walks the contact-us job through the Zendesk test control. The contact form is opened for a
 * result from Help row 6, and its send item stays disabled until a description is typed. Sending
 * finishes the form with RESULT_OK. Handing that result back to Help shows the success toast and
 * starts the requests screen, which lists the text. Then an agent reply is added to the stored
 * request. After the main looper moves on, the main screen shows an unread notice, and its
 * positive button starts RequestActivity.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.sub.HelpActivity;
import com.valsaro.metrorbt.ui.zendesk.ContactUsWithZdActivity;
import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.network.ZendeskControl;
import com.zendesk.sdk.requests.RequestActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ContactUsTest extends OtherScreensTestBase {

    /**
     * Requests stay in ZendeskControl's static store across tests; clearing them keeps
     * requests().get(0) pointing at the request sent in a test.
     */
    @After
    public void forgetRequests() {
        ZendeskControl.clearRequests();
    }

    /** F3: contact us from Help sends a request, my requests lists it, and customer care's reply brings the unread notice. */
    @Test
    public void sendRequestThenReadTheReply() throws Exception {
        ActivityController<MainActivity> main = openMainScreen();
        ActivityController<HelpActivity> help = open(tapSideMenu(main.get(), MENU_HELP), main);
        tapRow((ListView) help.get().findViewById(R.id.lvHelp), 6);
        // Help starts the form for a result; the intent is kept so the result can be handed back
        // to Help later.
        ShadowActivity.IntentForResult contactIntent = shadowOf(help.get()).getNextStartedActivityForResult();
        ActivityController<ContactUsWithZdActivity> contact = open(contactIntent.intent, help);
        // The form's container becomes visible only once the form is ready, so typing before that
        // could be lost.
        waitFor("the form", () -> contact.get().findViewById(R.id.contact_fragment_container).getVisibility() == View.VISIBLE);
        MenuItem send = shadowOf(contact.get()).getOptionsMenu().findItem(R.id.fragment_contact_zendesk_menu_done);
        assertFalse(send.isEnabled());                                 // nothing written yet
        ((EditText) contact.get().findViewById(R.id.contact_fragment_description)).setText("My tone does not play for my mother");
        assertTrue(send.isEnabled());
        // The menu item is clicked through the activity's shadow, as a tap on the action bar would
        // do.
        shadowOf(contact.get()).clickMenuItem(R.id.fragment_contact_zendesk_menu_done);
        waitFor("the request to go", contact.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(contact.get()).getResultCode());
        contact.pause().stop().destroy();

        // The result is fed back to Help by hand; that alone produces the toast and starts the
        // requests screen checked next.
        shadowOf(help.get()).receiveResult(contactIntent.intent, Activity.RESULT_OK, null);
        assertEquals(help.get().getString(R.string.contact_us_success_toast), ShadowToast.getTextOfLatestToast());
        ActivityController<Activity> requests = open(nextStartedActivity(), help);
        // The first TextView on the requests screen has to carry the sent description.
        waitFor("my requests", () -> text(requests.get()).contains("My tone does not play for my mother"));
        requests.pause().stop().destroy();
        help.pause().stop().destroy();                                 // back on the main screen
        main.resume();

        Request sent = ZendeskControl.requests().get(0);
        assertTrue(ZendeskControl.addAgentReply(sent.getId()));       // customer care answers
        // The reply only surfaces after the main looper's clock moves 61 seconds; the following
        // idle runs anything that became due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue("the unread notice", latest instanceof AlertDialog && latest.isShowing());
        AlertDialog notice = (AlertDialog) latest;
        assertEquals(main.get().getString(R.string.unread_message_notice_title), text(notice.getWindow().getDecorView()));
        // Already started intents are drained, so the next one read can only come from the
        // notice's button.
        while (nextStartedActivity() != null) { }
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent read = nextStartedActivity();
        assertEquals(RequestActivity.class.getName(), read.getComponent().getClassName());
    }

    private static String text(Activity screen) {
        return text(screen.getWindow().getDecorView());
    }

    /**
     * Only the first TextView found under root is read; for the notice, that is its title.
     */
    private static String text(View root) {
        return first(root, TextView.class).getText().toString();
    }
}
