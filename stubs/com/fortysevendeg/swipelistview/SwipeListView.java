// Stand-in for the SwipeListView library (47 Degrees) class com.fortysevendeg.swipelistview.SwipeListView: only the members this app calls.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ListView whose rows can be swiped sideways to reveal what lies behind them.
 *
 * <p>A row that is a ViewGroup with two or more children is taken as a back view (its first
 * child) under a front view (its last child); otherwise the whole row is the front view. A swipe
 * slides the front view; released past half way the row opens, otherwise it closes. Open, the
 * front view stays shifted so that {@link #setOffsetLeft(float) offsetLeft} pixels of it remain
 * visible (offsetRight for a swipe to the right). Tapping a closed row reports
 * onClickFrontView, tapping the revealed part of an open row reports onClickBackView, and
 * tapping the rest of an open row closes it.
 */
public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;

    public static final int SWIPE_ACTION_REVEAL = 0;

    private static final long ANIMATION_TIME = 200;

    private final int mTouchSlop;
    private SwipeListViewListener mListener;
    private int mSwipeMode = SWIPE_MODE_BOTH;
    private float mOffsetLeft;
    private float mOffsetRight;

    /** Open rows by adapter position: true when opened by a swipe to the right. */
    private final Map<Integer, Boolean> mOpened = new HashMap<>();

    private ListAdapter mObservedAdapter;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    // State of the current gesture.
    private float mDownX;
    private float mDownY;
    private int mDownPosition = INVALID_POSITION;
    private int mDownMode = SWIPE_MODE_NONE;
    private boolean mDownWasOpen;
    private boolean mDownOpenedRight;
    private boolean mSwiping;
    private boolean mScrolling;
    private boolean mSwipingRight;
    private View mSwipeFront;

    private boolean mAtFirst;
    private boolean mAtLast;

    /** Front views with a running open/close animation; layout leaves them alone. */
    private final Set<View> mAnimating = new HashSet<>();

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        mListener = listener;
    }

    /** Pixels of the front view left visible when a row is open after a swipe to the left. */
    public void setOffsetLeft(float offsetLeft) {
        mOffsetLeft = offsetLeft;
    }

    /** Pixels of the front view left visible when a row is open after a swipe to the right. */
    public void setOffsetRight(float offsetRight) {
        mOffsetRight = offsetRight;
    }

    /** The list's own swipe mode, used when the listener answers SWIPE_MODE_DEFAULT. */
    public void setSwipeMode(int swipeMode) {
        mSwipeMode = swipeMode;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        super.setAdapter(adapter);
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        mOpened.clear();
    }

    /** Closes every open row, with an animation for the rows on screen. */
    public void closeOpenedItems() {
        if (mOpened.isEmpty()) {
            return;
        }
        List<Integer> positions = new ArrayList<>(mOpened.keySet());
        for (Integer position : positions) {
            closeAnimate(position);
        }
    }

    private void onDataChanged() {
        // Positions may now mean other rows, so nothing stays open.
        mOpened.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View front = frontViewOf(getChildAt(i));
            front.animate().cancel();
            front.setTranslationX(0);
        }
        mAnimating.clear();
        if (mListener != null) {
            mListener.onListChanged();
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Recycled rows take the translation of the position they now show.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            View front = frontViewOf(child);
            if ((front == mSwipeFront && mSwiping) || mAnimating.contains(front)) {
                continue;
            }
            int position = getFirstVisiblePosition() + i;
            Boolean openedRight = mOpened.get(position);
            front.setTranslationX(openedRight == null ? 0 : openTranslation(front, openedRight));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener != null) {
            mListener.onTouchAction(ev.getActionMasked());
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkSwipeStart(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mSwiping || checkSwipeStart(ev)) {
                    moveFront(ev.getX() - mDownX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mSwiping) {
                    finishSwipe(ev.getX() - mDownX);
                    return true;
                }
                if (!mScrolling && Math.abs(ev.getX() - mDownX) <= mTouchSlop
                        && Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
                    if (handleTap(ev)) {
                        cancelListPress(ev);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    finishSwipe(0);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        mScrolling = false;
        mSwipeFront = null;
        mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
        if (mDownPosition == INVALID_POSITION || isHeaderOrFooter(mDownPosition)) {
            mDownPosition = INVALID_POSITION;
            mDownMode = SWIPE_MODE_NONE;
            return;
        }
        Boolean openedRight = mOpened.get(mDownPosition);
        mDownWasOpen = openedRight != null;
        mDownOpenedRight = openedRight != null && openedRight;
        int mode = mListener == null ? SWIPE_MODE_DEFAULT
                : mListener.onChangeSwipeMode(toAdapterPosition(mDownPosition));
        mDownMode = mode == SWIPE_MODE_DEFAULT ? mSwipeMode : mode;
        // Touching another row closes the rows that are open.
        for (Integer position : new ArrayList<>(mOpened.keySet())) {
            if (position != mDownPosition) {
                closeAnimate(position);
            }
        }
    }

    private boolean checkSwipeStart(MotionEvent ev) {
        if (mSwiping) {
            return true;
        }
        if (mScrolling) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
            // A vertical drag scrolls the list; it does not become a swipe any more.
            mScrolling = true;
            return false;
        }
        if (mDownPosition == INVALID_POSITION || mDownMode == SWIPE_MODE_NONE) {
            return false;
        }
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) < Math.abs(dy)) {
            return false;
        }
        boolean right = dx > 0;
        if (!mDownWasOpen) {
            // A closed row only opens in a direction its mode allows.
            if ((right && mDownMode == SWIPE_MODE_LEFT) || (!right && mDownMode == SWIPE_MODE_RIGHT)) {
                return false;
            }
        }
        View row = getChildAt(mDownPosition - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        mSwiping = true;
        mSwipingRight = mDownWasOpen ? mDownOpenedRight : right;
        mSwipeFront = frontViewOf(row);
        mSwipeFront.animate().cancel();
        mAnimating.remove(mSwipeFront);
        requestDisallowInterceptTouchEvent(true);
        cancelListPress(ev);
        if (mListener != null) {
            if (mDownWasOpen) {
                mListener.onStartClose(toAdapterPosition(mDownPosition), mSwipingRight);
            } else {
                mListener.onStartOpen(toAdapterPosition(mDownPosition), SWIPE_ACTION_REVEAL,
                        mSwipingRight);
            }
        }
        return true;
    }

    private void moveFront(float dx) {
        if (mSwipeFront == null) {
            return;
        }
        float open = openTranslation(mSwipeFront, mSwipingRight);
        float start = mDownWasOpen ? open : 0;
        float x = start + dx;
        // The front view moves between closed (0) and fully open, never past them.
        x = mSwipingRight ? Math.max(0, Math.min(open, x)) : Math.min(0, Math.max(open, x));
        mSwipeFront.setTranslationX(x);
        if (mListener != null) {
            mListener.onMove(toAdapterPosition(mDownPosition), x);
        }
    }

    private void finishSwipe(float dx) {
        mSwiping = false;
        requestDisallowInterceptTouchEvent(false);
        if (mSwipeFront == null) {
            return;
        }
        float open = openTranslation(mSwipeFront, mSwipingRight);
        boolean openIt = open != 0 && Math.abs(mSwipeFront.getTranslationX()) > Math.abs(open) / 2;
        final int position = toAdapterPosition(mDownPosition);
        final boolean right = mSwipingRight;
        final boolean wasOpen = mDownWasOpen;
        if (openIt) {
            mOpened.put(mDownPosition, right);
            animateFront(mSwipeFront, open, new Runnable() {
                @Override
                public void run() {
                    if (!wasOpen && mListener != null) {
                        mListener.onOpened(position, right);
                    }
                }
            });
        } else {
            mOpened.remove(mDownPosition);
            animateFront(mSwipeFront, 0, new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onClosed(position, right);
                    }
                }
            });
        }
        mSwipeFront = null;
    }

    /** Returns true when the tap was handled here and the list must not treat it as a click. */
    private boolean handleTap(MotionEvent ev) {
        if (mDownPosition == INVALID_POSITION || mListener == null && !mDownWasOpen) {
            return false;
        }
        View row = getChildAt(mDownPosition - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        if (!mDownWasOpen) {
            mListener.onClickFrontView(toAdapterPosition(mDownPosition));
            return false;
        }
        View front = frontViewOf(row);
        float x = ev.getX() - row.getLeft();
        float frontLeft = front.getLeft() + front.getTranslationX();
        float frontRight = front.getRight() + front.getTranslationX();
        if (front != row && (x < frontLeft || x > frontRight)) {
            if (mListener != null) {
                mListener.onClickBackView(toAdapterPosition(mDownPosition));
            }
        } else {
            closeAnimate(mDownPosition);
        }
        return true;
    }

    private void closeAnimate(final int position) {
        final Boolean openedRight = mOpened.remove(position);
        if (openedRight == null) {
            return;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        Runnable closed = new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onClosed(toAdapterPosition(position), openedRight);
                }
            }
        };
        if (row == null) {
            closed.run();
            return;
        }
        animateFront(frontViewOf(row), 0, closed);
    }

    private void animateFront(final View front, float translationX, final Runnable endAction) {
        mAnimating.add(front);
        front.animate().translationX(translationX).setDuration(ANIMATION_TIME)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mAnimating.remove(front);
                        endAction.run();
                    }
                });
    }

    private int toAdapterPosition(int listPosition) {
        return listPosition - getHeaderViewsCount();
    }

    /** Translation of an open front view: negative when opened to the left. */
    private float openTranslation(View front, boolean right) {
        float distance = Math.max(0, front.getWidth() - (right ? mOffsetRight : mOffsetLeft));
        return right ? distance : -distance;
    }

    private static View frontViewOf(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() >= 2) {
            ViewGroup group = (ViewGroup) row;
            return group.getChildAt(group.getChildCount() - 1);
        }
        return row;
    }

    private boolean isHeaderOrFooter(int position) {
        return position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount();
    }

    private void cancelListPress(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int count = getCount();
        if (count == 0 || getChildCount() == 0) {
            return;
        }
        boolean atFirst = getFirstVisiblePosition() == 0
                && getChildAt(0).getTop() >= getListPaddingTop();
        boolean atLast = getLastVisiblePosition() == count - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getListPaddingBottom();
        if (atFirst && !mAtFirst && mListener != null) {
            mListener.onFirstListItem();
        }
        if (atLast && !mAtLast && mListener != null) {
            mListener.onLastListItem();
        }
        mAtFirst = atFirst;
        mAtLast = atLast;
    }
}
