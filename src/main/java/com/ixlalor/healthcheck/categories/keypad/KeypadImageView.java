/*
 * Draws filled circles over a keypad image to mark keys the user has already pressed. drawKeyCode
 * hands a key code to KeypadHolder or KeypadThreeKeyHolder and invalidates the view. onDraw then
 * asks both holders, key by key, whether each known code is marked, and draws one circle per
 * marked key at a position taken from dimension resources. Navigation key positions depend on a
 * flag read once per class and on a system setting read on every draw. The radius and some
 * positions are scaled to the display width.
 */
package com.ixlalor.healthcheck.categories.keypad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.OpFeatures;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.util.DeviceInfoUtils;

public class KeypadImageView extends ImageView {

    /**
     * Three-key switch codes for the right-hand layout. They are looked up in
     * KeypadThreeKeyHolder, not KeypadHolder, and their circles use positions scaled to screen
     * width.
     */
    private static final int KEYCODE_TRIKEY_NORMAL = 1000;

    private static final int KEYCODE_TRIKEY_DONTDISTURB = 1001;

    private static final int KEYCODE_TRIKEY_MUTE = 1002;

    /**
     * Left-hand counterparts of the codes above; their positions are drawn unscaled.
     */
    private static final int KEYCODE_TRIKEY_NORMAL_LEFT = 11000;

    private static final int KEYCODE_TRIKEY_DONTDISTURB_LEFT = 11001;

    private static final int KEYCODE_TRIKEY_MUTE_LEFT = 11002;

    private Context mContext;

    private Paint mPaint;

    private float mCircleRadius;

    /**
     * Holds the display width in pixels. Layout values are scaled by mScreenWidth/1080, so a
     * 1440-pixel-wide screen scales them by 1.333.
     */
    private float mScreenWidth;

    /**
     * Evaluated once when the class loads. Together with the swap setting, it decides whether the
     * menu and back keys are drawn at the menu or the back position.
     */
    private static boolean IS_OVER_SEA = OpFeatures.isSupport(new int[] {1});

    public KeypadImageView(Context context) {
        this(context, null);
    }

    public KeypadImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeypadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All shorter constructors end here. The paint and radius are set once: the keypad_radius
     * dimension times mScreenWidth/1080, so a 30-pixel dimension on a 720-pixel-wide display gives
     * a 20-pixel circle.
     */
    public KeypadImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.keypad_circel_color, null));
        WindowManager wManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Taken once here and never refreshed in this class.
        mScreenWidth = wManager.getDefaultDisplay().getWidth(); 
        mCircleRadius = getResources().getDimension(R.dimen.keypad_radius) * mScreenWidth/1080;
     }

    /**
     * catKey must be non-null, since equals is called on it. Only the exact string "cat_keypad"
     * goes to KeypadHolder; any other value, such as "cat_keypad_three_key", goes to
     * KeypadThreeKeyHolder. invalidate schedules onDraw, which rereads both holders, so every key
     * still marked is redrawn, not only this one.
     */
    public void drawKeyCode(int keyCode, String catKey) {
        if (catKey.equals("cat_keypad")) {
            KeypadHolder.getSingelInstance().setDrawKeyCode(keyCode);
        } else {
            KeypadThreeKeyHolder.getSingelInstance().setDrawKeyCode(keyCode);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float circleX = 0;
        float circleY = 0;
        // Read on every draw, so a change to the setting shows on the next redraw. Only the value
        // 1 counts as swapped; 0, the default when the setting is missing, and any other value do
        // not.
        final boolean IS_SWAP_NAV_KEYS = Settings.System.getInt(mContext.getContentResolver(), "oem_acc_key_define", 0 ) == 1;
        // Each key is tested on its own, so one pass can draw several circles; circleX and circleY
        // are scratch values overwritten per key. Home, menu and back positions are used unscaled.
        if (KeypadHolder.getSingelInstance().getDrawKeyCode(KeyEvent.KEYCODE_HOME)) {
            circleX = getResources().getDimension(R.dimen.keypad_home_x);
            circleY = getResources().getDimension(R.dimen.keypad_home_y);
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        // Menu and app switch share one circle. It lands on the back position when exactly one of
        // IS_OVER_SEA and IS_SWAP_NAV_KEYS is true, and on the menu position otherwise. For
        // example, over sea without swap gives back, and over sea with swap gives menu.
        if (KeypadHolder.getSingelInstance().getDrawKeyCode(KeyEvent.KEYCODE_MENU) || KeypadHolder.getSingelInstance().getDrawKeyCode(KeyEvent.KEYCODE_APP_SWITCH)) {
            if(IS_OVER_SEA) {
                if (IS_SWAP_NAV_KEYS) {
                    circleX = getResources().getDimension(R.dimen.keypad_menu_x);
                    circleY = getResources().getDimension(R.dimen.keypad_menu_y);
                } else {
                    circleX = getResources().getDimension(R.dimen.keypad_back_x);
                    circleY = getResources().getDimension(R.dimen.keypad_back_y);
                }
            } else {
                if (IS_SWAP_NAV_KEYS) {
                    circleX = getResources().getDimension(R.dimen.keypad_back_x);
                    circleY = getResources().getDimension(R.dimen.keypad_back_y);
                } else {
                    circleX = getResources().getDimension(R.dimen.keypad_menu_x);
                    circleY = getResources().getDimension(R.dimen.keypad_menu_y);
                }
            }
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        // The back key always takes the position the menu branch above does not, so both positions
        // are used when both keys are marked.
        if (KeypadHolder.getSingelInstance().getDrawKeyCode(KeyEvent.KEYCODE_BACK)) {
            if(IS_OVER_SEA) {
                if(IS_SWAP_NAV_KEYS) {
                    circleX = getResources().getDimension(R.dimen.keypad_back_x);
                    circleY = getResources().getDimension(R.dimen.keypad_back_y);
                } else {
                    circleX = getResources().getDimension(R.dimen.keypad_menu_x);
                    circleY = getResources().getDimension(R.dimen.keypad_menu_y);
                 }
             } else {
                 if(IS_SWAP_NAV_KEYS) {
                     circleX = getResources().getDimension(R.dimen.keypad_menu_x);
                     circleY = getResources().getDimension(R.dimen.keypad_menu_y);
                 } else {
                     circleX = getResources().getDimension(R.dimen.keypad_back_x);
                     circleY = getResources().getDimension(R.dimen.keypad_back_y);
                  }
             }
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        // For the three listed phone names the power position is unscaled. Any other name scales
        // both coordinates by mScreenWidth/1080, so a 900-pixel x dimension becomes 1200 on a
        // 1440-pixel-wide display.
        if (KeypadHolder.getSingelInstance().getDrawKeyCode(KeyEvent.KEYCODE_POWER)) {
            String phoneName = DeviceInfoUtils.getPhoneName(mContext);
            if (phoneName.equals("OnePlus 5") || phoneName.equals("OnePlus 3T") || phoneName.equals("OnePlus 3")) {
                circleX = getResources().getDimension(R.dimen.keypad_power_without_nav_keys_x);
                circleY = getResources().getDimension(R.dimen.keypad_power_without_nav_keys_y);
            } else {
                circleX = getResources().getDimension(R.dimen.keypad_power_with_nav_keys_x)*mScreenWidth/1080;
                circleY = getResources().getDimension(R.dimen.keypad_power_with_nav_keys_y)*mScreenWidth/1080;
            }
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        // Volume keys are always scaled, by the same factor as the radius.
        if (KeypadHolder.getSingelInstance().getDrawKeyCode(KeyEvent.KEYCODE_VOLUME_UP)) {
            circleX = getResources().getDimension(R.dimen.keypad_volume_up_x)*mScreenWidth/1080;
            circleY = getResources().getDimension(R.dimen.keypad_volume_up_y)*mScreenWidth/1080;
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        if (KeypadHolder.getSingelInstance().getDrawKeyCode(KeyEvent.KEYCODE_VOLUME_DOWN)) {
            circleX = getResources().getDimension(R.dimen.keypad_volume_down_x)*mScreenWidth/1080;
            circleY = getResources().getDimension(R.dimen.keypad_volume_down_y)*mScreenWidth/1080;
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        // The right-hand three switch codes scale their positions; the left-hand three below do
        // not.
        if (KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(KEYCODE_TRIKEY_NORMAL)) {
            circleX = getResources().getDimension(R.dimen.keypad_normal_x)*mScreenWidth/1080;
            circleY = getResources().getDimension(R.dimen.keypad_normal_y)*mScreenWidth/1080;
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        if (KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(KEYCODE_TRIKEY_DONTDISTURB)) {
            circleX = getResources().getDimension(R.dimen.keypad_do_not_disturb_x)*mScreenWidth/1080;
            circleY = getResources().getDimension(R.dimen.keypad_do_not_disturb_y)*mScreenWidth/1080;
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        if (KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(KEYCODE_TRIKEY_MUTE)) {
            circleX = getResources().getDimension(R.dimen.keypad_mute_x)*mScreenWidth/1080;
            circleY = getResources().getDimension(R.dimen.keypad_mute_y)*mScreenWidth/1080;
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        if (KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(KEYCODE_TRIKEY_NORMAL_LEFT)) {
            circleX = getResources().getDimension(R.dimen.keypad_normal_left_x);
            circleY = getResources().getDimension(R.dimen.keypad_normal_left_y);
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        if (KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(KEYCODE_TRIKEY_DONTDISTURB_LEFT)) {
            circleX = getResources().getDimension(R.dimen.keypad_do_not_disturb_left_x);
            circleY = getResources().getDimension(R.dimen.keypad_do_not_disturb_left_y);
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
        if (KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(KEYCODE_TRIKEY_MUTE_LEFT)) {
            circleX = getResources().getDimension(R.dimen.keypad_mute_left_x);
            circleY = getResources().getDimension(R.dimen.keypad_mute_left_y);
            canvas.drawCircle(circleX, circleY, mCircleRadius, mPaint);
        }
    }
}
