/*
 * Horizontally scrollable strip of text-only pages with a single selection. addPage inflates a
 * title view for each Page, appends it to an inner row and to pageList, and makes a title tap
 * report the page's index to the listener and then call selectPage. Position i in pageList matches
 * child i of the row. selectPage and resetPages pick background drawables and text colours by
 * whether layoutResId is still the default layout or some other one.
 */
package com.valsaro.metrorbt.foundation.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.metrorbt.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 *
 *	Page scroll view class, it define each item layout, data format and selected listener 
 *	within a horizontal scrollable layout container
 *
 */
public class PageScrollView extends HorizontalScrollView {
		
	private Context context;
	private LinearLayout rootView;

	private List<Page> pageList;
	/**
	 * Also read by selectPage and resetPages to pick the styling, so changing it after pages exist
	 * switches the drawables and colours applied to those pages, while their views keep the layout
	 * they were inflated from.
	 */
	private int layoutResId = R.layout.layout_page_item;
	
	public static final int STATUS_SCROLL_VIEW_OFFSET = 1;
	
	private onPageScrollViewListener listener;
	
	public interface onPageScrollViewListener {
		public void onPageChanged(int iPage);
	}
	
	public PageScrollView(Context context) {
		super(context);
		pageList = new LinkedList<Page>();
		this.context = context;
		
		setRootView();
	}

	public PageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pageList = new LinkedList<Page>();
		this.context = context;
		
		setRootView();
	}

	public PageScrollView(Context context, AttributeSet attrs, int defStyleRes) {
		super(context, attrs, defStyleRes);
		pageList = new LinkedList<Page>();
		this.context = context;
		
		setRootView();
	}
	
	public void setOnListener(onPageScrollViewListener listener) {
		this.listener = listener;
	}
	
	public void setLayoutResId(int resId) {
		if (resId >= 0)
			layoutResId = resId;
	}
	
	/**
	 * A horizontal scroll view accepts only one direct child, so every page goes into this inner
	 * row, which fills the width and wraps its height.
	 */
	private void setRootView() {
		rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		rootView.setLayoutParams(params);
		addView(rootView);
	}
	
	public void addPage(Page page) {
		if (pageList == null) {
			pageList = new LinkedList<Page>();
		}
		
		// Page does not override equals, so only the same instance is rejected; separate Page
		// objects with the same title id are both added.
		if (pageList.contains(page))
			return; 
			
		View pageView = createPageView(page); 
		if (pageView == null)
			return ;
		
		if (rootView != null)
			rootView.addView(pageView);
		
		pageList.add(page);
		
		// The index is looked up on each tap, so it follows removePage.
		final Page addedPage = page;
		
		TextView pageTitle = (TextView) pageView.findViewById(R.id.pageTitle);
		pageTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: after removePage(0), a tap on the page that was at index 1 reports and
				// selects index 0.
				int idx = pageList.indexOf(addedPage);
				if (listener != null) 
					listener.onPageChanged(idx);
				
				selectPage(idx);
			}
		});		
	}
	
	private View createPageView(Page page) {
		if (context == null || page == null)
			return null;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// No explicit parameters are set, so adding it to the row gives it the row's default
		// parameters.
		View view = inflater.inflate(layoutResId,  null);
		
		((TextView)view.findViewById(R.id.pageTitle)).setText(page.getResTitleId());
		
		return view;
	}
	
	public void selectPage(int idx) {
		// Indices at or beyond the page count are ignored; a negative index clears the current
		// selection and selects nothing, since getChildAt returns null.
		if (pageList == null || idx >= pageList.size() || rootView == null) {
			return;
		}
		
		resetPages();
		
		ViewGroup pageView = (ViewGroup) rootView.getChildAt(idx);
		
		if (pageView != null) {
			TextView pageTitle = (TextView) pageView.findViewById(R.id.pageTitle);
			// The default layout gets the main bar selected background and any other layout gets
			// the sub bar one; the selected text colour is the same in both.
			if (layoutResId == R.layout.layout_page_item) {
				pageView.setBackgroundResource(R.drawable.scroll_bar_tmobile_selected);
				pageTitle.setTextColor(context.getResources().getColor(R.color.scroll_text_page_title_selected));
			} else {
				pageView.setBackgroundResource(R.drawable.scroll_sub_bar_tmobile_selected);
				pageTitle.setTextColor(context.getResources().getColor(R.color.scroll_text_page_title_selected));
			}
			pageList.get(idx).setSelected(true);
		}
	}
	
	private void resetPages() {
		for (int i = 0; i < pageList.size(); i++) {
			Page page = pageList.get(i);
			if (page.isSelected()) {
				page.setSelected(false);
				
				ViewGroup pageView = (ViewGroup) rootView.getChildAt(i);
				if (pageView != null) {
					TextView pageTitle = (TextView) pageView.findViewById(R.id.pageTitle);
					// Unlike the selected colour, the unselected text colour differs between the
					// two styles.
					if (layoutResId == R.layout.layout_page_item) {
						pageView.setBackgroundResource(R.drawable.scroll_bar_tmobile_bg);
						pageTitle.setTextColor(context.getResources().getColor(R.color.scroll_text_page_title_unselected_2));
					} else {
						pageView.setBackgroundResource(R.drawable.scroll_sub_bar_tmobile_bg);
						pageTitle.setTextColor(context.getResources().getColor(R.color.scroll_text_page_title_unselected));
					}
				}
			}
		}
	}
	
	/**
	 * View and list entry are removed together to keep positions aligned; selected flags of the
	 * remaining pages are not changed.
	 */
	public void removePage(int index) {
		if (pageList == null || index >= pageList.size()) {
			return;
		}
		
		if (rootView != null) {
			rootView.removeViewAt(index);
			pageList.remove(index);
		}
	}
	
	/**
	 * Page Entry Object
	 *
	 */
	public static class Page {
		/**
		 * Holds a title string resource id and the selected flag; create builds one from the title
		 * id.
		 */
		private int resTitleId;
		private boolean selected;
		
		public static Page create(int titleId) {
			Page p = new Page();
			p.setResTitleId(titleId);
			return p;
		}
		
		public int getResTitleId() {
			return resTitleId;
		}
		
		public void setResTitleId(int id) {
			resTitleId = id;
		}
		
		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}
	
}
