/*
 * Builds and refreshes the custom view shown during the light sensor check. initCustomView
 * inflates the layout and sets the prompt texts. It then adjusts the status and image positions in
 * a fixed order: by platform version, then by screen width, then for the project-name case. That
 * case comes last, so its status margin overrides the version margin. update later shows the
 * latest lux value that LightSensorItem puts into the check data map under LIGHT_MANU_DATA_RESULT.
 */
package com.ixlalor.healthcheck.categories.sensor;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.categories.audio.AudioCheckUtils;
import com.ixlalor.healthcheck.util.DeviceInfoUtils;
import com.ixlalor.healthcheck.view.check.BaseCustomView;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.HashMap;

public class LightSensorCustomView extends BaseCustomView {

    private static final String TAG = "LightSensorCustomView";
    
    private TextView mTopTitle;
    private TextView mBottomTitle;
    private TextView mCheckStatusValue;
    private View mCheckStatus;
	private ImageView mContentImg;
    
    public LightSensorCustomView(Context context) {
        this(context, null);
    }

    public LightSensorCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LightSensorCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LightSensorCustomView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View initCustomView(View itemView) {
        // True when the project name contains "188" but is not exactly "18801"; it selects a
        // different top prompt, status margin and image.
        boolean is8150 = false;
        if(DeviceInfoUtils.getProjectName().contains("188") && !DeviceInfoUtils.getProjectName().equals("18801")){
			is8150 = true;
		}
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View customView = inflater.inflate(R.layout.manu_custom_light_view, this, false); 
        mTopTitle = customView.findViewById(R.id.light_view_title_top);
        mBottomTitle = customView.findViewById(R.id.light_view_title_bottom);
        mCheckStatusValue = customView.findViewById(R.id.check_status_value);       
        mCheckStatus = customView.findViewById(R.id.check_status);
        mContentImg = customView.findViewById(R.id.light_view_content_1);
        if(mTopTitle != null){
            if(is8150){
                mTopTitle.setText(R.string.sensor_check_light_remind_8150);
            }else{
                mTopTitle.setText(R.string.sensor_check_light_remind);
            }
        }
        if(mBottomTitle != null){
           mBottomTitle.setText(R.string.sensor_check_status_light_remind);
        }
        // Below N_MR1, both the status and the image margins use the before-N_MR1 dimensions.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1){
            if(mCheckStatus != null){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mCheckStatus.getLayoutParams();
                layoutParams.topMargin = (int)getResources().getDimension(R.dimen.custom_view_light_sensor_check_status_margin_top_before_N_MR1);
                mCheckStatus.setLayoutParams(layoutParams);
            }
            if(mContentImg != null){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mContentImg.getLayoutParams();
                layoutParams.topMargin = (int)getResources().getDimension(R.dimen.custom_view_light_sensor_content_image_margin_top_before_N_MR1);
                mContentImg.setLayoutParams(layoutParams);
            }
        }
        // Exactly on N_MR1, the status uses its own margin and the image uses the before-O margin;
        // newer versions keep the layout's own margins.
        if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N_MR1){
            if(mCheckStatus != null){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mCheckStatus.getLayoutParams();
                layoutParams.topMargin = (int)getResources().getDimension(R.dimen.custom_view_light_sensor_check_status_margin_top_N_MR1);
                mCheckStatus.setLayoutParams(layoutParams);
            }
            if(mContentImg != null){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mContentImg.getLayoutParams();
                layoutParams.topMargin = (int)getResources().getDimension(R.dimen.custom_view_light_sensor_content_image_margin_top_before_O);
                mContentImg.setLayoutParams(layoutParams);
            }
        }
        // When the audio helper does not class the phone as after OP5, the image is sized from the
        // screen: 80% of the width, with the height at 810/1080 of that. A 1080-pixel-wide screen
        // gives 864 by 648.
        if(!AudioCheckUtils.isPhoneAfterOP5(mContext)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mContentImg.getLayoutParams();
            int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8);
            int height = width * 810 / 1080;
            layoutParams.height = height;
            layoutParams.width = width;
            mContentImg.setLayoutParams(layoutParams);
        }
        // Runs after the version branches, so for these projects its status margin replaces
        // whatever those branches set.
        if(is8150){
            if(mCheckStatus != null){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mCheckStatus.getLayoutParams();
                layoutParams.topMargin = (int)getResources().getDimension(R.dimen.custom_view_light_sensor_check_status_margin_top_8150);
                mCheckStatus.setLayoutParams(layoutParams);
            }

            if(mContentImg != null){
                mContentImg.setImageResource(R.drawable.sensor_light_1_8150);
            }
        }
        return customView;
    }
    
    /**
     * Shows the reading only when the map holds an Integer under the result key; a missing map, a
     * missing key or another type leaves the text unchanged. LightSensorItem stores lux truncated
     * to an int, so 45.9 lux displays as "45".
     */
    @Override
    public void update(ManuCheckData checkData) {
        HashMap<String, Object> map = checkData.mDataMap;
        if (map != null) {
            Object result = map.get(LightSensorItem.LIGHT_MANU_DATA_RESULT);
            if (result instanceof Integer) {
                if (mCheckStatusValue != null) {
                    mCheckStatusValue.setText(String.valueOf(result));
                }
            }
        }
    }
}
