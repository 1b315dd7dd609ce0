/*
 * Splits text into trimmed sentences with a locale-specific BreakIterator, and maps a locale to
 * the display title that the controllers match languages by.
 */
package com.valsaro.metrorbt.ui.tts;

import android.text.TextUtils;

import com.valsaro.metrorbt.ui.common.UiUtils;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;

public class TtsUtil {
    public static ArrayList<String> splitSentence(String sentence, String languageCode) {
        String transMsg = sentence;
        ArrayList<String> ret = new ArrayList<>();

        // Null or empty input yields an empty list.
        if (TextUtils.isEmpty(transMsg)) return ret;

        // Spanish rules when no language code is given
        BreakIterator breakIterator;
        Locale en_us = Locale.US;
        // Null or "es-ES" selects Spanish rules; every other code uses US English rules.
        if (languageCode == null || languageCode.equalsIgnoreCase("es-ES")) {
            breakIterator = BreakIterator.getSentenceInstance(new Locale("es", "ES"));
        } else {
            breakIterator = BreakIterator.getSentenceInstance(en_us);
        }

        breakIterator.setText(transMsg);
        int start = breakIterator.first();
        // Each pair of boundaries gives one trimmed sentence: "Hi there. How are you?" becomes "Hi
        // there." and "How are you?".
        for (int end = breakIterator.next(); end != BreakIterator.DONE; start = end,
                end = breakIterator.next()) {
            String splitMsg = transMsg.substring(start, end).trim();
            ret.add(splitMsg);
            UiUtils.log("TtsUtil", "[" + splitMsg + "]");
        }
        return ret;
    }

    public static String getLocaleTitle(Locale locale) {
        // Any language other than es gets the English title.
        if (locale.getLanguage().equalsIgnoreCase("es")) {
            return "Spanish (United States)";
        } else {
            return "English (United States)";
        }
    }
}
