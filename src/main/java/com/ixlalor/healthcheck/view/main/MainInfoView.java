/*
 * Builds the top of the main screen: device details, a phone picture, and entry points to checks,
 * check history and battery status. The constructor inflates the layout, wires every click
 * handler, picks the phone picture at once and then starts LoadMainInfoTask. That task gathers
 * CPU, storage, version, root and battery text off the main thread and writes it back through the
 * setters. The software and hardware actions go to an IMainInfoActionListener supplied by the
 * host. The comprehensive check button asks for confirmation, then runs
 * LoadSimpleCheckCategoriesTask, which loads every simple category and launches
 * CompleteCheckActivity with their keys.
 */
package com.ixlalor.healthcheck.view.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkcategory.SimpleCheckCategory;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.util.DeviceInfoUtils;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;
import com.ixlalor.healthcheck.view.result.BatteryStatusActivity;
import com.ixlalor.healthcheck.view.result.ResultListActivity;
import com.ixlalor.lib.widget.button.OPButton;

import java.util.ArrayList;

import main.java.com.oneplus.healthcheck.util.CustomDialog;
import main.java.com.oneplus.healthcheck.util.OPUtils;

public class MainInfoView extends RelativeLayout {   //展示主功能信息 View 主要是填充顶部的信息 (填充widget)
    private static final String TAG = "MainInfoView";
    //彩蛋点击计数
    private int mTitleClickTime = 0;
    private int mLogoClickTime = 0;
    /**
     * Filled on a worker thread by LoadSimpleCheckCategoriesTask and read in its onPostExecute;
     * null until the first comprehensive check is confirmed.
     */
    private ArrayList<SimpleCheckCategory> mAllCategories;
    /**
     * Implemented by the hosting fragment to handle the two check actions.
     */
    public interface IMainInfoActionListener {
        void onActionSoftwareCheck();

        void onActionHardwareCheck();
    }

    private Context mContext;

    private TextView mCPUInfoView;
    private TextView mStoreInfoView;
    private TextView mSoftwareVersionView;
    private TextView mRootView;
    private TextView mBatteryCapacityView;

    private View mRLActionSoftwareCheck;
    private View mRLActionHardwareCheck;
    private ImageView mPhoneDemoView;
    private TextView mPhoneTitle;//手机名称
    private TextView mCheckBatteryStatusView;

    /**
     * Must be set before either action view is clicked, because their click handlers call it
     * without a null check.
     */
    private IMainInfoActionListener mMainInfoActionListener;
    private LoadMainInfoTask mLoadMainInfoTask;

    public MainInfoView(Context context) {
        this(context, null);
    }

    public MainInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MainInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Inflating into this view makes the layout's children its own, so every findViewById
        // lookup below must follow this call.
        LayoutInflater.from(context).inflate(R.layout.pref_main_info_layout, this);

        mContext = context;

        mCPUInfoView = findViewById(R.id.cpu_info);
        mStoreInfoView = findViewById(R.id.store_info);
        mSoftwareVersionView = findViewById(R.id.software_version);
        mRootView = findViewById(R.id.root);
        mBatteryCapacityView = findViewById(R.id.battery_capacity);
        mPhoneDemoView = findViewById(R.id.phone_demo);
        mPhoneTitle = findViewById(R.id.phone_title);
        mCheckBatteryStatusView = findViewById(R.id.check_battery_status);
        mCheckBatteryStatusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mContext, BatteryStatusActivity.class);
                mContext.startActivity(intent);
            }
        });
        mRLActionSoftwareCheck = findViewById(R.id.action_software_check);
        mRLActionSoftwareCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainInfoActionListener.onActionSoftwareCheck();
            }
        });
        mRLActionHardwareCheck = findViewById(R.id.action_hardware_check);
        mRLActionHardwareCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainInfoActionListener.onActionHardwareCheck();
            }
        });
        // The name is read on the calling thread so the picture can be chosen immediately;
        // LoadMainInfoTask reads it again in the background.
        String phoneName = DeviceInfoUtils.getPhoneName(mContext);
        mPhoneTitle.setText(phoneName);

        showHardwareInfo(phoneName);
        //其实利用了widget填充
        OPButton comprehensive_detection_btn = findViewById(R.id.comprehensive_detection_btn);
        comprehensive_detection_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing starts until the user confirms. The negative button, which carries the
                // check label, starts the category load; the positive button only closes the
                // dialog.
                CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
                builder.setMessage(R.string.comprehensive_detection_dialog_content);
                builder.setTitle(R.string.comprehensive_detection_dialog_title);
                builder.setNegativeButton(R.string.comprehensive_detection_dialog_check_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A new task is created on each confirmation because an AsyncTask instance
                        // can execute only once.
                        LoadSimpleCheckCategoriesTask loadCheckCategoriesTask = new LoadSimpleCheckCategoriesTask();
                        loadCheckCategoriesTask.execute();
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.comprehensive_detection_dialog_nocheck_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        //get the history record of all the check items
        TextView action_check_history = findViewById(R.id.action_check_history);
        action_check_history.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DCSUtils.nearmeStaticOnCommonEnterHistory(getContext());
                Intent intent = new Intent();
                intent.setClass(getContext(), ResultListActivity.class);
                intent.putExtra("navigate_title_id", R.string.op_app_name);
                getContext().startActivity(intent);
                // Opening history clears both counters, so the click combination must be completed
                // without visiting history in between.
                mTitleClickTime = 0;
                mLogoClickTime = 0;
            }
        });
        //彩蛋
        TextView phoneTitle = findViewById(R.id.phone_title);
        phoneTitle.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                mTitleClickTime +=1;
                // The toast fires only when a click leaves exactly 3 logo clicks and 19 title
                // clicks. For example, 3 logo clicks followed by 19 title clicks fire on the 19th
                // title click. Overshooting either count means equality never holds again until a
                // reset.
                if(mLogoClickTime == 3 && mTitleClickTime == 19){
                    makeEggDialog();
                    mTitleClickTime = 0;
                    mLogoClickTime = 0;
                }
            }

        });
        ImageView detectLogo = findViewById(R.id.diagnose_icon);
        detectLogo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                mLogoClickTime +=1;
                // Same test as the title handler, so the order is free: 19 title clicks followed
                // by 3 logo clicks fire on the third logo click.
                if(mLogoClickTime == 3 && mTitleClickTime == 19){
                    makeEggDialog();
                    mTitleClickTime = 0;
                    mLogoClickTime = 0;
                }
            }

        });
        mLoadMainInfoTask = new LoadMainInfoTask();
        mLoadMainInfoTask.execute();
    }

    /**
     * Matches first on the display name from DeviceInfoUtils, then on Build.MODEL ignoring case,
     * then on the OPUtils model checks. A device matching none of these gets the same drawable as
     * one of the named branches. Each name comparison is exact, so longer names are not shadowed
     * by the shorter ones listed after them.
     */
    private void showHardwareInfo(String phoneName) {
        int phoneImage;
        if ("OnePlus 8 Pro".equals(phoneName)) {
            phoneImage = R.drawable.oneplus_8_pro;
        } else if ("OnePlus 8".equals(phoneName)) {
            phoneImage = R.drawable.oneplus_8;
        } else if ("OnePlus 7T Pro".equals(phoneName)) {
            phoneImage = R.drawable.oneplus_7tpro;
        } else if ("OnePlus 7T".equals(phoneName)) {
            phoneImage = R.drawable.oneplus_7t;
        } else if ("OnePlus 7 Pro".equals(phoneName)) {
            phoneImage = R.drawable.oneplus_7pro;
        } else if ("OnePlus 7".equals(phoneName)) {
            phoneImage = R.drawable.oneplus_7;
        } else if ("OnePlus 6T".equals(phoneName)) {
            phoneImage = R.drawable.oneplus_6t;
        } else if (android.os.Build.MODEL.equalsIgnoreCase("ONEPLUS A6000") ||
                android.os.Build.MODEL.equalsIgnoreCase("ONEPLUS A6003")) {
            phoneImage = R.drawable.oneplus_6;
        } else if (android.os.Build.MODEL.equalsIgnoreCase("ONEPLUS A5000")) {
            phoneImage = R.drawable.oneplus_5;
        } else if (android.os.Build.MODEL.equalsIgnoreCase("ONEPLUS A5010")) {
            phoneImage = R.drawable.oneplus_5t;
        } else if (OPUtils.isOP3()) {
            phoneImage = R.drawable.oneplus_3;
        } else if (OPUtils.isOP3T()) {
            phoneImage = R.drawable.oneplus_3t;
        } else {
            phoneImage = R.drawable.oneplus_6t;
        }
        mPhoneDemoView.setImageResource(phoneImage);
    }

    /**
     * Called from LoadMainInfoTask.onPostExecute with the name read in the background; returns
     * early when the picture view is absent from the layout.
     */
    public void setPhoneDemoPic(String phoneName) {
        if (mPhoneDemoView == null) {
            return;
        }

        switch (phoneName) {
            default:        // TODO: 需要添加更多的手机图片

                break;
        }
    }

    /**
     * Each of these setters skips the update when the layout lacks its TextView.
     */
    public void setCPUInfo(String cpuInfo) {
        if (mCPUInfoView != null) {
            mCPUInfoView.setText(cpuInfo);
        }
    }

    public void setStoreInfo(String storeInfo) {
        if (mStoreInfoView != null) {
            mStoreInfoView.setText(storeInfo);
        }
    }

    public void setSoftwareVersion(String softwareVersion) {
        if (mSoftwareVersionView != null) {
            mSoftwareVersionView.setText(softwareVersion);
        }
    }

    public void setRoot(String root) {
        if (mRootView != null) {
            mRootView.setText(root);
        }
    }

    public void setBatteryCapacity(String batteryCapacity) {
        if (mBatteryCapacityView != null) {
            mBatteryCapacityView.setText(batteryCapacity);
        }
    }

    public void setMainInfoActionListener(IMainInfoActionListener mainInfoActionListener) {
        mMainInfoActionListener = mainInfoActionListener;
    }

    /**
     * AsyncTask makes values written in doInBackground visible in onPostExecute, so plain fields
     * carry the results from the worker thread to the main thread.
     */
    private class LoadMainInfoTask extends AsyncTask<Void, Void, Void> {
        private String mPhoneName;
        private String mCpuInfo;
        private String mStoreInfo;
        private String mSoftwareVersion;
        private String mRoot;
        private String mBatteryCapacity;

        @Override
        protected Void doInBackground(Void... voids) {
            String total_text = mContext.getResources().getString(R.string.device_info_show_sdcard_rom_total);
            String useable_text = mContext.getResources().getString(R.string.device_info_show_sdcard_rom_available);
            mPhoneName = DeviceInfoUtils.getPhoneName(mContext);
            mCpuInfo = DeviceInfoUtils.getCPUInfo(mContext);
            mStoreInfo = OPUtils.getTotalMemory(mContext);
            mSoftwareVersion = DeviceInfoUtils.getSoftwareVersion();
            // Root state becomes the literal text Yes or No, not a localized string.
            mRoot = DeviceInfoUtils.isRooted() ? "Yes" : "No";
            // A capacity of 4300, for example, is shown as "4300 mAh".
            mBatteryCapacity = DeviceInfoUtils.getBatteryCapacity() + " mAh";

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, so the views can be updated here.
            setPhoneDemoPic(mPhoneName);
            setCPUInfo(mCpuInfo);
            setStoreInfo(mStoreInfo);
            setSoftwareVersion(mSoftwareVersion);
            setRoot(mRoot);
            setBatteryCapacity(mBatteryCapacity);
        }
    }
    /**
     * Sends the app title id, the flag and the key list as extras for CompleteCheckActivity,
     * started from this view's context.
     */
    private void startCheckActivity(int markCatFlag, ArrayList<String> markCatKeys) {
        Intent intent = new Intent();
        intent.setClass(mContext, CompleteCheckActivity.class);
        intent.putExtra("navigate_title_id", R.string.op_app_name);
        intent.putExtra("mark_cat_flag", markCatFlag);
        intent.putExtra("mark_cat_keys", markCatKeys);
        mContext.startActivity(intent);
    }

    private void makeEggDialog() {

        Toast.makeText(getContext(), "Congratulations, you find the Easter egg!", Toast.LENGTH_LONG).show();


    }

    private class LoadSimpleCheckCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Loading runs on the worker thread. The factory instance is obtained with the
            // application context rather than this view's context, using the "all" key.
            CheckCategoryFactory factory = CheckCategoryFactory.getSingelInstance(mContext.getApplicationContext(), "all");
            mAllCategories = factory.getSimpleCheckCategories();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ArrayList<String> markKeys = new ArrayList<String>();
            // This path always sends flag 3, with the key of every loaded category in load order.
            int markFlag = 3;
            // An empty category list still launches the activity, with an empty key list.
            for (SimpleCheckCategory simpleCheckCategory: mAllCategories) {
                markKeys.add(simpleCheckCategory.getKey());
            }
            if (markKeys != null)
            startCheckActivity(markFlag, markKeys);
            super.onPostExecute(aVoid);
        }
    }
}
