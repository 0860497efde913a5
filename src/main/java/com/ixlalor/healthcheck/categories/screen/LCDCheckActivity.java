package com.ixlalor.healthcheck.categories.screen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;

/**
 * Screen colour check. Fills the screen with one colour after another of the check type given
 * (extra_check_type 0: red, green, blue; 1: grey scale from white to black), one step per tap,
 * then asks whether the screen showed them right. The answer is the current item's result
 * (0 pass, 3 fail); back ends the whole check.
 */
public class LCDCheckActivity extends ScreenCheckActivity {

    public static final String EXTRA_CHECK_TYPE = "extra_check_type";
    private static final int TYPE_GRAY_SCALE = 1;

    private static final int[] RGB_COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * Each grey step lowers every channel by about 64: FF, C0, 80, 40, 00.
     */
    private static final int[] GRAY_SCALE_COLORS = {Color.WHITE, 0xFFC0C0C0, 0xFF808080, 0xFF404040,
            Color.BLACK};

    private int[] mColors;
    private int mColorIndex;
    private View mColorView;
    private View mAnswerPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lcd_check_activity);

        // Any other type, including a missing extra, gives the red, green and blue sequence.
        mColors = getIntent().getIntExtra(EXTRA_CHECK_TYPE, 0) == TYPE_GRAY_SCALE
                ? GRAY_SCALE_COLORS : RGB_COLORS;
        mColorView = findViewById(R.id.lcd_check_color);
        mAnswerPanel = findViewById(R.id.lcd_check_answer_panel);
        // The first colour shows before any tap, so the tap count equals the colour count. RGB:
        // taps 1 and 2 show green and blue, and tap 3 reaches index 3, which equals the length, so
        // the panel appears. Grey takes five taps.
        mColorView.setBackgroundColor(mColors[0]);
        mColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the view is GONE it receives no taps, so the index stops at the length.
                mColorIndex++;
                if (mColorIndex < mColors.length) {
                    mColorView.setBackgroundColor(mColors[mColorIndex]);
                } else {
                    // Every colour has been shown: ask the user.
                    mColorView.setVisibility(View.GONE);
                    mAnswerPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.lcd_check_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reportResult also finishes the activity.
                reportResult(CheckItem.NORMAL);
            }
        });
        findViewById(R.id.lcd_check_fail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportResult(CheckItem.ERROR);
            }
        });
    }
}
