package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;

/**
 * Multi-touch check. Each finger on the screen is drawn as a circle. A touch that had two or more
 * fingers down at once passes when the last finger lifts; the fail button fails the item. The
 * result goes to the current item (0 pass, 3 fail); back ends the whole check.
 */
public class MultiTouchCheckActivity extends ScreenCheckActivity {

    /**
     * Fingers that must be down at the same time for a touch to pass.
     */
    private static final int MIN_POINTER_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_touch_check_activity);

        TouchPointView touchView = findViewById(R.id.multi_touch_view);
        touchView.setOnTouchEndListener(new TouchPointView.OnTouchEndListener() {
            @Override
            public void onTouchEnd(int maxPointerCount) {
                // A single-finger touch just clears the points; the user may try again.
                if (maxPointerCount >= MIN_POINTER_COUNT) {
                    // reportResult also finishes the activity, so the first qualifying touch ends
                    // the check.
                    reportResult(CheckItem.NORMAL);
                }
            }
        });
        findViewById(R.id.multi_touch_fail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportResult(CheckItem.ERROR);
            }
        });
    }

    /**
     * Draws a circle under each finger that is down, and tells how many fingers were down at most
     * once the last one lifts.
     */
    public static class TouchPointView extends View {

        public interface OnTouchEndListener {
            void onTouchEnd(int maxPointerCount);
        }

        /**
         * Keyed by pointer id, not index, because indexes shift when another finger lifts.
         */
        private final SparseArray<PointF> mPoints = new SparseArray<>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mRadius;
        private int mMaxPointerCount;
        private OnTouchEndListener mOnTouchEndListener;

        /**
         * The only constructor, the one used when the view is inflated from a layout.
         */
        public TouchPointView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            // 36 dp, for example 108 px at density 3.
            mRadius = 36 * context.getResources().getDisplayMetrics().density;
        }

        public void setOnTouchEndListener(OnTouchEndListener listener) {
            mOnTouchEndListener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture starts from no points and a maximum of zero.
                    mPoints.clear();
                    mMaxPointerCount = 0;
                    updatePoints(event);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                    updatePoints(event);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // getActionIndex names the finger that lifted; only its circle is removed.
                    mPoints.remove(event.getPointerId(event.getActionIndex()));
                    break;
                // The last finger lifted. For example, two fingers down, then one lifted, then the
                // other gives a maximum of 2 and passes.
                case MotionEvent.ACTION_UP:
                    mPoints.clear();
                    if (mOnTouchEndListener != null) {
                        mOnTouchEndListener.onTouchEnd(mMaxPointerCount);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel clears the points without reporting, so the gesture neither passes
                    // nor fails.
                    mPoints.clear();
                    break;
                default:
                    break;
            }
            invalidate();
            // Claiming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
            // this view.
            return true;
        }

        private void updatePoints(MotionEvent event) {
            int count = event.getPointerCount();
            for (int i = 0; i < count; i++) {
                mPoints.put(event.getPointerId(i), new PointF(event.getX(i), event.getY(i)));
            }
            // getPointerCount counts every finger in the event, including one that has just gone
            // down.
            mMaxPointerCount = Math.max(mMaxPointerCount, count);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (int i = 0; i < mPoints.size(); i++) {
                PointF point = mPoints.valueAt(i);
                canvas.drawCircle(point.x, point.y, mRadius, mPaint);
            }
        }
    }
}
