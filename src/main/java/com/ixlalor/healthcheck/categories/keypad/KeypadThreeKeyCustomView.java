/*
 * Shows the keypad image for the three-key switch check and marks switch positions as key codes
 * arrive. initCustomView inflates the layout and picks one of three drawables by phone name.
 * update passes each reported key code to the embedded KeypadImageView under the three-key
 * category.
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

public class KeypadThreeKeyCustomView extends BaseCustomView {

    KeypadImageView mKeypadContent;

    public KeypadThreeKeyCustomView(Context context) {
        super(context);
    }

    public KeypadThreeKeyCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeypadThreeKeyCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KeypadThreeKeyCustomView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View initCustomView(View parent) {
        View customView = LayoutInflater.from(mContext)
                .inflate(R.layout.manu_custom_keypad_view, this, false);

        // mKeypadContent is assigned only here, so update needs initCustomView to have run first.
        mKeypadContent = customView.findViewById(R.id.keypad_check_view_content);
        String phoneName = DeviceInfoUtils.getPhoneName(mContext);
        // A null phone name leaves whatever image the layout sets. The three listed names get the
        // left image without a navigation bar, one further name gets the left image with it, and
        // any other name gets the right image.
        if (phoneName != null) {
            if (phoneName.equals("OnePlus 5") || phoneName.equals("OnePlus 3T") ||
                    phoneName.equals("OnePlus 3")) {
                mKeypadContent.setImageResource(R.drawable.keypad_three_key_left_without_navigationbar);
            } else if (phoneName.equals("OnePlus 5T")) {
                mKeypadContent.setImageResource(R.drawable.keypad_three_key_left_with_navigationbar);
            } else {
                mKeypadContent.setImageResource(R.drawable.keypad_three_key_right_with_navigationbar);
            }
        }
        return customView;
    }

    @Override
    public void update(ManuCheckData manuCheckData) {
        super.update(manuCheckData);
        HashMap<String, Object> dataMap = manuCheckData.mDataMap;
        // Missing maps, missing keys and non-Integer values are ignored. Any category string other
        // than "cat_keypad" sends the code to KeypadThreeKeyHolder in drawKeyCode.
        if (dataMap != null) {
            Object object = dataMap.get(KeypadItem.KEY_CODE);
            if (object instanceof Integer) {
                mKeypadContent.drawKeyCode(((Integer) object).intValue(), "cat_keypad_three_key");
            }
        }
    }

}
