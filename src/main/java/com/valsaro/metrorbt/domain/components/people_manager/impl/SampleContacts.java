/*
 * Provides a static entry point that invokes addContact once for each index below
 * numberOfContacts, passing that index as the seed.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import android.content.Context;

public class SampleContacts {
    public static void addContacts(Context context, int numberOfContacts) {
        // A zero or negative count runs no iterations.
        for(int i = 0; i < numberOfContacts; i++) {
            addContact(context, i);
        }
    }

    private static void addContact(Context context, int seed) {
    }
}
