/*
 * Shows a four-page swipeable intro inside a host ViewGroup and reports page changes and exit
 * requests to one listener. The constructor inflates the layout and collects the four
 * page-indicator toggles before it wires up the ViewPager. Every selection, whether the initial
 * one or a user swipe, goes through setPageIndex. That method moves the pager, checks exactly one
 * indicator and forwards the index. Exit is reported as PAGE_EXIT (-1), either from the skip
 * button or after the user keeps dragging past the last page and lets go. The scroll counter and
 * flag are the state the pager callbacks share to detect that drag.
 */
package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valsaro.metrorbt.R;

import java.util.LinkedList;
import java.util.List;

public class IntroAniViewPager {
    /**
     * Page shown and reported to the listener when the pager is first set up.
     */
    private static final int DEFAULT_PAGE_INDEX = 0;

    private FragmentActivity mFragmentActivity;
    private ViewGroup mVgRoot;
    private View mIntroRootView;
    private ViewPager mViewPager;
    /**
     * Indicator toggles in page order, so a list index equals a page index. setPageIndex uses the
     * list size (4) as its upper bound.
     */
    private List<ToggleButton> mPageButtons;
    private ViewGroup mllPageButtons;

    /**
     * Number of consecutive onPageScrolled callbacks seen while resting on the last page at offset
     * 0. Any other callback resets it.
     */
    private int mPageScrollCount;
    /**
     * Set once that count passes 10. It is read when scrolling goes idle to decide whether to
     * report PAGE_EXIT.
     */
    private boolean mIsLastPageScrolled;
    private IntroAniViewPageListener mIntroAniViewPageListener;

    /**
     * inflateLayout must run first, because initViewPager needs the pager and toggles it finds.
     * The listener is already called with page 0 before this constructor returns.
     */
    public IntroAniViewPager(FragmentActivity fragmentActivity, ViewGroup viewGroup,
                             IntroAniViewPageListener introAniViewPageListener) {
        mFragmentActivity = fragmentActivity;
        mVgRoot = viewGroup;
        mIntroAniViewPageListener = introAniViewPageListener;

        inflateLayout();
        initViewPager();
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) mFragmentActivity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null mVgRoot, inflate(res, root) attaches the layout to root and returns root
        // itself. So show and hide toggle the whole host ViewGroup.
        mIntroRootView = inflater.inflate(R.layout.layout_intro_ani, mVgRoot);
        mViewPager = mIntroRootView.findViewById(R.id.vpIntroAni);
        mllPageButtons = mIntroRootView.findViewById(R.id.llPageButtons);
        mPageButtons = new LinkedList<>();
        // Added in order 0 to 3 so that each toggle's list index matches the ViewPagerAdapter page
        // constant it marks.
        mPageButtons.add((ToggleButton) mIntroRootView.findViewById(R.id.btnPage0));
        mPageButtons.add((ToggleButton) mIntroRootView.findViewById(R.id.btnPage1));
        mPageButtons.add((ToggleButton) mIntroRootView.findViewById(R.id.btnPage2));
        mPageButtons.add((ToggleButton) mIntroRootView.findViewById(R.id.btnPage3));
        Button btnSkip = mIntroRootView.findViewById(R.id.btnSkip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIntroAniViewPageListener != null) {
                    // Skip sends the same PAGE_EXIT value as swiping past the last page, so the
                    // listener cannot tell the two apart.
                    mIntroAniViewPageListener.onPageChanged(ViewPagerAdapter.PAGE_EXIT);
                }

            }
        });
    }

    private void initViewPager() {
        if (mViewPager == null) {
            return;
        }
        mViewPager.setAdapter(new ViewPagerAdapter(mFragmentActivity.getSupportFragmentManager()));
        mViewPager.setDrawingCacheEnabled(false);
        mViewPager.setOffscreenPageLimit(0);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                UiUtils.log("IntroAniViewPager", "onPageScrolled() position = " + position +
                        " positionOffset = " + positionOffset + " positionOffsetPixels = "
                        + positionOffsetPixels);

                // Repeated callbacks at position 3 with offset 0 come while the user keeps pulling
                // past the last page. For example, the 11th in a row makes the count 11 > 10 and
                // arms the exit. Any callback at another position or mid-transition clears both
                // the count and the flag.
                if (position == ViewPagerAdapter.PAGE_TUTORIAL_3 && positionOffset == 0) {
                    mPageScrollCount++;
                    if (mPageScrollCount > 10) {
                        mIsLastPageScrolled = true;
                    }
                } else {
                    mIsLastPageScrolled = false;
                    mPageScrollCount = 0;
                }
            }

            @Override
            public void onPageSelected(int position) {
                UiUtils.log("IntroAniViewPager", "onPageSelected() position = " + position);
                // User swipes take the same path as the initial page, so the indicators and the
                // listener both update. The setCurrentItem inside targets the page that is already
                // selected.
                setPageIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                UiUtils.log("IntroAniViewPager", "onPageScrollStateChanged() state = " + state);
                // Exit fires only after the drag ends and the pager settles, not while the finger
                // is still down.
                if (mIsLastPageScrolled && state == ViewPager.SCROLL_STATE_IDLE) {
                    if (mIntroAniViewPageListener != null) {
                        mIntroAniViewPageListener.onPageChanged(ViewPagerAdapter.PAGE_EXIT);
                    }
                }
            }
        });
        // Checks the first indicator and notifies the listener with 0 during construction.
        setPageIndex(DEFAULT_PAGE_INDEX);
    }

    private void setPageIndex(int pageIndex) {
        // Rejects PAGE_EXIT and anything past the last indicator, so only 0 to 3 move the pager or
        // reach the listener.
        if (pageIndex < ViewPagerAdapter.PAGE_TUTORIAL_0 ||
                pageIndex >= mPageButtons.size()) {
            return;
        }
        // Switch Scrolling
        mViewPager.setCurrentItem(pageIndex);
        refreshPageButtons(pageIndex);

        if (mIntroAniViewPageListener != null) {
            mIntroAniViewPageListener.onPageChanged(pageIndex);
        }
    }

    /**
     * Checks only the toggle for pageIndex and clears the other three. The default branch falls
     * back to page 0, but setPageIndex's bounds check keeps it out of reach. Every branch also
     * makes the indicator row visible.
     */
    private void refreshPageButtons(int pageIndex) {
        switch (pageIndex) {
            case ViewPagerAdapter.PAGE_TUTORIAL_0:
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_0).setChecked(true);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_1).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_2).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_3).setChecked(false);
                mllPageButtons.setVisibility(View.VISIBLE);
                break;
            case ViewPagerAdapter.PAGE_TUTORIAL_1:
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_0).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_1).setChecked(true);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_2).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_3).setChecked(false);
                mllPageButtons.setVisibility(View.VISIBLE);
                break;
            case ViewPagerAdapter.PAGE_TUTORIAL_2:
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_0).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_1).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_2).setChecked(true);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_3).setChecked(false);
                mllPageButtons.setVisibility(View.VISIBLE);
                break;
            case ViewPagerAdapter.PAGE_TUTORIAL_3:
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_0).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_1).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_2).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_3).setChecked(true);
                mllPageButtons.setVisibility(View.VISIBLE);
                break;
            default:
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_0).setChecked(true);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_1).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_2).setChecked(false);
                mPageButtons.get(ViewPagerAdapter.PAGE_TUTORIAL_3).setChecked(false);
                mllPageButtons.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void show() {
        mIntroRootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mIntroRootView.setVisibility(View.GONE);
    }

    /**
     * Supplies the four intro pages. The PAGE_ constants serve both as pager positions and as the
     * values passed to IntroAniViewPageListener.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public static final int PAGE_EXIT = -1;
        public static final int PAGE_TUTORIAL_0 = 0;
        public static final int PAGE_TUTORIAL_1 = 1;
        public static final int PAGE_TUTORIAL_2 = 2;
        public static final int PAGE_TUTORIAL_3 = 3;
        public static final int PAGE_COUNT = 4;
        /**
         * Fragments currently instantiated, keyed by page position. Entries are added in
         * instantiateItem and removed in destroyItem.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            FragmentIntro fragmentIntro = new FragmentIntro();
            Bundle bundle = new Bundle();

            switch (position) {
                case PAGE_TUTORIAL_0:
                    bundle.putInt(FragmentIntro.ARG_RES_ID, R.drawable.intro_01);
                    fragmentIntro.setArguments(bundle);
                    return fragmentIntro;
                case PAGE_TUTORIAL_1:
                    bundle.putInt(FragmentIntro.ARG_RES_ID, R.drawable.intro_02);
                    fragmentIntro.setArguments(bundle);
                    return fragmentIntro;
                case PAGE_TUTORIAL_2:
                    bundle.putInt(FragmentIntro.ARG_RES_ID, R.drawable.intro_03);
                    fragmentIntro.setArguments(bundle);
                    return fragmentIntro;
                case PAGE_TUTORIAL_3:
                    bundle.putInt(FragmentIntro.ARG_RES_ID, R.drawable.intro_04);
                    fragmentIntro.setArguments(bundle);
                    return fragmentIntro;
            }

            return null;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back an existing or restored fragment rather than a fresh
            // one from getItem. The map records whichever fragment it returns.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is dropped before the superclass tears the fragment down.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    /**
     * Static with a public no-argument constructor so the fragment framework can recreate it. Its
     * only state is the drawable id taken from its arguments.
     */
    public static class FragmentIntro extends Fragment {
        public static final String ARG_RES_ID = "arg_res_id";
        private int mResId;

        public FragmentIntro() {

        }

        @Override
        public void setArguments(@Nullable Bundle args) {
            super.setArguments(args);
            if (args.containsKey(ARG_RES_ID)) {
                mResId = args.getInt(ARG_RES_ID, R.drawable.intro_01);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // attachToRoot is false because the fragment machinery adds the returned view to the
            // container itself.
            View view = inflater.inflate(R.layout.fragment_layout_intro, container, false);
            ImageView ivIntro = view.findViewById(R.id.ivIntro);
            ivIntro.setDrawingCacheEnabled(false);
            ivIntro.setImageResource(mResId);
            return view;
        }
    }

    /**
     * Receives page indexes 0 to 3 on every selection, and PAGE_EXIT (-1) for skip or a swipe past
     * the end.
     */
    public interface IntroAniViewPageListener {
        void onPageChanged(int position);
    }
}
