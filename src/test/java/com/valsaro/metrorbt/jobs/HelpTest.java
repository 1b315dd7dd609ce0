/*
 * Walks every row of the help screen opened from the side menu. It reads each row's shown title
 * through the list adapter, then taps the rows in order and checks what the app starts for each.
 * FAQs open in the app's web view, the four legal pages open as browser VIEW intents, and the last
 * two rows start the contact and request screens. A row's title is taken from its one visible
 * child style.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.sub.FAQsActivity;
import com.valsaro.metrorbt.ui.sub.HelpActivity;
import com.valsaro.metrorbt.ui.zendesk.ContactUsWithZdActivity;
import com.zendesk.sdk.requests.RequestActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class HelpTest extends OtherScreensTestBase {

    /** F2: each row of the help hub: the version line, FAQs in the app's web view, the legal pages in the browser, contact us and my requests. */
    @Test
    public void eachRowOpensItsPage() throws Exception {
        ActivityController<MainActivity> main = openMainScreen();
        ActivityController<HelpActivity> helpScreen = open(tapSideMenu(main.get(), MENU_HELP), main);
        HelpActivity help = helpScreen.get();
        ListView rows = (ListView) help.findViewById(R.id.lvHelp);
        List<String> titles = new ArrayList<>();
        // Row 0 is the version line, so titles are gathered from row 1 on and the version line is
        // checked separately against a pattern.
        for (int i = 1; i < rows.getCount(); i++) titles.add(title(rows, i));
        assertEquals(List.of("FAQs", "Terms and conditions", "Privacy policy", "Privacy center",
                "Do not sell my personal information", "Contact us", "My requests"), titles);
        // The pattern fixes version 1.0 and build 1 but lets the date-like part vary as four
        // digits, then two and two.
        assertTrue(title(rows, 0), title(rows, 0).matches("Listen Android 1\\.0 \\(1:\\d{4}\\.\\d\\d\\.\\d\\d\\)"));

        tapRow(rows, 0);                                               // the version line opens nothing
        assertNull(nextStartedActivity());
        tapRow(rows, 1);
        Intent faqs = nextStartedActivity();
        assertEquals(FAQsActivity.class.getName(), faqs.getComponent().getClassName());
        // The FAQs screen is opened over help so its web view's last loaded URL can be checked.
        WebView page = (WebView) open(faqs, helpScreen).get().findViewById(R.id.webView);
        assertEquals("https://www.support-portal.example/support_mobile/ct_stg/faq.html", shadowOf(page).getLastLoadedUrl());

        String[] browserPages = {"https://www.carrier-brand.example/terms-conditions-service",
                "https://www.carrier-brand.example/content/brand/en/desktop/brand/terms-conditions/privacy.html",
                "https://www.carrier.example/privacy-center",
                "https://www.carrier.example/dns?brand=MbyT&site=NoSell_App&origin_url=com.valsaro.metrorbt"};
        for (int i = 0; i < browserPages.length; i++) {
            // Rows 2 to 5 match, in order, the four URLs above; each must start a VIEW intent
            // whose data is exactly that URL.
            tapRow(rows, 2 + i);
            Intent view = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(browserPages[i], view.getDataString());
        }

        tapRow(rows, 6);
        // Contact us is started for a result, so it is read from the for-result record instead of
        // the plain started list.
        assertEquals(ContactUsWithZdActivity.class.getName(), shadowOf(help).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tapRow(rows, 7);
        assertEquals(RequestActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /** The title the row shows: the text of its one visible style. */
    private static String title(ListView rows, int position) {
        // A null convertView makes the adapter build a fresh row, whose children are the
        // alternative styles.
        ViewGroup row = (ViewGroup) rows.getAdapter().getView(position, null, rows);
        String shown = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View style = row.getChildAt(i);
            if (style.getVisibility() != View.VISIBLE) continue;
            // A second visible style fails here, so the title can't be taken from the wrong one.
            assertNull("one style per row", shown);
            shown = ((TextView) style.findViewById(R.id.tvTitle)).getText().toString();
        }
        return shown;
    }
}
