package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlSignIn;
import com.valsaro.metrorbt.ui.intro.SubscriptionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A5 choose a carrier and request a PIN, A6 the PIN read from the SMS, A7 verify it and enter.
 */
public class SignInWithPinTest extends SubscriptionJobTestBase {

    /**
     * A5: the number and the second carrier on service are entered, the PIN is requested for that
     * carrier and its field opens; verified, the account is the carrier's.
     */
    @Test
    public void choosesCarrierAndRequestsPin() throws Exception {
        SubscriptionActivity sub = requestPin(openSubscriptionScreen(), "Valley Wireless");
        assertNotNull("the server made a PIN", server.lastPinFor(MSISDN));
        EditText pin = sub.findViewById(R.id.etVerifyPin);
        assertTrue("the PIN field is open", pin.isEnabled());
        assertEquals(sub.getString(R.string.membership_auth_phone_number_btn_click_toast_msg),
                ShadowToast.getTextOfLatestToast());

        pin.setText(server.lastPinFor(MSISDN));
        sub.findViewById(R.id.btnVerify).performClick();
        waitFor("the account", () -> ServerControlSignIn.carrierOf(server, MSISDN) != null);
        assertEquals("1002", ServerControlSignIn.carrierOf(server, MSISDN));
    }

    /**
     * A6: the PIN SMS fills the field; a text that is not the app's PIN message is ignored. The
     * spinner is left on its prompt, as the app sets it: Get PIN asks for the first carrier.
     */
    @Test
    public void pinIsReadFromTheSms() throws Exception {
        SubscriptionActivity sub = requestPin(openSubscriptionScreen());
        assertEquals(0, ((Spinner) sub.findViewById(R.id.spCarriers)).getSelectedItemPosition());
        assertNotNull("the server made a PIN", server.lastPinFor(MSISDN));
        EditText pin = sub.findViewById(R.id.etVerifyPin);
        deliverSms("Your bank code is 9876");
        assertEquals("", pin.getText().toString());

        String code = server.lastPinFor(MSISDN);
        deliverSms(sub.getString(R.string.membership_auth_sms_msg) + " " + code);
        assertEquals(code, pin.getText().toString());
        assertTrue("Verify is enabled", sub.findViewById(R.id.btnVerify).isEnabled());
    }

    /** A7: a subscriber verifies the PIN, skips the intro animation and lands on the main screen. */
    @Test
    public void verifiesPinAndEntersTheApp() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        SubscriptionActivity sub = requestPin(openSubscriptionScreen());
        ((EditText) sub.findViewById(R.id.etVerifyPin)).setText(server.lastPinFor(MSISDN));
        sub.findViewById(R.id.btnVerify).performClick();
        View animation = sub.findViewById(R.id.llIntroAnimation);
        waitFor("the intro animation", () -> animation.getVisibility() == View.VISIBLE);

        animation.findViewById(R.id.btnSkip).performClick();
        assertTrue(sub.isFinishing());
        final Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = nextStartedActivity()) != null);
        assertEquals("com.valsaro.metrorbt.ui.main.MainActivity", next[0].getComponent().getClassName());
    }

    /** A wrong PIN shows the app's invalid-PIN message, clears the field and stays on the PIN step. */
    @Test
    public void wrongPinShowsError() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        SubscriptionActivity sub = requestPin(openSubscriptionScreen());
        String code = server.lastPinFor(MSISDN);
        String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
        EditText pin = sub.findViewById(R.id.etVerifyPin);
        pin.setText(wrong);
        sub.findViewById(R.id.btnVerify).performClick();
        String invalid = sub.getString(R.string.membership_auth_err_msg_invalid_pin);
        waitFor("the invalid-PIN message", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", pin.getText().toString());
        assertEquals(View.VISIBLE, sub.findViewById(R.id.llPinCode).getVisibility());
        assertEquals("the PIN stays valid for another try", code, server.lastPinFor(MSISDN));
    }

    private SubscriptionActivity requestPin(SubscriptionActivity sub) throws Exception {
        return requestPin(sub, null);
    }

    /**
     * Types the number, picks the carrier (null: the spinner stays as the app set it) and taps the
     * PIN button; waits for the PIN field to open.
     */
    private SubscriptionActivity requestPin(SubscriptionActivity sub, String carrier) throws Exception {
        ((EditText) sub.findViewById(R.id.etPhoneNumber)).setText(MSISDN);
        Spinner carriers = sub.findViewById(R.id.spCarriers);
        if (carrier != null) {
            int position = 1;
            while (!carrier.equals(carriers.getAdapter().getItem(position))) position++;
            carriers.setSelection(position);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Button getPin = sub.findViewById(R.id.btnGetPinCode);
        assertTrue(getPin.isEnabled());
        getPin.performClick();
        EditText pin = sub.findViewById(R.id.etVerifyPin);
        waitFor("the PIN field", pin::isEnabled);
        return sub;
    }

    /** Delivers an incoming text as the telephony system does: an SMS_RECEIVED broadcast of PDUs. */
    private void deliverSms(String body) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        Bundle extras = new Bundle();
        extras.putSerializable("pdus", new Object[] {deliverPdu("12345", body)});
        extras.putString("format", "3gpp");
        sms.putExtras(extras);
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text). */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                 // no service centre address
        out.write(0x04);                 // SMS-DELIVER, no more messages
        out.write(from.length());        // originating address: digit count, type, semi-octets
        out.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write((Character.digit(digits.charAt(i + 1), 16) << 4) | Character.digit(digits.charAt(i), 16));
        }
        out.write(0x00);                 // protocol identifier
        out.write(0x08);                 // data coding: UCS-2
        byte[] stamp = {0x52, 0x10, 0x21, 0x01, 0x00, 0x00, 0x00}; // 2025-01-12 10:00:00 +0
        out.write(stamp, 0, stamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
