/*
 * A preference row whose widget slot holds an image that starts the rotate_anim animation each
 * time the row is bound.
 */
package com.ixlalor.healthcheck.view.check;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.lib.widget.preference.OPPreference;

public class InProcessPreference extends OPPreference {

    Context mContext;

    public InProcessPreference(Context context) {
        this(context, null);
    }

    public InProcessPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The widget layout must contain an ImageView with id mypreference_widget, because
        // onBindView looks it up and starts the animation on it.
        setWidgetLayoutResource(R.layout.in_process_preference_layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        //加载动画
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext,R.anim.rotate_anim);
        // 使用ImageView显示动画
        LinearInterpolator lin = new LinearInterpolator();
        // The linear interpolator keeps the rotation speed constant instead of easing in and out.
        // A fresh animation is loaded on every bind, so a rebound row restarts its spin.
        operatingAnim.setInterpolator(lin);
        ImageView loadingImage = view.findViewById(R.id.mypreference_widget);
        loadingImage.startAnimation(operatingAnim);
    }
}
