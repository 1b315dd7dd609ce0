/*
 * Tests PhoneUtil's static helpers: removing the "00" prefix, keeping the last ten digits, turning
 * UK 44 into 0, comparing numbers, checking characters and formatting Editable text in place.
 */
package com.valsaro.metrorbt.foundation.phonenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilTest {

    @Test
    public void stripsAndShortensNumbers() {
        // Spaces are dropped and one leading "00" is removed; "0000123" keeps its second pair and
        // becomes "00123", and null gives "".
        assertEquals("4917412345678", PhoneUtil.get00RemovedPhoneNumber("00 49 174 1234 5678"));
        assertEquals("00123", PhoneUtil.get00RemovedPhoneNumber("0000123"));
        assertEquals("", PhoneUtil.get00RemovedPhoneNumber(null));
        // Non-digits are dropped and the last ten digits kept; a shorter number such as 5551234 is
        // kept whole.
        assertEquals("6505551234", PhoneUtil.getLast10Digit("+1 (650) 555-1234"));
        assertEquals("5551234", PhoneUtil.getLast10Digit("555-1234"));
        // Twelve digits starting with 44 become 0 plus the rest; with a "+" the text is 13
        // characters long and stays as it is.
        assertEquals("07911123456", PhoneUtil.replace44to0IfLengthIs12("447911123456"));
        assertEquals("+447911123456", PhoneUtil.replace44to0IfLengthIs12("+447911123456"));
    }

    @Test
    public void comparesNumbersWithoutInternationalPrefix() {
        // A "00" prefix and a "+" prefix are both ignored when comparing.
        assertTrue(PhoneUtil.is00RemovedDigitEqual("0049 301234567", "+49301234567"));
        assertFalse(PhoneUtil.is00RemovedDigitEqual("+49301234567", "+49301234999"));
    }

    @Test
    public void verifyPhoneNumberIsTrueOnlyForOtherCharacters() {
        // Returns false for usual phone characters and for empty text; it is true only when other
        // characters, such as letters, appear.
        assertFalse(PhoneUtil.verifyPhoneNumber("+1 (650) 555-1234"));
        assertFalse(PhoneUtil.verifyPhoneNumber(""));
        assertTrue(PhoneUtil.verifyPhoneNumber("555-ABCD"));
    }

    @Test
    public void formatsAsTyped() {
        // Ten digits are grouped 3-3-4, eleven digits with a leading 1 get "1-" in front, and a
        // number starting with "+" is left unchanged.
        assertEquals("650-555-1234", nanp("6505551234"));
        assertEquals("1-650-555-1234", nanp("16505551234"));
        assertEquals("+49 30 1234", nanp("+49 30 1234"));
        Editable kr = new SpannableStringBuilder("01012345678");
        // Korean mobile numbers are grouped 3-4-4, while the UK number is grouped 2-4-6.
        PhoneUtil.formatKRNumber(kr);
        assertEquals("010-1234-5678", kr.toString());
        Editable uk = new SpannableStringBuilder("447911123456");
        PhoneUtil.formatUKNumber(uk);
        assertEquals("44-7911-123456", uk.toString());
    }

    private static String nanp(String text) {
        Editable editable = new SpannableStringBuilder(text);
        PhoneUtil.formatNanpNumber(editable);
        return editable.toString();
    }
}
