/*
 * A ViewPager that can turn paging off entirely or block only leftward finger movement.
 * dispatchTouchEvent sees each touch event before interception and handling, and compares its X
 * with the previous event's to record whether the finger is moving left. onInterceptTouchEvent and
 * onTouchEvent read that direction and the two flags set through leftScroll and setPagingEnabled.
 * setCurrentItem always jumps without animation.
 */
package com.bratero.radar60g.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ScrollableViewPager extends ViewPager {
    private boolean isPagingEnabled = true;
    /**
     * When false, any event in which the finger is moving left is refused by both intercept and
     * touch handling.
     */
    private boolean mLeftScroll = true;
    private boolean isLeft = false;
    /**
     * Reset to 0 on ACTION_UP and in setCurrentItem. For example, a press at x=300 after a reset
     * gives isLeft false (300 < 0 is false) and stores 300. A move to 280 then gives isLeft true.
     */
    private float mLastX = 0;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Track whether the finger is moving left, so left swipes can be blocked
        float currentX = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                mLastX = 0;
                isLeft = false;
                break;
            default:
                // Every action other than ACTION_UP, ACTION_CANCEL included, updates the direction
                // and the last X.
                isLeft = currentX < mLastX;
                mLastX = currentX;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false means the pager neither consumes this event nor takes it from its
        // children.
        if (!mLeftScroll && isLeft) {
            return false;
        }
        return isPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item) {
        // Animation is always off, whatever the caller wants. Clearing mLastX makes the next event
        // compare against 0.
        super.setCurrentItem(item, false);

        mLastX = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mLeftScroll && isLeft) {
            return false;
        }
        return isPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    public void leftScroll(boolean scroll) {
        mLeftScroll = scroll;
    }

    public void setPagingEnabled(boolean enabled) {
        isPagingEnabled = enabled;
    }
}
