package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.store.RbtProductListActivity;
import com.valsaro.metrorbt.ui.main.store.SubCategoryActivity;

import org.junit.Test;

public class StoreBrowseTest extends StoreJobTestBase {

    /** D1: the store's music categories lead to a product list; a status category with sub-categories leads through them. */
    @Test
    public void categoriesSubCategoriesAndProductLists() throws Exception {
        MainActivity main = openMainScreen(0);
        openStoreTab(main);
        waitFor("the music categories", () -> ((AdapterView<?>) main.findViewById(R.id.moreMusicListView)).getCount() == 5);
        tapRow(main.findViewById(R.id.moreMusicListView), "Pop");
        Activity pop = nextScreen();
        assertTrue(pop instanceof RbtProductListActivity);
        waitFor("the pop songs", () -> texts(pop).contains("Golden Hour Drive"));
        assertTrue(texts(pop).containsAll(java.util.List.of("Pop", "Juniper Vale", "Paper Moon Parade", "Static Hearts")));

        main.findViewById(R.id.rlStoreStatusBtn).performClick();
        waitFor("the status categories", () -> ((AdapterView<?>) main.findViewById(R.id.moreStatusListView)).getCount() == 7);
        tapRow(main.findViewById(R.id.moreStatusListView), "Busy");
        Activity busy = nextScreen();
        assertTrue(busy instanceof SubCategoryActivity);
        tapRow(busy.findViewById(R.id.listView), "Out and About");
        Activity outAndAbout = nextScreen();
        waitFor("the statuses", () -> texts(outAndAbout).contains("At the gym"));
        assertEquals(RbtProductListActivity.class, outAndAbout.getClass());
    }
}
