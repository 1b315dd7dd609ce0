/*
 * Normalizes and formats phone-number text. String helpers reduce input to ASCII digits with strip
 * and then drop a leading "00", keep the last ten digits, compare two numbers through
 * PhoneNumberUtils, rewrite a 12-character "44" number to a leading "0", or flag disallowed
 * characters. The format methods edit an Editable in place: they delete '-' and '.', pick dash
 * positions, insert the dashes left to right and trim trailing dashes. The NANP and KR formatters
 * scan with a small state machine and write the original text back on rejected input, while the UK
 * and DE formatters place dashes at fixed offsets. Caught exceptions are printed, not thrown.
 */
package com.valsaro.metrorbt.foundation.phonenumber;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;

/**
 * Phone number utility class
 * Strip all characters other than digits and create last 10 digit phone number.
 */
public abstract class PhoneUtil
{
    /* package */ static final int STANDARD_DIGIT_LENGTH = 10;
    
    /* package */ static final int INTERNATIONALCALL_PREFIX_00 = 2;
    
    /**
     * Shortest text, counted before dashes and dots are removed, that formatNanpNumber and
     * formatKRNumber will change.
     */
    private static final int MIN_CAN_BE_FORMATED_PHONE_NUMBER_LENGTH = 6;
    /**
     * Upper bound for formatNanpNumber and also for formatKRNumber; longer text is left untouched.
     */
    private static final int MAX_CAN_BE_FORMATED_NANP_PHONE_NUMBER_LENGTH = 15;
    
    /**
     * Longest text formatDENumber changes; its lower bound is 8 characters, from the len <= 7
     * check.
     */
    private static final int MAX_CAN_BE_FORMATED_GERMANY_NUMBER_LENGTH = 16;
    
    /**
     * Longest text formatUKNumber changes; its lower bound is likewise 8 characters.
     */
    private static final int MAX_CAN_BE_FORMATED_UK_NUMBER_LENGTH = 16;

    /**
     * Returns phone number with the initial "00" removed
     * @return is the number. Examples are:
     *         004917412345678 is returned as 4917412345678<br>
     *         1234567890 is returned as 1234567890<br>
     *         33445678 is returned as 33445678<br>
     */
    public static String get00RemovedPhoneNumber(String in_phoneNumber)
    {
        String phoneNumber = "";        
        try
        {
            // Keeps only ASCII digits, so "+00 49-174" becomes "0049174" and a null input becomes
            // "".
            String strippedPhoneNumber = strip(in_phoneNumber);
            if(strippedPhoneNumber == null)
                return null;
            
            /** return value is string with its length < INTERNATIONAL_CALL_PREFIX_00, just return it */
            if (strippedPhoneNumber.length() < INTERNATIONALCALL_PREFIX_00)
                return strippedPhoneNumber;
            
            // Drops exactly one leading "00": "0049174" gives "49174", while "000" gives "0".
            if (strippedPhoneNumber.substring(0, INTERNATIONALCALL_PREFIX_00).equals("00")) {
                phoneNumber = strippedPhoneNumber.substring(INTERNATIONALCALL_PREFIX_00);
            } else {
                phoneNumber = strippedPhoneNumber;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure yields an empty string, not null.
            return "";
        }

        return phoneNumber;
    }

    /**
     * Returns last 10 digit of phone number
     * @return is the number. Examples are:<br>
     *         1234567890 is returned as 1234567890<br>
     *         33445678 is returned as 33445678<br>
     */
    public static String getLast10Digit(String in_phoneNumber)
    {
        // Example: "+1 (555) 123-4567" strips to the 11 digits "15551234567" and keeps the last
        // ten, "5551234567"; shorter numbers come back whole.
        return stripAndTruncateNumber(in_phoneNumber, STANDARD_DIGIT_LENGTH);
    }

    /**
     * Returns true if the provided phone numbers are the same, by comparing them
     * with PhoneNumberUtils after stripping them and removing an initial "00".
     * @param in_number1 Phone number 1
     * @param in_number2 Phone number 2
     */
    public static boolean is00RemovedDigitEqual(String in_number1, String in_number2)
    {
        // Both sides are normalized the same way first, so "0049 174 123" and "+49174123" both
        // reach compare as "49174123".
        String phoneNumber1 = get00RemovedPhoneNumber(in_number1);
        String phoneNumber2 = get00RemovedPhoneNumber(in_number2);
        
        if(phoneNumber1 == null || phoneNumber2 == null)
            return false;
        
        return PhoneNumberUtils.compare(phoneNumber1, phoneNumber2);
    }    

    /**
     * Removes every character that is not an ASCII digit 0-9, including '+', spaces and digits
     * from other scripts; null becomes "", and a failure also gives "".
     */
    private static String strip(String phoneNumber)
    {
        if (phoneNumber == null)
            return "";
        try
        {
            return phoneNumber.replaceAll("[^0-9]", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Strips to digits, then keeps at most the last nDigits from the end; with 12 digits and
     * nDigits 10, indexes 2 to 11 are kept.
     */
    private static String stripAndTruncateNumber(String phoneNumber, int nDigits)
    {
        try
        {
            String strippedPhoneNumber = strip(phoneNumber);
            if(strippedPhoneNumber == null)
                return null;
            
            int phoneLength = strippedPhoneNumber.length();
            if (phoneLength <= nDigits)
            {
                return strippedPhoneNumber;
            }
            else
            {
                return strippedPhoneNumber.substring(phoneLength - nDigits, phoneLength);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * If number = 12 digits and starts with "44",then replace "44" to "0"
     * else return normally
     */
    public static String replace44to0IfLengthIs12(String number)
    {
        /*If number length = 12 and starts with 44,replace "44" number to "0"*/
        if(null == number)
        {
            // Null passes through as null rather than an empty string.
            return null;
        }
        
        try
        {
            // The check is on raw length, counting every character: "447912345678" becomes
            // "07912345678", while "+447912345678" (13 characters) is returned unchanged.
            if(number.length() == 12
                    && number.startsWith("44"))
            {
                number = "0" + number.substring(2);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return number;
    }
    
    /**
     * Returns true when the text holds any character other than digits, ordinary or no-break
     * spaces, parentheses, '-' and '.', after one leading '+' is dropped; null, empty and fully
     * allowed text give false. Example: "+1 (555) 123-4567" gives false, "555-CALL" gives true.
     */
    public static Boolean verifyPhoneNumber(String phonenumber)
    {
        Boolean isPhoneNumber = false;
        if (TextUtils.isEmpty(phonenumber))
        {
            return isPhoneNumber;
        }
        else if (phonenumber.charAt(0) == '+')
        {
            // get only number to verifyPhoneNumber.
            phonenumber = phonenumber.replaceFirst("\\+", "");
        }

        // Only the first '+' was removed above, so a second '+' counts as a disallowed character.
        for (int i = 0; i < phonenumber.length(); i++)
        {
            char ch = phonenumber.charAt(i);
            // skip digits, space, (, ), -, . ; any other character makes the result true
            if (ch == ' ' || ch == '\u00A0' || ch == '(' || ch == ')' || ch == '-' || ch == '.' || ch == '0'
                    || ch == '1' || ch == '2' || ch == '3' || ch == '4' || ch == '5' || ch == '6' || ch == '7'
                    || ch == '8' || ch == '9')
            {
                continue;
            }
            else
            {
                isPhoneNumber = true;
                break;
            }
        }

        return isPhoneNumber;
    }
    
        /** NANP formater **/
        private static final int NANP_STATE_DIGIT = 1;
        /**
         * Scan states shared by formatNanpNumber and formatKRNumber: PLUS follows a leading '+',
         * ONE follows a leading '1', DASH follows a '-', and DIGIT, the start state, follows any
         * other digit.
         */
        private static final int NANP_STATE_PLUS = 2;
        private static final int NANP_STATE_ONE = 3;
        private static final int NANP_STATE_DASH = 4;

        /**
         * Rewrites number in place as 3-3-4 digit groups, with a leading '1' (after an optional
         * '+') split off: "15551234567" becomes "1-555-123-4567" and "5551234567" becomes
         * "555-123-4567". Text holding any character other than digits, '-', '.' and a single
         * leading '+' (spaces or parentheses, for example), or a '+' not followed by '1', is put
         * back as it was.
         */
        public static void formatNanpNumber( Editable number)
        {
            try
            {
                int len = number.length();
                // Both bounds test the length before dashes and dots are removed, so
                // "555-123-4567" (12 characters) qualifies.
                if (len > MAX_CAN_BE_FORMATED_NANP_PHONE_NUMBER_LENGTH)
                {
                    return;
                }

                if (len < MIN_CAN_BE_FORMATED_PHONE_NUMBER_LENGTH)
                {
                    return;
                }

                // Strip the dashes first, as we're going to add them back
                final CharSequence orignalNumberSource = number.subSequence(0, len);
                // orignalNumberSource was taken before this call, so a rejected number is written
                // back with its dashes and dots.
                removeDashesAndPoints(number);
                // This post-strip length is what the restore calls replace, so they overwrite all
                // current text.
                int length = number.length();

                // Holds at most three dashes: one after a leading '1' and ones before the 4th and
                // 7th counted digit.
                int[] dashPositions = new int[3];
                int dashPosition = 0;
                int state = NANP_STATE_DIGIT;
                // Every '1' met while numDigits is still 0 is absorbed without counting, so
                // leading '1's do not shift the 3/6 grouping.
                int numDigits = 0;
                for (int i = 0; i < length; i++)
                {
                    char c = number.charAt(i);
                    switch (c)
                    {
                    case '1':
                        // A leading '1', or one right after '+', switches to NANP_STATE_ONE
                        if(numDigits == 0
                                || state == NANP_STATE_PLUS)
                        {
                            state = NANP_STATE_ONE;
                            break;
                        }
                        // otherwise it is handled as an ordinary digit
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '0':
                        // A '+' must be followed by '1'; any other digit right after it restores
                        // the text.
                        if (state == NANP_STATE_PLUS)
                        {
                            number.replace(0, length, orignalNumberSource);
                            return;
                        }

                        if(state == NANP_STATE_DASH)
                        {

                        }
                        else if( state == NANP_STATE_ONE)
                        {
                            // The first digit after the leading '1' gets the dash separating that
                            // '1' from the rest; numDigits is 0 here, so the 3/6 check is not
                            // needed.
                            dashPositions[dashPosition++] = i;
                        }
                        else
                        {
                            // Dashes go before the 4th and 7th counted digit; positions are
                            // indexes into the stripped text.
                            if (numDigits == 3 || numDigits == 6)
                            {
                                dashPositions[dashPosition++] = i;
                            }
                        }
                        numDigits++;
                        state = NANP_STATE_DIGIT;
                        break;

                    case '+':
                        /**
                         '+' is only allowed as the first character
                         */
                        if (i != 0)
                        {
                            number.replace(0, length, orignalNumberSource);
                            return;
                        }
                        else
                        {
                            state = NANP_STATE_PLUS;
                        }
                        break;
                    
                    case '-':
                        state = NANP_STATE_DASH;
                        break;

                    default:
                        {/**
                         If strPhoneNumber contains an unallowed character, the original string is restored.
                         */
                        number.replace(0, length, orignalNumberSource);
                        return;
                        }
                    }

                }

                // With seven counted digits the last recorded dash is dropped: "5551234" gives
                // "555-1234" instead of "555-123-4".
                if(numDigits == 7)
                {
                    dashPosition-- ;
                }
                
                // Placing dashes one by one
                for (int i = 0; i < dashPosition; i++)
                {
                    // Each earlier insertion shifts later positions right by one, hence + i:
                    // recorded positions 1, 4 and 7 are inserted at 1, 5 and 9.
                    number.replace(dashPositions[i] + i, dashPositions[i] + i, "-");
                }

                length = number.length();
                while ((length > 0))
                {
                    char c = number.charAt(length - 1);
                    if (c == '-')
                    {
                        number.delete(length - 1, length);
                    }
                    else
                        break;

                    length--;
                }
            }
            catch(Exception ex)
            {
                // A failure mid-edit leaves number in whatever state it reached; nothing is
                // restored here.
                ex.printStackTrace();
            }
        }


        /**
         * Same scan, bounds and restore rules as formatNanpNumber, but groups digits 3-4-4 by
         * placing dashes before the 4th and 8th counted digit: "01012345678" becomes
         * "010-1234-5678".
         */
        public static void formatKRNumber( Editable number)
        {
            try
            {
                int len = number.length();
                if (len > MAX_CAN_BE_FORMATED_NANP_PHONE_NUMBER_LENGTH)
                {
                    return;
                }

                if (len < MIN_CAN_BE_FORMATED_PHONE_NUMBER_LENGTH)
                {
                    return;
                }

                // Strip the dashes first, as we're going to add them back
                final CharSequence orignalNumberSource = number.subSequence(0, len);
                
                removeDashesAndPoints(number);
                int length = number.length();

                int[] dashPositions = new int[3];
                int dashPosition = 0;
                int state = NANP_STATE_DIGIT;
                int numDigits = 0;
                for (int i = 0; i < length; i++)
                {
                    char c = number.charAt(i);
                    switch (c)
                    {
                    case '1':
                        // A leading '1', or one right after '+', switches to NANP_STATE_ONE
                        if(numDigits == 0
                                || state == NANP_STATE_PLUS)
                        {
                            state = NANP_STATE_ONE;
                            break;
                        }
                        // otherwise it is handled as an ordinary digit
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '0':
                        if (state == NANP_STATE_PLUS)
                        {
                            number.replace(0, length, orignalNumberSource);
                            return;
                        }

                        if(state == NANP_STATE_DASH)
                        {

                        }
                        else if( state == NANP_STATE_ONE)
                        {
                            dashPositions[dashPosition++] = i;
                        }
                        else
                        {
                            // 3 and 7 here, against 3 and 6 in formatNanpNumber.
                            if (numDigits == 3 || numDigits == 7)
                            {
                                dashPositions[dashPosition++] = i;
                            }
                        }
                        numDigits++;
                        state = NANP_STATE_DIGIT;
                        break;

                    case '+':
                        /**
                         '+' is only allowed as the first character
                         */
                        if (i != 0)
                        {
                            number.replace(0, length, orignalNumberSource);
                            return;
                        }
                        else
                        {
                            state = NANP_STATE_PLUS;
                        }
                        break;
                    
                    case '-':
                        state = NANP_STATE_DASH;
                        break;
                        
                    default:
                        {/**
                         If strPhoneNumber contains an unallowed character, the original string is restored.
                         */
                        number.replace(0, length, orignalNumberSource);
                        return;
                        }
                    }

                }

                // As in formatNanpNumber, seven counted digits drop the last recorded dash, unless it
                // is the only one.
                if(numDigits == 7 && dashPosition > 1)
                {
                    // Example: "2345678" records one dash and keeps it, giving "234-5678";
                    // "12345678" records dashes at 1 and 4 and keeps only the first, giving
                    // "1-2345678".
                    dashPosition-- ;
                }
                
                // Placing dashes one by one
                for (int i = 0; i < dashPosition; i++)
                {
                    number.replace(dashPositions[i] + i, dashPositions[i] + i, "-");
                }

                length = number.length();
                while ((length > 0))
                {
                    char c = number.charAt(length - 1);
                    if (c == '-')
                    {
                        number.delete(length - 1, length);
                    }
                    else
                        break;

                    length--;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Deletes every '-' and '.' in place; i advances only when nothing was deleted, because
         * the next character slides into index i. Example: "5.5-5" becomes "555".
         */
        private static void removeDashesAndPoints(Editable number)
        {
            int length = number.length();
            for (int i = 0; i < length;)
            {
                if (number.charAt(i) == '-' || number.charAt(i) == '.')
                {
                    number.delete(i, i + 1);
                    length--;
                }
                else
                {
                    i++;
                }
            }
        }

        /**
         * Inserts dashes into text of 8 to 16 characters, counted before stripping, without
         * checking which characters it holds or restoring anything. A number starting "44" or
         * "+44" gets a dash after that prefix and another four characters later if anything
         * follows: "447912345678" becomes "44-7912-345678". Anything else gets one dash after the
         * fifth character: "07912345678" becomes "07912-345678".
         */
        public static void formatUKNumber(Editable number)
        {
            try
            {
                int len = number.length();
                if(len > MAX_CAN_BE_FORMATED_UK_NUMBER_LENGTH)
                {
                    return;
                }

                if(len <= 7)
                {
                    return;
                }

                // Strip the dashes first, as we're going to add them back
                removeDashesAndPoints(number);
                int length = number.length();

                int[] dashPositions = new int[2];
                int dashPositionCount;
                boolean isUKNumber = false;

                // The non-short-circuit | evaluates both prefixes, so the stripped text needs at
                // least three characters; shorter text throws into the catch, with dashes already
                // removed.
                if( number.subSequence(0, 2).toString().equals("44") 
                    | number.subSequence(0, 3).toString().equals("+44") )
                    isUKNumber = true;

                if( isUKNumber )
                {
                    int offset = 0;

                    if( number.charAt(0) == '+' )
                        offset = 3;
                    else
                        offset = 2;

                    dashPositionCount = 1;
                    dashPositions[0] = offset;
                    // offset becomes 6, or 7 with '+'; the second dash is added only if at least
                    // one character follows that index.
                    if( (offset += 4) < length )
                    {
                        dashPositionCount++;
                        dashPositions[1] = offset;
                    }
                }
                else
                {
                    dashPositionCount = 1;
                    dashPositions[0] = 5;
                }

                // Placing dashes one by one
                for(int i = 0; i < dashPositionCount; i++)
                {
                    // + i accounts for the dash already inserted: positions 2 and 6 go in at 2 and
                    // 7.
                    number.replace(dashPositions[i] + i, dashPositions[i] + i, "-");
                }

                length = number.length();
                while((length > 0))
                {
                    char c = number.charAt(length - 1);
                    if(c == '-')
                    {
                        number.delete(length - 1, length);
                    }
                    else
                    break;

                    length--;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Same steps as formatUKNumber, but with the "49"/"+49" prefix, a second group of three
         * and a fallback dash after four characters: "4930123456" becomes "49-301-23456" and
         * "030123456" becomes "0301-23456".
         */
        public static void formatDENumber(Editable number)
        {
            try
            {
                int len = number.length();
                if(len > MAX_CAN_BE_FORMATED_GERMANY_NUMBER_LENGTH)
                {
                    return;
                }

                if(len <= 7)
                {
                    return;
                }

                // Strip the dashes first, as we're going to add them back
                removeDashesAndPoints(number);
                int length = number.length();

                int[] dashPositions = new int[2];
                int dashPositionCount;
                boolean isGermanyNumber = false;

                if( number.subSequence(0, 2).toString().equals("49") 
                    | number.subSequence(0, 3).toString().equals("+49") )
                    isGermanyNumber = true;

                if( isGermanyNumber )
                {
                    int offset = 0;

                    if( number.charAt(0) == '+' )
                        offset = 3;
                    else
                        offset = 2;

                    dashPositionCount = 1;
                    dashPositions[0] = offset;
                    if( (offset += 3) < length )
                    {
                        dashPositionCount++;
                        dashPositions[1] = offset;
                    }
                }
                else
                {
                    dashPositionCount = 1;
                    dashPositions[0] = 4;
                }

                // Placing dashes one by one
                for(int i = 0; i < dashPositionCount; i++)
                {
                    number.replace(dashPositions[i] + i, dashPositions[i] + i, "-");
                }

                length = number.length();
                while((length > 0))
                {
                    char c = number.charAt(length - 1);
                    if(c == '-')
                    {
                        number.delete(length - 1, length);
                    }
                    else
                    break;

                    length--;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
} //End of Class PhoneUtil
