/*
 * Hosts the main screen. It inflates the main layout and registers itself as the action listener
 * of the MainInfoView inside it. It turns that view's software and hardware actions into launches
 * of MarkCategoryActivity. Each launch first records a DCS statistics event, then passes a title
 * pair and a type string for the next screen. Launches use the context from onAttach, or from
 * getActivity if that is still null when onCreateView runs.
 */
package com.ixlalor.healthcheck.view.main;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.view.mark.MarkCategoryActivity;

/**
 * 主界面 Fragment
 */
public class MainFragment extends Fragment implements MainInfoView.IMainInfoActionListener {//展示所有检测分类 真正操作逻辑
    private View fragmentMainView;
    /**
     * Set in onAttach; onCreateView falls back to the activity, so the action callbacks have a
     * context to start activities from.
     */
    private Context mContext;

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(mContext == null){
            mContext = getActivity();
        }
        // Inflate the layout for this fragment
        fragmentMainView = inflater.inflate(R.layout.fragment_main, container, false);

        return fragmentMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run after inflation because it searches the inflated tree. The cast requires
        // fragment_main_list to be a MainInfoView.
        initMainInfo((MainInfoView) view.findViewById(R.id.fragment_main_list));
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initSpecialCheckCategories(){
    }

    @Override
    public void onActionSoftwareCheck() {
        // DCS 统计：进入历史记录
        DCSUtils.nearmeStaticOnCommonEnterHistory(mContext);
        Intent intent = new Intent();
        intent.setClass(mContext, MarkCategoryActivity.class);
        // Both title extras carry int string resource ids, not text. The "type" extra is
        // "software" here and "hardware" in the other action.
        intent.putExtra("navigate_title_id", R.string.op_app_name);
        intent.putExtra("navigate_title_text", R.string.software_scan_title);
        intent.putExtra("type", "software");
        mContext.startActivity(intent);
    }

    @Override
    public void onActionHardwareCheck() {
        // DCS 统计首页—点击检查按钮-> 开始检测
        DCSUtils.nearmeStaticOnCommonEnterCheck(mContext);
        Intent intent = new Intent();
        intent.setClass(mContext, MarkCategoryActivity.class);
        intent.putExtra("navigate_title_id", R.string.op_app_name);
        intent.putExtra("navigate_title_text", R.string.hardware_scan_title);
        intent.putExtra("type", "hardware");
        mContext.startActivity(intent);
    }

    /**
     * @description 为主信息展示界面设置操作监听
     * @param mainInfoView Main info ui view instance
     */
    private void initMainInfo(MainInfoView mainInfoView){
        // Registers this fragment so clicks on the two action views reach onActionSoftwareCheck
        // and onActionHardwareCheck.
        mainInfoView.setMainInfoActionListener(this);
    }
}
