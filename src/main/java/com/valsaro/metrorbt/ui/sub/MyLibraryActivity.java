/*
 * Hosts a three-page library screen with a title bar, a row of three tab headers and a pager whose
 * pages come from the inner adapter. onCreate reads the starting page from the launching intent
 * into INITIAL_PAGE, builds the view tree, then wires the tabs and the pager in that order. Tab
 * clicks stop SimpleMediaPayer and move the pager. Page changes from swipes or clicks flow back
 * through setPageIndex, which marks exactly one tab header as selected. Because of that loop, the
 * tab views must exist before the pager listener can fire.
 */
package com.valsaro.metrorbt.ui.sub;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.ListenViewPager;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;

/*****************************************************************
 My Library Activity
 ******************************************************************/
public class MyLibraryActivity extends BaseFragmentActivity {
    /**
     * Page indexes double as pager positions and as the switch cases in getItem. PAGE_COUNT must
     * match the number of cases, since getItem returns null for any other position.
     */
    private static final int PAGE_COUNT = 3;
    public static final int PAGE_MUSIC_TAB = 0;
    public static final int PAGE_STATUS_TAB = 1;
    public static final int PAGE_UGC_TAB = 2;
    /**
     * Intent extra key whose value is read as an int page index.
     */
    public static final String KEY_DEFAULT_PAGE = "KEY_DEFAULT_PAGE";
    /**
     * Static, so one value is shared by every instance of the activity, and handleIntent
     * overwrites it on each onCreate.
     */
    private static int INITIAL_PAGE = PAGE_MUSIC_TAB;

    private ListenViewPager mViewPager;
    private TextView mTvStatus;
    private TextView mTvMusic;
    private TextView mTvUgc;
    private ViewGroup mRlMusicTab;
    private ViewGroup mRlStatusTab;
    private ViewGroup mRlUgcTab;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();
        handleIntent();

        initContentView();
        initTitleBar();
        initTabBar();
        initViewPager();

        GAUtils.sendEventToGA(MyLibraryActivity.this, "General", "MyLibrary", "Access", null, null);
    }

    /**
     * Falls back to page 0, the music tab, when the intent has no extras or lacks the key. The int
     * is not range-checked here: for example, an extra of 2 opens the third page.
     */
    private void handleIntent() {
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            INITIAL_PAGE = 0;
            return;
        }

        if (extras.containsKey(KEY_DEFAULT_PAGE)) {
            INITIAL_PAGE = extras.getInt(KEY_DEFAULT_PAGE);
        } else {
            INITIAL_PAGE = 0;
        }
    }

    private void initContentView() {
        // Builds the default frame first, then appends the title bar and the library content into
        // it, in that order. The findViewById calls in the later init methods depend on this tree
        // already being the content view.
        ViewGroup rootLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootLayout);
        getLayoutInflater().inflate(R.layout.activity_my_library, rootLayout);
        this.setContentView(rootLayout);
    }

    private void initTitleBar() {
        ((TextView)findViewById(R.id.tv_title_bar_title)).setText(getString(R.string.my_library_title));

        // The back button goes through onBackPressed rather than finish, so it gets the same exit
        // animation as the hardware back key.
        Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MyLibraryActivity.this.onBackPressed();
            }
        });
    }

    private void initTabBar() {
        mTvStatus = (TextView) findViewById(R.id.tvStatus);
        mTvMusic = (TextView) findViewById(R.id.tvMusic);
        mTvUgc = (TextView) findViewById(R.id.tvUgc);
        mRlMusicTab = (ViewGroup) findViewById(R.id.rlMusicTab);
        mRlStatusTab = (ViewGroup) findViewById(R.id.rlStatusTab);
        mRlUgcTab = (ViewGroup) findViewById(R.id.rlUgcTab);

        // Highlights the music tab up front. When INITIAL_PAGE is 0, setCurrentItem does not
        // change the page, so no onPageSelected call arrives to do it.
        musicTabSelected();

        ViewGroup llTab = (ViewGroup) findViewById(R.id.llTab);
        llTab.setVisibility(View.VISIBLE);

        // Each tab stops any preview audio before switching pages. The highlight is not set here;
        // it follows from the pager's onPageSelected via setPageIndex.
        mRlMusicTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SimpleMediaPayer.stop();
                mViewPager.setCurrentItem(PAGE_MUSIC_TAB);
            }
        });

        mRlStatusTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SimpleMediaPayer.stop();
                mViewPager.setCurrentItem(PAGE_STATUS_TAB);
            }
        });

        mRlUgcTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SimpleMediaPayer.stop();
                mViewPager.setCurrentItem(PAGE_UGC_TAB);
            }
        });
    }

    /**
     * These three helpers each set one header selected and the other two unselected, keeping
     * exactly one tab highlighted.
     */
    private void musicTabSelected() {
        mRlMusicTab.setSelected(true);
        mRlStatusTab.setSelected(false);
        mRlUgcTab.setSelected(false);
    }

    private void statusTabSelected() {
        mRlMusicTab.setSelected(false);
        mRlStatusTab.setSelected(true);
        mRlUgcTab.setSelected(false);
    }

    private void ugcTabSelected() {
        mRlMusicTab.setSelected(false);
        mRlStatusTab.setSelected(false);
        mRlUgcTab.setSelected(true);
    }

    private void initViewPager() {
        mViewPager = (ListenViewPager) findViewById(R.id.viewPager);
        mViewPager.setDrawingCacheEnabled(false);
        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // An offscreen limit equal to PAGE_COUNT keeps all three pages instantiated, so switching
        // tabs does not destroy and rebuild page fragments.
        mViewPager.setOffscreenPageLimit(PAGE_COUNT);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                setPageIndex(position);
            }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override public void onPageScrollStateChanged(int state) { }
        });
        // For a nonzero INITIAL_PAGE this fires onPageSelected and thus setPageIndex. That is why
        // the tab fields must already be assigned by initTabBar.
        mViewPager.setCurrentItem(INITIAL_PAGE);
    }

    /**
     * Negative indexes return early, and indexes beyond the last tab match no branch, so the
     * current highlight is left unchanged.
     */
    private void setPageIndex(int pageIndex) {
        if (pageIndex < 0) { return; }

        try {
            if (pageIndex == PAGE_MUSIC_TAB) {
                musicTabSelected();
            } else if (pageIndex == PAGE_STATUS_TAB) {
                statusTabSelected();
            } else if (pageIndex == PAGE_UGC_TAB) {
                ugcTabSelected();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide-out animation pair replaces the default transition for
        // the closing activity.
        overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
    }

    /*****************************************************************
     ViewPager Adapter
     ******************************************************************/

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each currently instantiated page position to its fragment. It is filled in
         * instantiateItem and cleared in destroyItem, so getRegisteredFragment returns null for a
         * page that is not currently live.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page fragment is handed mViewPager through setListenViewPager before it is
            // returned. Positions outside the three cases yield null.
            Fragment fragment = null;

            switch (position) {
                case PAGE_MUSIC_TAB:
                    fragment = new MyLibraryMusicFragment();
                    ((MyLibraryMusicFragment)fragment).setListenViewPager(mViewPager);
                    break;

                case PAGE_STATUS_TAB:
                    fragment = new MyLibraryStatusFragment();
                    ((MyLibraryStatusFragment)fragment).setListenViewPager(mViewPager);
                    break;

                case PAGE_UGC_TAB:
                    fragment = new MyLibraryUgcFragment();
                    ((MyLibraryUgcFragment)fragment).setListenViewPager(mViewPager);
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment restored by the FragmentManager instead of a new one
            // from getItem, so the map records whatever super returns.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
