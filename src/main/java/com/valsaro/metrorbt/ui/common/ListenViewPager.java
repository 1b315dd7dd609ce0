package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe paging can be switched off, for pages that handle horizontal gestures
 * themselves. Paging is enabled until setPagingEnabled(false) is called; page changes made in code
 * through setCurrentItem still work while it is off.
 */
public class ListenViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public ListenViewPager(Context context) {
        super(context);
    }

    public ListenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled the pager consumes nothing, so no drag can start.
        if (!mPagingEnabled) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled touches always go on to the children.
        if (!mPagingEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

}
