/*
 * Returns true at once when PhoneUtil.verifyPhoneNumber accepts the number. Otherwise it counts
 * the digits left after stripping other characters and returns true when there are fewer than 7 or
 * more than 15, so "123-4567" (7 digits) gives false.
 */
package com.valsaro.metrorbt.ui.common;

import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;

public class PhoneNumberUtilsByRN {
    public static boolean isUnderMinDigitOrUpperMaxDigit(String dialedNumber) {
        if (dialedNumber == null | PhoneUtil.verifyPhoneNumber(dialedNumber)) {
            return true;
        }
        dialedNumber = dialedNumber.replaceAll("[^0-9]", "");
        return dialedNumber.length() < 7 || dialedNumber.length() > 15 ? true : false;
    }
}
