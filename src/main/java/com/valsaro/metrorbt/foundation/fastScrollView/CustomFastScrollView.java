/*
 * Finds its list lazily and caches it until a child is added or removed, then follows the list
 * through the view tree's scroll-changed callback. Each callback compares the list's first visible
 * position and item count with the last pair seen, recomputes the thumb's top from the scroll
 * fraction, and starts or restarts the fade timer. A touch on the thumb is intercepted before the
 * list sees it and becomes a drag; the drag maps the thumb position back to a section or item,
 * calls setSelection and refreshes the stored pair. All drawing is done in dispatchDraw after the
 * children, so the thumb and the overlay are drawn over the list.
 */
package com.valsaro.metrorbt.foundation.fastScrollView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.FrameLayout;

/**
 * Wraps a list (the first AbsListView found among its children) and draws a fast-scroll thumb on
 * its right edge. The thumb appears while the list scrolls and fades out a moment after it stops;
 * dragging it jumps the list. When the list's adapter implements SectionIndexer, the drag moves
 * section by section (to getPositionForSection) and the current section's label is shown in the
 * middle of the view; otherwise it moves to the matching item position.
 *
 * hideThumb() hides the thumb at once (it comes back with the next scroll); showThumb() shows it
 * at once (it fades out again after the usual delay).
 */
public class CustomFastScrollView extends FrameLayout {

    /**
     * Sections of a list for the fast scroller, in list order.
     */
    public interface SectionIndexer {
        Object[] getSections();

        /**
         * The positions returned here do not count list headers; dragTo adds the header count
         * before selecting.
         */
        int getPositionForSection(int section);

        int getSectionForPosition(int position);
    }

    /**
     * The thumb is offered only when the list holds at least this many screens of items.
     */
    private static final int MIN_PAGES = 4;

    /**
     * Time between the last scroll or the end of a drag and mFadeOut hiding the thumb; each new
     * scroll restarts it.
     */
    private static final long FADE_DELAY_MS = 1500;

    /**
     * Packed ARGB colours, as Paint.setColor takes them; the pressed colour is used while a drag
     * is in progress.
     */
    private static final int THUMB_COLOR = 0xB0606060;
    private static final int THUMB_PRESSED_COLOR = 0xE0404040;
    private static final int OVERLAY_COLOR = 0xC0303030;

    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOverlayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused on every draw so that dispatchDraw does not allocate.
     */
    private final RectF mThumbRect = new RectF();
    private final RectF mOverlayRect = new RectF();

    private float mThumbWidth;
    private float mThumbHeight;
    /**
     * Wider than the drawn thumb, so isOnThumb accepts touches in a 32dp strip along the right
     * edge.
     */
    private float mThumbTouchWidth;
    private float mThumbMargin;
    private float mOverlaySize;

    /**
     * Cache for getList(); set back to null in onViewAdded and onViewRemoved, so the next lookup
     * searches again.
     */
    private AbsListView mList;

    private boolean mThumbVisible = false;
    private boolean mDragging = false;
    /**
     * Top edge of the thumb in this view's pixels, kept between 0 and getHeight() - mThumbHeight
     * by clampThumbTop.
     */
    private float mThumbTop = 0;
    private String mOverlayText = null;

    /**
     * -1 means nothing has been seen yet; because no item count equals -1, the first callback only
     * records the pair and is not treated as a scroll.
     */
    private int mLastFirstVisible = -1;
    private int mLastItemCount = -1;

    /**
     * Posted by scheduleFadeOut; during a drag it leaves the thumb shown, and the end of the drag
     * schedules it again.
     */
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            if (!mDragging) {
                setThumbVisible(false);
            }
        }
    };

    /**
     * The view tree reports scrolls from any view in it, so onListScrolled compares the list's own
     * position to decide whether the list moved.
     */
    private final ViewTreeObserver.OnScrollChangedListener mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            onListScrolled();
        }
    };

    public CustomFastScrollView(Context context) {
        super(context);
        init(context);
    }

    public CustomFastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFastScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);

        // Sizes are given in dp and converted once with the display density; the overlay text size
        // is in sp.
        mThumbWidth = dp(context, 6);
        mThumbHeight = dp(context, 48);
        mThumbTouchWidth = dp(context, 32);
        mThumbMargin = dp(context, 3);
        mOverlaySize = dp(context, 88);

        mThumbPaint.setColor(THUMB_COLOR);
        mOverlayPaint.setColor(OVERLAY_COLOR);
        mOverlayTextPaint.setColor(Color.WHITE);
        mOverlayTextPaint.setTextAlign(Paint.Align.CENTER);
        mOverlayTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44,
                context.getResources().getDisplayMetrics()));
    }

    private static float dp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    //============================================================================================
    // public methods
    //============================================================================================

    public void showThumb() {
        // Does nothing when the list is absent, hidden or too short, or when this view is no
        // taller than the thumb.
        if (!canFastScroll()) {
            return;
        }
        updateThumbFromList();
        setThumbVisible(true);
        scheduleFadeOut();
    }

    public void hideThumb() {
        // Clearing mDragging means that later MOVE events of a drag in progress are no longer
        // handled as a drag.
        removeCallbacks(mFadeOut);
        mDragging = false;
        mOverlayText = null;
        setThumbVisible(false);
    }

    //============================================================================================
    // list tracking
    //============================================================================================

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached; onDetachedFromWindow removes it and the pending fade.
        getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        removeCallbacks(mFadeOut);
        super.onDetachedFromWindow();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A child that is added or removed can change which AbsListView findList returns, so the
        // cache is dropped.
        mList = null;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mList = null;
    }

    private AbsListView getList() {
        if (mList == null) {
            mList = findList(this);
        }
        return mList;
    }

    /**
     * Checks all direct children before it searches any nested group, so a list placed directly
     * inside wins over one nested in an earlier child.
     */
    private static AbsListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AbsListView) {
                return (AbsListView) child;
            }
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                AbsListView list = findList((ViewGroup) child);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * A scroll of the list (its first visible item changed) shows the thumb, unless the user is
     * dragging it; a change of the item count alone (filtering, reload) does not.
     */
    private void onListScrolled() {
        AbsListView list = getList();
        if (list == null) {
            return;
        }

        int firstVisible = list.getFirstVisiblePosition();
        int itemCount = list.getCount();
        // Example: moving from first 10 with 200 items to first 12 with 200 items counts as a
        // scroll; first 0 with 150 items after a filter does not, because the count changed.
        boolean scrolled = firstVisible != mLastFirstVisible && itemCount == mLastItemCount;
        mLastFirstVisible = firstVisible;
        mLastItemCount = itemCount;

        // The pair is recorded before this return, so it stays current during a drag too.
        if (mDragging) {
            return;
        }

        if (!canFastScroll()) {
            if (mThumbVisible) {
                hideThumb();
            }
            return;
        }

        // Even without a scroll, the thumb top is recomputed, so a visible thumb follows a change
        // in the item count.
        updateThumbFromList();
        if (scrolled) {
            setThumbVisible(true);
            scheduleFadeOut();
        } else if (mThumbVisible) {
            invalidate();
        }
    }

    private boolean canFastScroll() {
        AbsListView list = getList();
        // A view no taller than the thumb leaves the thumb no room to move.
        if (list == null || list.getVisibility() != View.VISIBLE || getHeight() <= mThumbHeight) {
            return false;
        }
        int visibleCount = list.getChildCount();
        // Example: with 10 rows on screen, at least 40 items are needed. getChildCount counts only
        // the rows laid out now, so a list not yet laid out gives 0 and is refused.
        return visibleCount > 0 && list.getCount() >= visibleCount * MIN_PAGES;
    }

    private void updateThumbFromList() {
        AbsListView list = getList();
        if (list == null) {
            return;
        }
        int itemCount = list.getCount();
        int visibleCount = list.getChildCount();
        int scrollRange = itemCount - visibleCount;
        // Example: 100 items, 10 visible and first visible 45 give a fraction of 0.5, so on a
        // 648px view with a 48px thumb the top is 300.
        float fraction = scrollRange > 0 ? (float) list.getFirstVisiblePosition() / scrollRange : 0f;
        mThumbTop = clampThumbTop(fraction * (getHeight() - mThumbHeight));
    }

    private float clampThumbTop(float top) {
        return Math.max(0, Math.min(top, getHeight() - mThumbHeight));
    }

    private void setThumbVisible(boolean visible) {
        if (mThumbVisible != visible) {
            mThumbVisible = visible;
            invalidate();
        }
    }

    private void scheduleFadeOut() {
        removeCallbacks(mFadeOut);
        postDelayed(mFadeOut, FADE_DELAY_MS);
    }

    //============================================================================================
    // drawing
    //============================================================================================

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (!mThumbVisible) {
            return;
        }

        float right = getWidth() - mThumbMargin;
        mThumbRect.set(right - mThumbWidth, mThumbTop, right, mThumbTop + mThumbHeight);
        // Set on each draw because one Paint serves both the pressed and the normal state.
        mThumbPaint.setColor(mDragging ? THUMB_PRESSED_COLOR : THUMB_COLOR);
        canvas.drawRoundRect(mThumbRect, mThumbWidth / 2, mThumbWidth / 2, mThumbPaint);

        // The overlay appears only during a drag, and only when the current section has a
        // non-empty label.
        if (mDragging && mOverlayText != null && mOverlayText.length() > 0) {
            float left = (getWidth() - mOverlaySize) / 2f;
            float top = (getHeight() - mOverlaySize) / 2f;
            mOverlayRect.set(left, top, left + mOverlaySize, top + mOverlaySize);
            float corner = mOverlaySize / 8f;
            canvas.drawRoundRect(mOverlayRect, corner, corner, mOverlayPaint);

            Paint.FontMetrics metrics = mOverlayTextPaint.getFontMetrics();
            // ascent is negative, so subtracting the mean of ascent and descent centres the glyphs
            // vertically on the rectangle's centre.
            float baseline = mOverlayRect.centerY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(mOverlayText, mOverlayRect.centerX(), baseline, mOverlayTextPaint);
        }
    }

    //============================================================================================
    // touch
    //============================================================================================

    private boolean isOnThumb(float x, float y) {
        // The touch band reaches half a thumb above and half a thumb below the drawn thumb, and it
        // only works while the thumb is visible.
        return mThumbVisible
                && x >= getWidth() - mThumbTouchWidth
                && y >= mThumbTop - mThumbHeight / 2
                && y <= mThumbTop + mThumbHeight * 1.5f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting the DOWN takes the gesture away from the list, so the later events of the
        // gesture arrive at onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnThumb(ev.getX(), ev.getY())) {
            startDrag(ev.getY());
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isOnThumb(ev.getX(), ev.getY())) {
                    startDrag(ev.getY());
                    return true;
                }
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    dragTo(ev.getY());
                    return true;
                }
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mOverlayText = null;
                    // Lets the parent intercept touches again, undoing the request made in
                    // startDrag.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    scheduleFadeOut();
                    invalidate();
                    return true;
                }
                return super.onTouchEvent(ev);

            default:
                // Other actions, such as extra pointers, are consumed while a drag is in progress.
                return mDragging || super.onTouchEvent(ev);
        }
    }

    private void startDrag(float y) {
        mDragging = true;
        removeCallbacks(mFadeOut);
        if (getParent() != null) {
            // Keeps a scrolling parent from taking over the gesture while the thumb is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        AbsListView list = getList();
        if (list != null) {
            // Stops a running fling so it does not move the list away from the dragged position.
            list.smoothScrollBy(0, 0);
        }

        dragTo(y);
    }

    /**
     * Moves the thumb under the finger and the list to the matching section or position.
     */
    private void dragTo(float y) {
        AbsListView list = getList();
        if (list == null) {
            return;
        }

        // Keeps the finger at the thumb's vertical middle.
        mThumbTop = clampThumbTop(y - mThumbHeight / 2);
        float range = getHeight() - mThumbHeight;
        float fraction = range > 0 ? mThumbTop / range : 0f;

        int itemCount = list.getCount();
        if (itemCount <= 0) {
            invalidate();
            return;
        }

        int position;
        mOverlayText = null;

        SectionIndexer indexer = findSectionIndexer(list.getAdapter());
        Object[] sections = indexer != null ? indexer.getSections() : null;
        int headerCount = headerCount(list.getAdapter());

        if (sections != null && sections.length > 0) {
            // Example: 26 sections and a fraction of 0.5 give section 13; a fraction of 1.0 would
            // give 26, which the min clamps to 25.
            int section = Math.min(sections.length - 1, (int) (fraction * sections.length));
            try {
                // Header rows come before the adapter's items in the list, so the section's
                // position is shifted by their count.
                position = indexer.getPositionForSection(section) + headerCount;
                mOverlayText = sections[section] != null ? sections[section].toString() : null;
            } catch (RuntimeException e) {
                // The sections may describe more items than the (filtered) list holds.
                position = (int) (fraction * itemCount);
            }
        } else {
            // Without sections, the fraction maps straight to an item: 0.25 of 200 items is
            // position 50.
            position = (int) (fraction * itemCount);
        }

        // Clamps to a valid row even when the indexer returns a position past the end.
        position = Math.max(0, Math.min(position, itemCount - 1));
        list.setSelection(position);

        // Keeps the stored pair in step with the jump, so the next scroll callback compares
        // against the position the drag set.
        mLastFirstVisible = list.getFirstVisiblePosition();
        mLastItemCount = itemCount;

        invalidate();
    }

    /**
     * A list with headers or footers reports a HeaderViewListAdapter that wraps its own adapter,
     * so the indexer is looked for on both.
     */
    private static SectionIndexer findSectionIndexer(Adapter adapter) {
        if (adapter instanceof SectionIndexer) {
            return (SectionIndexer) adapter;
        }
        if (adapter instanceof HeaderViewListAdapter) {
            Adapter wrapped = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (wrapped instanceof SectionIndexer) {
                return (SectionIndexer) wrapped;
            }
        }
        return null;
    }

    /**
     * Footers need no adjustment because they come after all the items.
     */
    private static int headerCount(Adapter adapter) {
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getHeadersCount();
        }
        return 0;
    }
}
