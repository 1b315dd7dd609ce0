/*
 * Hosts four status-setting pages (manual, calendar, recurring and location) in a swipeable pager
 * that stays in step with a strip of page titles. onCreate builds the layout, title bar, pager and
 * strip in that order, then jumps to the page named by the intent extra that
 * showStatusSettingActivity writes. The pager's page-selected callback and the strip's listener
 * both go through setPageIndex, which keeps the current index in mPageIndex and moves both
 * widgets. The adapter records each live fragment by position, so activity results can be passed
 * on to the manual page when it is the current one.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortController;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.layout.PageScrollView;
import com.valsaro.metrorbt.ui.common.ListenViewPager;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.Collection;


public class StatusSettingFragmentActivity extends BaseFragmentActivity {
	public static final int PAGE_STATUS_MANUAL = 0;
	public static final int PAGE_STATUS_CALENDAR = 1;
	public static final int PAGE_STATUS_RECURRING = 2;
	public static final int PAGE_STATUS_LOCATION = 3;
	public static final int PAGE_COUNT = 4;
	
	private static final String TAG = "StatusSettingFragmentActivityTag";

	/**
	 * Index of the page shown, kept in step by setPageIndex; it starts at 0, the manual page.
	 */
	private int mPageIndex;
	private ListenViewPager mViewPager;
	private static final String KEY_PAGE_INDEX = "KEY_PAGE_INDEX";
	private PageScrollView pageScrollView;


	private boolean mFacebookReqPublishPermission = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Looks up the fragment for the current page only; if that slot is empty the lookup gives
		// null, which fails the instanceof test, so nothing is forwarded.
		androidx.fragment.app.Fragment fragment = ((ViewPagerAdapter) mViewPager.getAdapter()).registeredFragments.get(mPageIndex);

		if (fragment instanceof StatusSettingManualFragment) {
			StatusSettingManualFragment statusSettingFrag = (StatusSettingManualFragment) fragment;
			statusSettingFrag.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		finishIfListenAppNotInitialized();

		initContentView();
		initTitleBar();
		initViewPager();
		initPageScrollView();

		parseIntentAndMoveToSpecificFragment(getIntent());
		
	}

	private void initContentView() {
		// Inflated without a parent and then used as the root: the two inflate calls below attach
		// the title bar and the settings body to it in that order, which sets their order in the
		// group.
		ViewGroup defaultViewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
		getLayoutInflater().inflate(R.layout.layout_title_bar_default, defaultViewGroup);
		getLayoutInflater().inflate(R.layout.layout_status_setting, defaultViewGroup);
		
		setContentView(defaultViewGroup);

	}

	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
		tvTitle.setText(R.string.main_side_menu_title_status_setting);

		Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				onBackPressed();
				UiUtils.setRingerModeOnDevice();
			}
		});
	}

	private void initViewPager() {

		ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		mViewPager = (ListenViewPager) findViewById(R.id.viewPager);
		mViewPager.setDrawingCacheEnabled(false);
		mViewPager.setAdapter(viewPagerAdapter);
		// With the limit equal to the page count, neighbouring pages are kept instead of being
		// destroyed as the user swipes, which keeps registeredFragments filled for
		// onActivityResult.
		mViewPager.setOffscreenPageLimit(PAGE_COUNT);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


			@Override
			public void onPageSelected(int page) {
				// Swipes pass animation true; when the change came from setPageIndex itself, the
				// index already matches and the call returns early, so the two widgets do not
				// loop.
				setPageIndex(page, true);
			}


			@Override
			public void onPageScrollStateChanged(int state) {
				
			}


			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
				
			}
		});
		
		// mPageIndex is already 0, so this call returns early. That matters because pageScrollView
		// is not assigned yet; the first highlight comes from selectPage(0) in initPageScrollView.
		setPageIndex(0, true);
	}
	
	private void initPageScrollView(){
		pageScrollView = (PageScrollView) findViewById(R.id.scrollView);
		// Pages are added in the same order as the PAGE_ constants, so a strip position equals a
		// pager position.
		pageScrollView.setLayoutResId(R.layout.layout_page_item_small);
		pageScrollView.addPage(PageScrollView.Page.create(R.string.status_setting_menu_manual_plan));
		pageScrollView.addPage(PageScrollView.Page.create(R.string.status_setting_menu_calendar_plan));
		pageScrollView.addPage(PageScrollView.Page.create(R.string.status_setting_menu_recurring));
		pageScrollView.addPage(PageScrollView.Page.create(R.string.status_setting_menu_location));

		if (ListenApp.instance().statusManager() != null) {
			ListenApp.instance().statusManager().getActiveStatus();
		}

		pageScrollView.selectPage(0);
		pageScrollView.setOnListener(new PageScrollView.onPageScrollViewListener() {
			@Override
			public void onPageChanged(int page) {
				// Taps on the strip jump without animation; the pager then fires onPageSelected
				// with the same index, which setPageIndex ignores.
				setPageIndex(page, false);
			}
		});

	}

	
	private void setPageIndex(int pageIndex, boolean animation) {
		if(mViewPager == null) {
			return;
		}
		
		// Rejects out-of-range indexes and the page already shown. For example, with mPageIndex at
		// 2, a call with 2 or with 4 does nothing.
		if(pageIndex < 0 || pageIndex == mPageIndex || pageIndex >= PAGE_COUNT) {
			return;
		}
		
		mPageIndex = pageIndex;
		mViewPager.setPagingEnabled(true);
		mViewPager.setCurrentItem(mPageIndex, animation);
		pageScrollView.selectPage(pageIndex);
		
	}
	
	public void facebookLoginOk() {

	}

	private void parseIntentAndMoveToSpecificFragment(Intent intent) {
		if(intent == null) {
			return;
		}
		
		int pageIndex = intent.getIntExtra(KEY_PAGE_INDEX, -1);
		
		if(pageIndex < 0) {
			return;
		}

		// Only the four page constants are honoured, so an extra such as 7 is ignored. A missing
		// extra reads as -1 and is already stopped by the check above.
		if(pageIndex == PAGE_STATUS_MANUAL || pageIndex == PAGE_STATUS_CALENDAR || pageIndex == PAGE_STATUS_RECURRING || pageIndex == PAGE_STATUS_LOCATION) {
			setPageIndex(pageIndex, false);
		}
	}


	/**
	 * Sets the manual page to remove by click and to start dragging on a long press. This must
	 * happen before its view is created, because buildController reads these fields then.
	 */
	private androidx.fragment.app.Fragment getNewStatusSettingFragment() {
		StatusSettingManualFragment f = StatusSettingManualFragment.newInstance();
        f.removeMode = DragSortController.CLICK_REMOVE;
        f.removeEnabled = true;
        f.dragStartMode = DragSortController.ON_LONG_PRESS;
        f.sortEnabled = true;
        f.dragEnabled = true;
        return f;
	}


	private boolean isSubsetOf( Collection<String> superSet, Collection<String> subSet) {
		for(String element : superSet) {
			if(!subSet.contains(element)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * getItem only builds new fragments; instantiateItem and destroyItem keep registeredFragments
	 * matched to the fragments the pager currently holds.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

		private static final int INITIAL_PAGE = 0;

		SparseArray<androidx.fragment.app.Fragment> registeredFragments = new SparseArray<androidx.fragment.app.Fragment>();
		public ViewPagerAdapter( androidx.fragment.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public androidx.fragment.app.Fragment getItem(int position) {
			
			switch(position) {
			
				case 0: return getNewStatusSettingFragment();
				case 1: return StatusSettingCalendarFragment.newInstance();
				case 2: return StatusSettingRecurringFragment.newInstance();
				case 3: return StatusSettingLocationFragment.newInstance();
				// Any other position falls back to a new manual page.
				default:
					return getNewStatusSettingFragment();
			}
			
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) super.instantiateItem(container, position);
			// Records the fragment returned by the superclass, which may be one re-attached from
			// the fragment manager rather than a fresh getItem result.
			registeredFragments.put(position, fragment);
			return fragment;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Drops the entry before the fragment is released, so onActivityResult never reaches a
			// destroyed page.
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}
		
		@Override
		public int getCount() {
			return PAGE_COUNT;
		}


	}

	/**
	 * The page index is read back by parseIntentAndMoveToSpecificFragment. FLAG_ACTIVITY_NEW_TASK
	 * lets a context that is not an activity start this screen.
	 */
	public static void showStatusSettingActivity(Context context, int pageIndex) {
		Intent i = new Intent(context, StatusSettingFragmentActivity.class);
		i.putExtra(KEY_PAGE_INDEX, pageIndex);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
