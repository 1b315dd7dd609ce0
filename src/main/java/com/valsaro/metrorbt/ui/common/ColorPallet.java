/*
 * Defines a fixed palette of nine named colors, each a StringPair of a code name such as c01 and a
 * hex value, and maps between names, values and indices. Lookups by name or value ignore case and
 * return -1 or null when nothing matches. getColorValueForMyToneId derives a color from an ID that
 * repeats for the same ID, and getRandomColor picks one at random.
 */
package com.valsaro.metrorbt.ui.common;

import com.valsaro.metrorbt.domain.model.recording.StringPair;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ColorPallet {

    public static final String DEFAULT_COLOR_NAME_FOR_VIP 		= "c01";
    public static final String DEFAULT_COLOR_NAME_FOR_EXCLUSION = "c02";

    private List<StringPair> mColors = new ArrayList<StringPair>();

    public ColorPallet() {
        mColors.add(new StringPair("c01", "#8e26e9"));
        mColors.add(new StringPair("c02", "#707ccf"));
        mColors.add(new StringPair("c03", "#4a90e2"));
        mColors.add(new StringPair("c04", "#48b1cd"));
        mColors.add(new StringPair("c05", "#45b66f"));
        mColors.add(new StringPair("c06", "#6ed201"));
        mColors.add(new StringPair("c07", "#f5b043"));
        mColors.add(new StringPair("c08", "#d0021b"));
        mColors.add(new StringPair("c09", "#e24a90"));
    }

    /**
     * Returns the live list itself, so any change a caller makes affects every later lookup.
     */
    public List<StringPair> getColors() {
        return mColors;
    }

    public int getIndexWithColorName(String name) {
        int i;
        List<StringPair> colors;

        colors = getColors();
        for (i = 0; i < colors.size(); i++ ) {
            if ( colors.get(i).getName().equalsIgnoreCase(name) ) {
                return i;
            }
        }

        return -1;
    }

    public String findColorNameWithColorValue(String colorValue) {
        for (StringPair pair:mColors) {
            if(pair.getValue().equalsIgnoreCase(colorValue)) {
                return pair.getName();
            }
        }
        return null;
    }

    public String findColorValueWithColorName(String colorName) {
        for (StringPair pair:mColors) {
            if(pair.getName().equalsIgnoreCase(colorName)) {
                return pair.getValue();
            }
        }
        return null;
    }

    /**
     * If UiUtils.getDigitFromString yields an empty string, "00" plus the ID length is used
     * instead; an 8-character ID, for example, gives 008.
     */
    public String getColorValueForMyToneId(String toneId) {
        String digitChar = UiUtils.getDigitFromString(toneId);
        if(digitChar.length() == 0) {
            digitChar = String.valueOf("00" + toneId.length());
        }

        // Only the last three characters are parsed, then reduced modulo 9 to pick one of the nine
        // colors. For example, 1234 keeps 234, and 234 % 9 = 0, which selects c01.
        int last3digit = Integer.parseInt( digitChar.substring(Math.max(0, digitChar.length()-3)) );
        int index = last3digit % 9;
        return mColors.get(index).getValue();
    }

    public StringPair getRandomColor() {
        Random random = new SecureRandom();
        // nextInt(size) returns an index from 0 to 8 for the nine colors.
        int index = random.nextInt(mColors.size());
        return mColors.get(index);
    }
}
