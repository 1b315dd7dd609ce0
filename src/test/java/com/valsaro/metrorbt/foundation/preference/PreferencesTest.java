package com.valsaro.metrorbt.foundation.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.valsaro.metrorbt.foundation.preference.impl.PreferencesImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Before
    public void setUp() {
        PreferencesImpl.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storesEachTypeUnderItsName() {
        IStringPreference token = Preferences.defineString("ACCESS_TOKEN");
        assertFalse(token.isExist());
        assertEquals("", token.getValue());
        assertTrue(token.setValue("abc"));
        assertEquals("abc", Preferences.defineString("ACCESS_TOKEN").getValue());
        assertTrue(token.remove());
        assertEquals("fallback", token.getValue("fallback"));

        IIntegerPreference count = Preferences.defineInteger("COUNT");
        assertTrue(count.setValue(3));
        assertEquals(Integer.valueOf(3), count.getValue(0));
        assertFalse(count.setValue(null));

        IBooleanPreference flag = Preferences.defineBoolean("FLAG");
        assertTrue(flag.setValue(true));
        assertTrue(flag.getValue(false));
    }

    @Test
    public void readingAnotherTypeGivesTheDefault() {
        Preferences.defineString("MIXED").setValue("text");
        assertEquals(Long.valueOf(0L), Preferences.defineLong("MIXED").getValue());
        assertNull(Preferences.defineInteger("MIXED").getValue(null));
    }
}
