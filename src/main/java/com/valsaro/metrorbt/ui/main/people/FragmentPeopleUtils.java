/*
 * Static helpers for the people screen that read device contacts, the app-wide account and
 * recommendation cache, and screen density. The contact, account and recommendation helpers fall
 * back to 0 or true when their source is missing.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;

public class FragmentPeopleUtils
{
    public static int getContactCount(Context context)
    {
        String[] projection = new String[] {
                ContactsContract.Contacts._ID
        };
        // A null context gives 0 before any query is made.
        if (context == null) return 0;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(ContactsContract.Contacts.CONTENT_URI,
                            projection,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",
                            new String[] { "1" },
                            null);
            // Only contacts with HAS_PHONE_NUMBER equal to 1 are counted. Any exception from the
            // query is caught and printed, and the method then returns 0.
            return cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on both the return path and the exception path.
            if (cursor != null) cursor.close();
        }

        return 0;
    }

    public static int getMaxSlotCountFromAccount()
    {
        IAccount iaccount = ListenApp.instance().getAccount();
        // With no account yet, the slot limit is 0.
        if (iaccount == null) {
            return 0;
        }

        return iaccount.getMaxSlotCount();
    }

    public static boolean isRecommededPeopleListEmpty() {
        IPeopleList ipeoplelist = ListenApp.instance().getRecommendedPeoples();
        // A missing list counts as empty, just like a list with no people.
        if (ipeoplelist == null) {
            return true;
        }

        return ipeoplelist.getPeopleCount() == 0;
    }

    public static int convertDpToPixels(Context context, float dp) {
        // densityDpi / 160 is the scale factor against the 160 dpi baseline. For example, 480 dpi
        // gives 3.0, so 14 dp becomes 42 px; the int cast truncates, so 1.5 dp at 240 dpi (2.25
        // px) becomes 2.
        float f = context.getResources().getDisplayMetrics().densityDpi / 160.0F;
        int pixel = (int) (dp * f);
        return pixel;
    }
}
