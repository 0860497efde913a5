/*
 * Builds the keypad check's view for BaseCustomView. initCustomView inflates the layout, keeps its
 * KeypadImageView and picks the keypad picture from the phone name; update then passes each
 * reported key code from the check data to that image view for drawing.
 */
package com.ixlalor.healthcheck.categories.keypad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.util.DeviceInfoUtils;
import com.ixlalor.healthcheck.view.check.BaseCustomView;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.HashMap;

/**
 * Keypad view of the keypad check. The image chosen depends on the phone name, and presses are
 * forwarded to KeypadHolder.
 */
public class KeypadCustomView extends BaseCustomView {

    /**
     * Set in initCustomView; update dereferences it, so update must not run before the custom view
     * is built.
     */
    KeypadImageView mKeypadContent;

    public KeypadCustomView(Context context) {
        super(context);
    }

    public KeypadCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeypadCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KeypadCustomView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View initCustomView(View parent) {
        // Inflated against this view for its layout parameters but not attached; the view is
        // returned for the caller to place.
        View customView = LayoutInflater.from(mContext)
                .inflate(R.layout.manu_custom_keypad_view, this, false);

        mKeypadContent = customView.findViewById(R.id.keypad_check_view_content);
        String phoneName = DeviceInfoUtils.getPhoneName(mContext);
        // With no phone name, no picture is set, so the image view keeps whatever the layout gives
        // it.
        if (phoneName != null) {
            // The three listed names have hardware navigation keys; every other device has an
            // on-screen navigation bar.
            if (phoneName.equals("OnePlus 5") || phoneName.equals("OnePlus 3T") ||
                    phoneName.equals("OnePlus 3")) {
                mKeypadContent.setImageResource(R.drawable.keypad_without_navigationbar);
            } else {
                mKeypadContent.setImageResource(R.drawable.keypad_with_navigationbar);
            }
        }
        return customView;
    }

    @Override
    public void update(ManuCheckData manuCheckData) {
        super.update(manuCheckData);
        HashMap<String, Object> dataMap = manuCheckData.mDataMap;
        if (dataMap != null) {
            Object object = dataMap.get(KeypadItem.KEY_CODE);
            // A missing key, or a value that is not an Integer, draws nothing; only the base
            // update runs.
            if (object instanceof Integer) {
                mKeypadContent.drawKeyCode(((Integer) object).intValue(), "cat_keypad");
            }
        }
    }

}
