/*
 * Builds the manual vibration check's panel on the shared audio layout and mirrors progress
 * messages on its RoundProgressButton. A click on the button sends a START_VIBRATE action through
 * CheckCategoryManager.updateCheck. update then takes maps keyed by VibrateItem's START_PROGRESS,
 * UPDATE_PROGRESS and STOP_PROGRESS and drives onStart, onUpdateProgress and onStop.
 * initCustomView also adjusts margins and background size by device kind and Android version.
 */
package com.ixlalor.healthcheck.categories.vibration;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.categories.audio.AudioCheckUtils;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.view.check.BaseCustomView;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.HashMap;

public class VibrateCustomView extends BaseCustomView {
    RoundProgressButton mRoundProgressButton;

    public VibrateCustomView(Context context) {
        super(context);
    }

    public VibrateCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VibrateCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VibrateCustomView(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View initCustomView(View contentLayoutView) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false because the view is returned to the caller rather than added here.
        View customView = inflater.inflate(R.layout.manu_custom_audio_view, this ,false);

        // The shared audio layout's background is swapped for the vibration drawable.
        View vibrateBg = customView.findViewById(R.id.progress_button_background_layout);
        vibrateBg.setBackgroundResource(R.drawable.vibrate_bg);

        mRoundProgressButton = customView.findViewById(R.id.iv_button);
        mRoundProgressButton.setImage(R.drawable.audio_play_button_icon);
        // The click only requests a start. The map carries VIBRATE_ACTION set to START_VIBRATE,
        // which VibrateItem.onUpdateCheck tests for before it resets progress and vibrates.
        mRoundProgressButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                ManuCheckData checkData = new ManuCheckData();
                checkData.mDataMap = new HashMap<String, Object>();
                checkData.mDataMap.put(VibrateItem.VIBRATE_ACTION, VibrateItem.START_VIBRATE);
                CheckCategoryManager.getSingelInstance(mContext.getApplicationContext())
                    .updateCheck(checkData);
            }
        });

        TextView titleTView = customView.findViewById(R.id.tv_title);
        if(titleTView != null){
            titleTView.setText(R.string.vibrate_top_title);
        }

        // When isPhoneAfterOP5 is true, only the button's top margin moves. Otherwise the
        // background is sized to 80% of the screen width, with height in the ratio 660:1080.
        if(AudioCheckUtils.isPhoneAfterOP5(mContext)){
            if(mRoundProgressButton != null){
                RelativeLayout.LayoutParams buttonLayoutParams =
                    (RelativeLayout.LayoutParams)mRoundProgressButton.getLayoutParams();
                buttonLayoutParams.topMargin =
                    (int)getResources().getDimension(R.dimen.round_progress_button_margin_top_after_op5);
                mRoundProgressButton.setLayoutParams(buttonLayoutParams);
            }
        } else {
            if(vibrateBg != null){
                RelativeLayout.LayoutParams viewContentLayoutParams =
                    (RelativeLayout.LayoutParams)vibrateBg.getLayoutParams();
                // Example: a screen 1080 px wide gives width 864 and height 864 * 660 / 1080 =
                // 528.
                int width = (int)(0.8 * mContext.getResources().getDisplayMetrics().widthPixels);
                int height = width * 660 / 1080;
                viewContentLayoutParams.height = height;
                viewContentLayoutParams.width = width;
                vibrateBg.setLayoutParams(viewContentLayoutParams);
            }
        }

        // This runs after the branch above. Below N_MR1, this top margin replaces the one set for
        // isPhoneAfterOP5 devices, and the background also gets its own top margin.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1){
            if(mRoundProgressButton != null){
                RelativeLayout.LayoutParams buttonLayoutParams =
                    (RelativeLayout.LayoutParams)mRoundProgressButton.getLayoutParams();
                buttonLayoutParams.topMargin =
                    (int)getResources().getDimension(R.dimen.round_progress_button_margin_top_before_N_MR1);
                mRoundProgressButton.setLayoutParams(buttonLayoutParams);
            }
            if(vibrateBg != null){
                RelativeLayout.LayoutParams vibrateBgLayoutParams =
                    (RelativeLayout.LayoutParams)vibrateBg.getLayoutParams();
                vibrateBgLayoutParams.topMargin =
                    (int)getResources().getDimension(R.dimen.custom_view_content_margin_top_before_N_MR1);
                vibrateBg.setLayoutParams(vibrateBgLayoutParams);
            }
        }

        return customView;
    }

    @Override
    public void update(ManuCheckData updateData) {
        // Only custom-view messages that have a map are handled; anything else is dropped without
        // effect.
        if (updateData == null || updateData.mType != ManuCheckData.TYPE_CUSTOM_VIEW || updateData.mDataMap == null) {
            return;
        }
        // The keys are tested in this order, so a map holding several of them is treated as a
        // progress update. START_PROGRESS and STOP_PROGRESS arrive with null values, which is why
        // presence is tested with containsKey rather than by reading the value.
        if (updateData.mDataMap.containsKey(VibrateItem.UPDATE_PROGRESS)) {
            Object obj = updateData.mDataMap.get(VibrateItem.UPDATE_PROGRESS);
            // A value that is not an Integer is ignored.
            if (obj instanceof Integer && mRoundProgressButton != null) {
                mRoundProgressButton.onUpdateProgress(((Integer)obj).intValue());
            }
        } else if (updateData.mDataMap.containsKey(VibrateItem.START_PROGRESS)) {
            mRoundProgressButton.onStart();
        } else if (updateData.mDataMap.containsKey(VibrateItem.STOP_PROGRESS)) {
            mRoundProgressButton.onStop(true);
        }
    }
}
