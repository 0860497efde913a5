/*
 * Composite control that stacks a track, a RoundProgressBar and an image button, and ties whether
 * the button is enabled to the progress being shown. Callers call onStart when work begins, feed
 * onUpdateProgress values up to MAX_PROGRESS, and call onStop to end. mIsEnabled mirrors the
 * button state so that repeated updates skip redundant setEnabled calls.
 */
package com.ixlalor.healthcheck.categories.vibration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlalor.healthcheck.R;

public class RoundProgressButton extends RelativeLayout {
    private static final int MAX_PROGRESS = 100;
    private View mProgressTrack;
    private RoundProgressBar mProgressBar;
    private ImageView mButton;
    private boolean mIsEnabled;

    public RoundProgressButton(Context context) {
        this(context, null);
    }

    public RoundProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.round_progress_button, this, true);
        mProgressTrack = findViewById(R.id.progress_track);
        mProgressBar = findViewById(R.id.progress_bar);
        mButton = findViewById(R.id.progress_button);
        mIsEnabled = true;
        initView();
    }

    private void initView(){
        // Track and bar take the button drawable's intrinsic width so the ring matches the icon.
        // The layout must give progress_button a drawable. The params are edited in place without
        // setLayoutParams, before the view is first measured.
        int size = mButton.getDrawable().getIntrinsicWidth();
        LayoutParams lp = (LayoutParams)mProgressTrack.getLayoutParams();
        lp.width = size;
        lp.height = size;
        lp = (LayoutParams)mProgressBar.getLayoutParams();
        lp.width = size;
        lp.height = size;
    }

    public void setImage(int resId) {
        mButton.setImageResource(resId);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void onStart() {
        mButton.setEnabled(false);
        mIsEnabled = false;
    }

    public void onStop(boolean stopWithSuccess) {
        // The bar always returns to empty, while the button comes back only when the run ended
        // with success.
        mButton.setEnabled(stopWithSuccess);
        mProgressBar.updateProgress(0);
        mIsEnabled = stopWithSuccess;
    }

    public void onUpdateProgress(int progress) {
        // Reaching 100 empties the bar and re-enables the button. For example, 42 disables the
        // button once and shows 42.
        if (progress == MAX_PROGRESS) {
            progress = 0;
            mButton.setEnabled(true);
            mIsEnabled = true;
        } else {
            if (mIsEnabled) {
                mButton.setEnabled(false);
                mIsEnabled = false;
            }
        }
        mProgressBar.updateProgress(progress);
    }
}
