/*
 * Inflates the result-info layout into this RelativeLayout and keeps references to its phone
 * image, title, unique-number subtitle, summary container and four count labels, all looked up
 * once in the constructor. The screen width in pixels is also read there from the default display.
 * Callers then fill the view through setUniqueNumber and setSummary, which only set text on the
 * cached views.
 */
package com.ixlalor.healthcheck.view.result;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;

public class ResultInfoView extends RelativeLayout {
    private final static String TAG = "ResultInfoView";

    private Context mContext;

    private LinearLayout mResultSummary;

    private ImageView mResultPhoneDemo;
    private TextView mResultTitle;
    private TextView mResultSubTitle;
    private TextView resultErrorNumTextView;
    private TextView resultRepairNumTextView;
    private TextView resultNormalNumTextView;
    private TextView resultSkipNumTextView;

    /**
     * Screen width in pixels, read once from the default display's metrics when the view is built
     * and not refreshed afterwards.
     */
    private int mTotalWidth;
    private int mSummarySpaceWidth;

    /**
     * Every shorter constructor passes null attributes and zero style defaults down the chain, so
     * all creation paths end in the four-argument constructor.
     */
    public ResultInfoView(Context context) {
        this(context, null);
    }

    public ResultInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResultInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ResultInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Passing this as the root attaches the inflated children directly to this layout; the
        // lookups below depend on it running first, otherwise findViewById would return null.
        LayoutInflater.from(context).inflate(R.layout.pref_result_info_layout, this);

        mContext = context;

        mResultPhoneDemo = findViewById(R.id.result_phone_demo);
        mResultTitle = findViewById(R.id.result_title);
        // The subtitle field is bound to the unique_number view, which setUniqueNumber writes.
        mResultSubTitle = findViewById(R.id.unique_number);
        mResultSummary = findViewById(R.id.result_summary);

        resultErrorNumTextView = findViewById(R.id.result_error_num);
        resultRepairNumTextView = findViewById(R.id.result_repair_num);
        resultNormalNumTextView = findViewById(R.id.result_normal_num);
        resultSkipNumTextView = findViewById(R.id.result_skip_num);

        // get total width
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // widthPixels reflects the orientation at construction time.
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        mTotalWidth = displayMetrics.widthPixels;

    }

    public void setTitle(int errorNum, int repairNum) {
    }

    public void setUniqueNumber(String result) {
        // Null and empty input both show a fixed English message instead of the localized prefix.
        if (null == result || result.isEmpty()) {
            mResultSubTitle.setText("Can't get Unique Number");
        } else {
            Resources res = getContext().getResources();
            // The localized prefix is joined directly to the value with no separator, so any
            // spacing must come from the string resource.
            String uniqueNumber = res.getString(R.string.unique_number) + result;
            mResultSubTitle.setText(uniqueNumber);
        }
    }

    public void setSummary(int errNum, int repairNum, int normalNum, int skipNum) {
        // String.valueOf is needed because passing a bare int to setText would be read as a string
        // resource id.
        resultErrorNumTextView.setText(String.valueOf(errNum));
        resultRepairNumTextView.setText(String.valueOf(repairNum));
        resultNormalNumTextView.setText(String.valueOf(normalNum));
        resultSkipNumTextView.setText(String.valueOf(skipNum));
    }
}
