// Stand-in for the DragSortListView library (com.mobeta.android.dslv) class DragSortController: only the members this app calls.
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Decides when a drag starts on a {@link DragSortListView} and draws the dragged row.
 *
 * <p>Set it as the list's OnTouchListener and FloatViewManager. A drag starts on the view with
 * the drag handle id of a row (the whole row when no id is set): when it is pressed
 * ({@link #ON_DOWN}), pressed and moved ({@link #ON_DRAG}) or held ({@link #ON_LONG_PRESS}).
 * The remove settings are kept, but rows are only removed through a remove listener on the
 * list, which this build does not offer, so no row is ever removed.
 */
public class DragSortController implements View.OnTouchListener,
        DragSortListView.FloatViewManager {

    /** Drag init mode: start as soon as the handle is pressed. */
    public static final int ON_DOWN = 0;
    /** Drag init mode: start when the pressed handle is moved. */
    public static final int ON_DRAG = 1;
    /** Drag init mode: start when the handle is held. */
    public static final int ON_LONG_PRESS = 2;

    /** Remove mode: a tap on the click-remove view removes the row. */
    public static final int CLICK_REMOVE = 0;
    /** Remove mode: flinging the row sideways removes it. */
    public static final int FLING_REMOVE = 1;

    private final DragSortListView mDslv;
    private final int mTouchSlop;
    private final long mLongPressTimeout;

    private int mDragHandleId;
    private int mClickRemoveId;
    private boolean mRemoveEnabled;
    private boolean mSortEnabled = true;
    private int mDragInitMode = ON_DOWN;
    private int mRemoveMode = FLING_REMOVE;

    private int mHitPos = AdapterView.INVALID_POSITION;
    private int mDownX;
    private int mDownY;
    private Bitmap mFloatBitmap;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            if (mHitPos != AdapterView.INVALID_POSITION && startDrag(mHitPos, mDownX, mDownY)) {
                mDslv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    };

    public DragSortController(DragSortListView dslv) {
        mDslv = dslv;
        mTouchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        mClickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public boolean isRemoveEnabled() {
        return mRemoveEnabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public boolean isSortEnabled() {
        return mSortEnabled;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public int getDragInitMode() {
        return mDragInitMode;
    }

    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    public int getRemoveMode() {
        return mRemoveMode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!mDslv.isDragEnabled() || mDslv.isDragging()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) ev.getX();
                mDownY = (int) ev.getY();
                mHitPos = mSortEnabled ? dragHandleHitPosition(mDownX, mDownY)
                        : AdapterView.INVALID_POSITION;
                if (mHitPos != AdapterView.INVALID_POSITION) {
                    if (mDragInitMode == ON_DOWN) {
                        startDrag(mHitPos, mDownX, mDownY);
                    } else if (mDragInitMode == ON_LONG_PRESS) {
                        mDslv.postDelayed(mLongPress, mLongPressTimeout);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHitPos != AdapterView.INVALID_POSITION
                        && (Math.abs(ev.getX() - mDownX) > mTouchSlop
                        || Math.abs(ev.getY() - mDownY) > mTouchSlop)) {
                    mDslv.removeCallbacks(mLongPress);
                    if (mDragInitMode == ON_DRAG) {
                        startDrag(mHitPos, mDownX, mDownY);
                    }
                    mHitPos = AdapterView.INVALID_POSITION;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDslv.removeCallbacks(mLongPress);
                mHitPos = AdapterView.INVALID_POSITION;
                break;
            default:
                break;
        }
        return false;
    }

    private boolean startDrag(int position, int x, int y) {
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        return mDslv.startDrag(position, x - row.getLeft(), y - row.getTop());
    }

    /** The list position whose drag handle is under (x, y), or INVALID_POSITION. */
    private int dragHandleHitPosition(int x, int y) {
        int position = mDslv.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        if (row == null) {
            return AdapterView.INVALID_POSITION;
        }
        View handle = mDragHandleId == 0 ? row : row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return AdapterView.INVALID_POSITION;
        }
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        mDslv.offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    /** A picture of the row, slightly transparent. */
    @Override
    public View onCreateFloatView(int position) {
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return null;
        }
        row.setPressed(false);
        mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mFloatBitmap));

        ImageView image = new ImageView(mDslv.getContext());
        Drawable background = mDslv.getBackground();
        if (background != null && background.getConstantState() != null) {
            image.setBackground(background.getConstantState().newDrawable());
        }
        image.setImageDrawable(new BitmapDrawable(mDslv.getResources(), mFloatBitmap));
        image.setAlpha(0.85f);
        return image;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        if (floatView instanceof ImageView) {
            ((ImageView) floatView).setImageDrawable(null);
        }
        if (mFloatBitmap != null) {
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }
    }
}
