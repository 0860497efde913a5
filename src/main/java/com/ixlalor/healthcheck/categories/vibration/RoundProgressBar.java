/*
 * updateProgress stores the value and invalidates the view, and onDraw turns it into a sweep of
 * 360 × progress / 100 degrees. For example, 25 sweeps 90° from twelve to three o'clock. Values
 * are not clamped: 150 gives 540°, which Canvas draws as a full ring.
 */
package com.ixlalor.healthcheck.categories.vibration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.healthcheck.R;

/**
 * The ring around RoundProgressButton's image: an arc from the top, clockwise, covering the given
 * share of 100.
 */
public class RoundProgressBar extends View {
    private static final int MAX_PROGRESS = 100;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The width comes from a dimension resource and is also used to inset the oval in onDraw.
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.round_progress_bar_width));
        mPaint.setColor(context.getColor(R.color.round_progress_bar_color));
    }

    public void updateProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half its width keeps the ring inside
        // the view's bounds; otherwise the outer half would be clipped.
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // In drawArc, -90° is twelve o'clock and a positive sweep runs clockwise; false draws no
        // lines to the centre.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX_PROGRESS, false, mPaint);
    }
}
