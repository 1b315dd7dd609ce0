/*
 * Lays out a horizontal row of tab-like pages, each inflated from a layout with an icon and a
 * title, and tracks which one is selected. addPage inflates a view for a Page, appends it to the
 * inner row and to pageList, and wires taps on both icon and title to report the tapped index to
 * the listener and then call selectPage. Position i in pageList and child i of the inner row
 * describe the same page, which selectPage, resetPages and removePage all depend on. Selection is
 * kept both as a flag on the Page and as the selected state and title colour of its views.
 */
package com.valsaro.metrorbt.foundation.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.metrorbt.R;

import java.util.LinkedList;
import java.util.List;

public class IconPageScrollView extends LinearLayout {

    private Context context;
    private LinearLayout rootView;

    private List<Page> pageList;
    /**
     * Read only when a page view is inflated, so a new id only affects pages added afterwards; the
     * layout must contain views with the pageTitle and pageIcon ids.
     */
    private int layoutResId = R.layout.layout_page_item_with_icon;

    public static final int STATUS_SCROLL_VIEW_OFFSET = 1;

    private onPageScrollViewListener listener;

    public interface onPageScrollViewListener {
        public void onPageChanged(int iPage);
    }

    public IconPageScrollView(Context context) {
        super(context);
        pageList = new LinkedList<Page>();
        this.context = context;

        setRootView();
    }

    public IconPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageList = new LinkedList<Page>();
        this.context = context;

        setRootView();
    }

    public IconPageScrollView(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
        pageList = new LinkedList<Page>();
        this.context = context;

        setRootView();
    }

    public void setOnListener(onPageScrollViewListener listener) {
        this.listener = listener;
    }

    /**
     * Negative ids are ignored and the previous layout id is kept.
     */
    public void setLayoutResId(int resId) {
        if (resId >= 0)
        	layoutResId = resId;
    }

    /**
     * Builds the single inner horizontal row that holds every page view; it fills this layout, and
     * both centre their content horizontally.
     */
    private void setRootView() {
        rootView = new LinearLayout(context);
        rootView.setOrientation(HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        rootView.setLayoutParams(params);

        addView(rootView);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void addPage(Page page) {
        if (pageList == null) {
            pageList = new LinkedList<Page>();
        }

        // Page does not override equals, so only the very same instance is rejected; two Page
        // objects with equal ids are both added.
        if (pageList.contains(page))
            return;

        final View pageView = createPageView(page);
        if (pageView == null)
            return;

        if (rootView != null)
            rootView.addView(pageView);

        pageList.add(page);

        // The index is looked up at click time, so it stays current after removePage.
        pageView.findViewById(R.id.pageIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = rootView.indexOfChild(pageView);
                if (listener != null) {
                    listener.onPageChanged(idx);
                }
                
                selectPage(idx);
			}
		});
        
        pageView.findViewById(R.id.pageTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = rootView.indexOfChild(pageView);
                if (listener != null) {
                    listener.onPageChanged(idx);
                }

                selectPage(idx);
            }
        });
    }

    private View createPageView(Page page) {
        if (context == null || page == null)
            return null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with no parent drops the layout parameters of the XML root, which is why
        // explicit parameters are set below.
        View view = inflater.inflate(layoutResId,  null);

        ((TextView)view.findViewById(R.id.pageTitle)).setText(page.getResTitleId());
        ((ImageView)view.findViewById(R.id.pageIcon)).setBackgroundResource(page.getResIconId());

        // Weight 1 on every page splits the row's spare width equally, so with three pages each
        // one gets a third of the extra space.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        view.setLayoutParams(params);

        return view;
    }

    /**
     * Indices at or beyond the page count are ignored; a negative index passes the check, clears
     * the current selection and then selects nothing because getChildAt returns null.
     */
    public void selectPage(int idx) {
        if (pageList == null || idx >= pageList.size() || rootView == null) {
            return;
        }

        // Clearing first keeps at most one page selected. Example: with page 2 selected, selecting
        // 0 makes resetPages clear child 2's icon state and restore its normal title colour, then
        // child 0 gets the selected icon state and title colour.
        resetPages();

        ViewGroup pageView = (ViewGroup) rootView.getChildAt(idx);

        if (pageView != null) {
            TextView pageTitle = (TextView) pageView.findViewById(R.id.pageTitle);
            ImageView pageIcon = (ImageView) pageView.findViewById(R.id.pageIcon);
            pageIcon.setSelected(true);

            pageTitle.setTextColor(context.getResources().getColor(R.color.tab_bar_item_selected));

            pageList.get(idx).setSelected(true);
        }

    }

    /**
     * Only pages whose flag is set are restyled, so views of unselected pages are left alone.
     */
    private void resetPages() {
        for (int i = 0; i < pageList.size(); i++) {
            Page page = pageList.get(i);
            if (page.isSelected()) {
                page.setSelected(false);

                ViewGroup pageView = (ViewGroup) rootView.getChildAt(i);
                if (pageView != null) {
                    TextView pageTitle = (TextView) pageView.findViewById(R.id.pageTitle);
                    ImageView pageIcon = (ImageView) pageView.findViewById(R.id.pageIcon);

                    pageIcon.setSelected(false);
                    pageTitle.setTextColor(context.getResources().getColor(R.color.tab_bar_item_normal));
                }
            }
        }
    }

    /**
     * The view and the list entry are removed together so their positions stay aligned; the
     * selected flags of the remaining pages are left unchanged.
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
     * Holds a title string resource id, an icon drawable resource id and the selected flag; create
     * builds one from the two ids.
     */
    public static class Page {
        private int resTitleId;
        private int resIconId;
        private boolean selected;

        public static Page create(int titleId, int iconId) {
            Page p = new Page();
            p.setResTitleId(titleId);
            p.setResIconId(iconId);
            return p;
        }

        public int getResTitleId() {
            return resTitleId;
        }

        public int getResIconId() {
            return resIconId;
        }

        public void setResTitleId(int id) {
            resTitleId = id;
        }

        public void setResIconId(int id) {
            resIconId = id;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
