/*
 * Checks that a preference key written as a string reads back as the type's default when it is
 * read as a long or an integer.
 */
package com.valsaro.metrorbt.foundation.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        // The store is initialized with the Robolectric application before each test, so the
        // static Preferences calls have a store to use.
        PreferencesImpl.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readingAnotherTypeGivesTheDefault() {
        // With the string "text" stored under MIXED, the long reader returns its default of 0, and
        // the integer reader returns the given default, null.
        Preferences.defineString("MIXED").setValue("text");
        assertEquals(Long.valueOf(0L), Preferences.defineLong("MIXED").getValue());
        assertNull(Preferences.defineInteger("MIXED").getValue(null));
    }
}
