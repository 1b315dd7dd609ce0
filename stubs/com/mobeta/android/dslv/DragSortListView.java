// Stand-in for the DragSortListView library (com.mobeta.android.dslv) class DragSortListView: only the members this app calls.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be put in another order by dragging them.
 *
 * <p>A drag is started by {@link #startDrag} (the {@link DragSortController} calls it when a
 * row's drag handle is pressed). While dragging, a picture of the row (made by the
 * {@link FloatViewManager}) follows the finger, the row itself is hidden, a line marks where it
 * would land and the list scrolls when the finger nears its top or bottom edge. Releasing calls
 * {@link DropListener#drop(int, int)} with adapter positions (header views not counted); the
 * listener reorders the data.
 *
 * <p>The OnTouchListener set with {@link #setOnTouchListener} sees every touch event of the list
 * before the list handles it (also events a row's child would otherwise take), as long as no drag
 * is running; returning true consumes the event.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface StartListener {
        void start();
    }

    public interface FloatViewManager {
        /** A view showing the row at the given list position while it is dragged. */
        View onCreateFloatView(int position);

        /** Called when the floating view is no longer needed. */
        void onDestroyFloatView(View floatView);
    }

    private static final float SCROLL_ZONE = 0.15f;
    private static final int MAX_SCROLL_STEP_DP = 12;

    private DropListener mDropListener;
    private StartListener mStartListener;
    private FloatViewManager mFloatViewManager;
    private OnTouchListener mTouchListener;
    private boolean mDragEnabled = true;

    private boolean mDragging;
    private boolean mListSawDown;
    private boolean mListCancelled;
    private int mSrcPos = INVALID_POSITION;
    private int mFloatPos = INVALID_POSITION;
    private View mFloatView;
    private View mHiddenView;
    private int mGrabOffsetY;
    private int mFloatTop;
    private int mTouchY;
    private final Paint mIndicatorPaint = new Paint();
    private final int mMaxScrollStep;

    private final Runnable mAutoScroll = new Runnable() {
        @Override
        public void run() {
            if (!mDragging) {
                return;
            }
            int step = scrollStep();
            if (step != 0) {
                scrollListBy(step);
                updateFloatPosition();
                invalidate();
                postOnAnimation(this);
            }
        }
    };

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mMaxScrollStep = Math.max(1, Math.round(MAX_SCROLL_STEP_DP * density));
        mIndicatorPaint.setColor(0xFF33B5E5);
        mIndicatorPaint.setStrokeWidth(Math.max(2f, 2 * density));
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setStartListener(StartListener listener) {
        mStartListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
        if (!enabled && mDragging) {
            stopDrag(false);
        }
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public boolean isDragging() {
        return mDragging;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    /**
     * Starts dragging the row at the given list position; deltaY is where the row was grabbed,
     * measured from its top. Returns false when no drag can start.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        if (!mDragEnabled || mDragging || mFloatViewManager == null
                || position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View floatView = mFloatViewManager.onCreateFloatView(position);
        if (floatView == null) {
            return false;
        }
        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), row.getHeight());

        mFloatView = floatView;
        mSrcPos = position;
        mFloatPos = position;
        mGrabOffsetY = deltaY;
        mFloatTop = row.getTop();
        mTouchY = row.getTop() + deltaY;
        mDragging = true;
        hideSourceRow();
        if (mStartListener != null) {
            mStartListener.start();
        }
        invalidate();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mListSawDown = false;
            mListCancelled = false;
        }
        boolean consumed = false;
        if (!mDragging && mTouchListener != null) {
            consumed = mTouchListener.onTouch(this, ev);
        }
        if (mDragging) {
            cancelListGesture(ev);
            onDragTouch(ev);
            return true;
        }
        if (consumed) {
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            mListSawDown = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void cancelListGesture(MotionEvent ev) {
        if (mListSawDown && !mListCancelled) {
            // The list and its rows stop treating this gesture as a press, click or scroll.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            mListCancelled = true;
        }
    }

    private void onDragTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mTouchY = (int) ev.getY();
                updateFloatPosition();
                removeCallbacks(mAutoScroll);
                if (scrollStep() != 0) {
                    postOnAnimation(mAutoScroll);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                mTouchY = (int) ev.getY();
                updateFloatPosition();
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
    }

    private void updateFloatPosition() {
        if (mFloatView == null) {
            return;
        }
        int floatHeight = mFloatView.getHeight();
        mFloatTop = Math.max(-floatHeight / 2,
                Math.min(getHeight() - floatHeight / 2, mTouchY - mGrabOffsetY));
        int center = mFloatTop + floatHeight / 2;

        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        int position = pointToPosition(getWidth() / 2, center);
        if (position == INVALID_POSITION && getChildCount() > 0) {
            position = center < getChildAt(0).getTop()
                    ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        if (position != INVALID_POSITION && last >= first) {
            mFloatPos = Math.max(first, Math.min(last, position));
        }
    }

    private int scrollStep() {
        int height = getHeight();
        if (height <= 0) {
            return 0;
        }
        float zone = height * SCROLL_ZONE;
        if (mTouchY < zone && canScrollList(-1)) {
            return -Math.max(1, Math.round(mMaxScrollStep * (zone - mTouchY) / zone));
        }
        if (mTouchY > height - zone && canScrollList(1)) {
            return Math.max(1, Math.round(mMaxScrollStep * (mTouchY - (height - zone)) / zone));
        }
        return 0;
    }

    private void stopDrag(boolean drop) {
        removeCallbacks(mAutoScroll);
        int from = mSrcPos - getHeaderViewsCount();
        int to = mFloatPos - getHeaderViewsCount();
        mDragging = false;
        mSrcPos = INVALID_POSITION;
        mFloatPos = INVALID_POSITION;
        if (mFloatView != null && mFloatViewManager != null) {
            mFloatViewManager.onDestroyFloatView(mFloatView);
        }
        mFloatView = null;
        showHiddenRow();
        invalidate();
        if (drop && mDropListener != null) {
            mDropListener.drop(from, to);
        }
    }

    private void hideSourceRow() {
        showHiddenRow();
        if (!mDragging) {
            return;
        }
        View row = getChildAt(mSrcPos - getFirstVisiblePosition());
        if (row != null && row.getVisibility() == VISIBLE) {
            row.setVisibility(INVISIBLE);
            mHiddenView = row;
        }
    }

    private void showHiddenRow() {
        if (mHiddenView != null) {
            mHiddenView.setVisibility(VISIBLE);
            mHiddenView = null;
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rows are recycled while scrolling, so the hidden row is looked up again.
        hideSourceRow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mDragging || mFloatView == null) {
            return;
        }
        View target = getChildAt(mFloatPos - getFirstVisiblePosition());
        if (target != null && mFloatPos != mSrcPos) {
            float y = mFloatPos < mSrcPos ? target.getTop() : target.getBottom();
            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y,
                    mIndicatorPaint);
        }
        canvas.save();
        canvas.translate(0, mFloatTop);
        mFloatView.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDragging) {
            stopDrag(false);
        }
        super.onDetachedFromWindow();
    }
}
