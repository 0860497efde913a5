/*
 * Shows the header of one check category during a complete check: an icon, a title, a summary, a
 * skip button and one of two progress bars. The four constructors chain down to the last one,
 * which inflates the layout into this view and wires the skip button to whatever listener is set
 * later through setOnClickJumpListener. fillCheckData is the usual entry point. It copies only the
 * non-empty fields of a CompleteCheckData, then picks the automatic or manual progress bar from
 * the type of the chosen check item.
 */
package com.ixlalor.healthcheck.view.check;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;

public class CompleteCheckInfoView extends RelativeLayout {        // Complete Check 进度界面 View

    /**
     * Callback raised by the skip button's click handler; the view holds at most one listener at a
     * time.
     */
    interface IOnClickSkipListener {    // 跳过当前检测组
        void onSkip();
    }

    private ImageView mCheckCatIcon;
    private TextView mCheckCatTitle;
    private TextView mCheckCatSummary;
    private Button mCheckCatSkip;
    /**
     * Null until setOnClickJumpListener is called, and skip clicks before that do nothing.
     */
    private IOnClickSkipListener mOnClickSkipListener;
    /**
     * There are two progress bars, one for automatic checks and one for manual checks, and
     * setCheckProgressBar shows only one of them. Either may be missing from the layout, so every
     * access to them is null-checked.
     */
    private ProgressBar mLoadingProgress;
    private ProgressBar mLoadingProgressManu;

    public CompleteCheckInfoView(Context context) {
        this(context, null);
    }

    public CompleteCheckInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompleteCheckInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CompleteCheckInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Inflating with this view as root attaches the layout's children directly to it, so the
        // findViewById lookups below must come after this call.
        LayoutInflater.from(context).inflate(R.layout.pref_check_cat_info_layout, this);

        mCheckCatIcon = findViewById(R.id.check_cat_icon);
        mLoadingProgress = findViewById(R.id.loading_progress);
        mLoadingProgressManu = findViewById(R.id.loading_progress_manu);
        mCheckCatTitle = findViewById(R.id.check_cat_title);
        mCheckCatSummary = findViewById(R.id.check_cat_summary);
        mCheckCatSkip = findViewById(R.id.check_cat_skip);
        mCheckCatSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read when the click happens, not at construction, so one set
                // later still receives the callback.
                if (mOnClickSkipListener != null) {
                    mOnClickSkipListener.onSkip();
                }
            }
        });
    }

    /**
     * Takes a drawable resource id.
     */
    public void setCheckCatIcon(int checkCatIcon) {
        mCheckCatIcon.setImageResource(checkCatIcon);
    }

    public void setCheckCatTitle(String checkCatTitle) {
        mCheckCatTitle.setText(checkCatTitle);
    }

    public void setCheckCatSummary(String checkCatSummary) {
        mCheckCatSummary.setText(checkCatSummary);
    }

    /**
     * Stores the listener the skip button calls; passing null makes later skip clicks do nothing.
     */
    public void setOnClickJumpListener(IOnClickSkipListener onClickSkipListener) {
        mOnClickSkipListener = onClickSkipListener;
    }

    /**
     * Any type other than CheckItem.AUTO_CHECK, including MANU_CHECK or an unknown value, shows
     * the manual bar and hides the automatic one.
     */
    public void setCheckProgressBar(int type){
        if(type==CheckItem.AUTO_CHECK){
            if(mLoadingProgress!=null) {
                mLoadingProgress.setVisibility(VISIBLE);
            }
            if(mLoadingProgressManu!=null) {
                mLoadingProgressManu.setVisibility(GONE);
            }
        }else {
            if(mLoadingProgress!=null) {
                mLoadingProgress.setVisibility(GONE);
            }
            if(mLoadingProgressManu!=null) {
                mLoadingProgressManu.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Hides the button and frees its space; nothing in this view makes it visible again.
     */
    public void setCheckCatSkipGone(){
        mCheckCatSkip.setVisibility(GONE);
    }

    /**
     * checkItemId picks an entry from mCheckItemDataList, and an id at or past the end falls back
     * to entry 0. For example, with three items, id 1 uses the second item's type and id 5 uses
     * the first. A null checkData leaves the view unchanged.
     */
    public void fillCheckData(CompleteCheckData checkData, int checkItemId) {
        if (checkData == null) {
            return;
        }

        // An icon id of zero means no icon was given, so the current one is kept; an empty title
        // or summary is also skipped rather than cleared.
        if (checkData.mCheckCatIcon != 0) {
            setCheckCatIcon(checkData.mCheckCatIcon);
        }

        if (!TextUtils.isEmpty(checkData.mCheckCatTitle)) {
            setCheckCatTitle(checkData.mCheckCatTitle);
        }

        if (!TextUtils.isEmpty(checkData.mCheckCatSummary)) {
            setCheckCatSummary(checkData.mCheckCatSummary);
        }
        // With no check items, the manual bar is shown only when custom view names exist;
        // otherwise the bars stay as they were. The method returns in both cases.
        if (checkData.mCheckItemDataList == null ||
                checkData.mCheckItemDataList.size() == 0) {
            if(checkData.mCustomViewNameList == null ||
                    checkData.mCustomViewNameList.size() == 0) {
            }else {
                setCheckProgressBar(CheckItem.MANU_CHECK);
            }
            return;
        }

        CompleteCheckData.CheckItemData checkItemData;
        if(checkData.mCheckItemDataList.size() > checkItemId){
            checkItemData = checkData.mCheckItemDataList.get(checkItemId);
        }else {
            checkItemData = checkData.mCheckItemDataList.get(0);
        }
        setCheckProgressBar(checkItemData.mCheckItemType);
    }
}
