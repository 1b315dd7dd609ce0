// Stand-in for the SwipeListView library (47 Degrees) interface com.fortysevendeg.swipelistview.SwipeListViewListener: only the members this app calls.
package com.fortysevendeg.swipelistview;

/**
 * Told about the swipe gestures on the rows of a {@link SwipeListView}.
 */
public interface SwipeListViewListener {

    /** A row finished opening. */
    void onOpened(int position, boolean toRight);

    /** A row finished closing. */
    void onClosed(int position, boolean fromRight);

    /** The adapter's data changed; all rows are closed. */
    void onListChanged();

    /** A row is being dragged; x is its current horizontal offset. */
    void onMove(int position, float x);

    /** A swipe started on a closed row. */
    void onStartOpen(int position, int action, boolean right);

    /** A swipe started on an open row. */
    void onStartClose(int position, boolean right);

    /** A closed row was tapped. */
    void onClickFrontView(int position);

    /** The revealed part of an open row was tapped. */
    void onClickBackView(int position);

    /** Rows were dismissed (not used by this list; it never dismisses rows). */
    void onDismiss(int[] reverseSortedPositions);

    /**
     * Asked when a swipe starts on a row: one of the SWIPE_MODE_* constants, or
     * SWIPE_MODE_DEFAULT to use the list's own mode.
     */
    int onChangeSwipeMode(int position);

    void onChoiceChanged(int position, boolean selected);

    void onChoiceStarted();

    void onChoiceEnded();

    /** The list was scrolled to its first row. */
    void onFirstListItem();

    /** The list was scrolled to its last row. */
    void onLastListItem();

    /** Every touch event on the list, by its masked action (MotionEvent.ACTION_*). */
    void onTouchAction(int touchAction);
}
