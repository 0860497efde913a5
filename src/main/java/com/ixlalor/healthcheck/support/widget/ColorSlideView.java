/*
 * onInterceptTouchEvent lets children receive taps until a move passes the touch slop and is more
 * horizontal than vertical. At that point the row takes the gesture and scrolls itself, clamped
 * between 0 and the delete button's width. On release, settle picks the nearer end and
 * smoothScrollTo animates there: mScroller computes the positions and mScrollStep applies one per
 * animation frame. Listeners hear when a drag starts and whether it settled open or closed. The
 * row consumes its own touches, so it hands a plain tap to its AdapterView as an item click.
 */
package com.ixlalor.healthcheck.support.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ixlalor.healthcheck.R;

/**
 * A list row that a horizontal drag slides to the left, showing a delete button past its right
 * edge. The slide is this view's horizontal scroll, from 0 (closed) to the button's width (open).
 * A tap that is no drag goes on to the list as an item click.
 */
public class ColorSlideView extends LinearLayout {

    /** The row is closed. */
    public static final int SLIDE_STATUS_OFF = 0;
    /** The user has started dragging the row. */
    public static final int SLIDE_STATUS_START_SCROLL = 1;
    /** The row is slid fully open. */
    public static final int SLIDE_STATUS_ON = 2;

    /**
     * Length of the settle and close animation, in milliseconds.
     */
    private static final int SCROLL_DURATION = 200;

    public interface OnSlideListener {
        void onSlide(View view, int status);
    }

    public interface OnDeleteItemClickListener {
        void onDeleteItemClick();
    }

    /**
     * Holds the caller's row content; setContentView replaces whatever it held.
     */
    private final ViewGroup mContentHolder;
    private final View mDeleteView;
    private final Scroller mScroller;
    /**
     * The system touch slop in pixels; a move smaller than this still counts as a tap.
     */
    private final int mTouchSlop;

    private OnSlideListener mOnSlideListener;
    private OnDeleteItemClickListener mOnDeleteItemClickListener;

    /**
     * The down point is kept for the slop test, and mLastX for the per-move scroll step.
     */
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mIsDragging;

    /**
     * Each frame advances the scroller and applies its position, then posts itself again until the
     * scroll is finished.
     */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    public ColorSlideView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Attaching the inflated layout to this view makes the content holder and delete view its
        // children.
        LayoutInflater.from(context).inflate(R.layout.color_slide_view, this, true);
        mContentHolder = findViewById(R.id.color_slide_content);
        mDeleteView = findViewById(R.id.color_slide_delete);
        mDeleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDeleteItemClickListener != null) {
                    mOnDeleteItemClickListener.onDeleteItemClick();
                }
            }
        });
    }

    public void setContentView(View view) {
        mContentHolder.removeAllViews();
        mContentHolder.addView(view);
    }

    public void setOnSlideListener(OnSlideListener listener) {
        mOnSlideListener = listener;
    }

    public void setOnDeleteItemClickListener(OnDeleteItemClickListener listener) {
        mOnDeleteItemClickListener = listener;
    }

    public Scroller getScroll() {
        return mScroller;
    }

    public int getSlideViewScrollX() {
        return getScrollX();
    }

    /**
     * Scrolls to x at once, with no clamping and no listener call.
     */
    public void setSlideViewScrollX(int x) {
        scrollTo(x, 0);
    }

    /** Slides the row closed. */
    public void shrink() {
        // Closes without notifying the slide listener.
        if (getScrollX() != 0) {
            smoothScrollTo(0);
        }
    }

    /** Puts the row back in its first state: closed, with no slide running. */
    public void restoreLayout() {
        // The pending frame is removed and the scroller stopped first, so no stale step can scroll
        // the row again after the reset.
        removeCallbacks(mScrollStep);
        mScroller.forceFinished(true);
        mIsDragging = false;
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true from the move that starts a drag sends ACTION_CANCEL to the
                // child, and later events come to onTouchEvent; the down itself is never taken, so
                // child views can still be tapped.
                if (!mIsDragging && isHorizontalDrag(ev)) {
                    startDrag(ev);
                }
                break;
            default:
                break;
        }
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // Claiming the down keeps move and up events coming when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && isHorizontalDrag(ev)) {
                    startDrag(ev);
                }
                if (mIsDragging) {
                    // For example, with scrollX 40, mLastX 300 and a finger at 280, x is 60, so a
                    // leftward move opens the row further. With a 120 px button, 60 is kept, 130
                    // becomes 120 and -10 becomes 0.
                    int x = getScrollX() + (int) (mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, getDeleteWidth())), 0);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    settle();
                } else if (getScrollX() != 0) {
                    shrink();
                } else {
                    performTap();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel that was not a drag leaves the row where it is.
                if (mIsDragging) {
                    settle();
                }
                return true;
            default:
                return true;
        }
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastX = mDownX;
        mIsDragging = false;
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        // Ties go to vertical, so a 45° move is left to the list's scrolling.
        return dx > mTouchSlop && dx > dy;
    }

    private void startDrag(MotionEvent ev) {
        mIsDragging = true;
        mLastX = ev.getX();
        // A running settle is stopped so that the drag continues from the row's current offset.
        removeCallbacks(mScrollStep);
        mScroller.forceFinished(true);
        ViewParent parent = getParent();
        if (parent != null) {
            // This stops the parent list from taking the rest of the gesture for vertical
            // scrolling.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        notifySlide(SLIDE_STATUS_START_SCROLL);
    }

    /** Ends a drag: open when slid past half the button, closed otherwise. */
    private void settle() {
        mIsDragging = false;
        int deleteWidth = getDeleteWidth();
        // With a 120 px button, 61 opens to 120 and 60 closes to 0, because 60 > 60 is false.
        boolean open = getScrollX() > deleteWidth / 2;
        smoothScrollTo(open ? deleteWidth : 0);
        // The status is reported when the animation starts, not when it ends.
        notifySlide(open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
    }

    private void smoothScrollTo(int x) {
        removeCallbacks(mScrollStep);
        int startX = getScrollX();
        // The distance is relative: going from 45 to 0 gives dx -45.
        mScroller.startScroll(startX, 0, x - startX, 0, SCROLL_DURATION);
        postOnAnimation(mScrollStep);
    }

    private int getDeleteWidth() {
        // This is the width declared in the layout params, not the measured width, so it can be
        // read before layout.
        return mDeleteView.getLayoutParams().width;
    }

    private void notifySlide(int status) {
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlide(this, status);
        }
    }

    /** This view took the touch, so the list never saw it: hand a plain tap on as an item click. */
    private void performTap() {
        ViewParent parent = getParent();
        if (parent instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) parent;
            // Returns INVALID_POSITION when this row is not one of the list's current children;
            // then no click is sent.
            int position = adapterView.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                adapterView.performItemClick(this, position, adapterView.getItemIdAtPosition(position));
            }
        }
    }
}
