/*
 * Demo category built from auto-check items: two SimpleAutoCheckItem instances and one anonymous
 * item that reports NORMAL as soon as it runs. When that anonymous item builds its result, it also
 * appends four more SimpleAutoCheckItem instances to this same category, so the item list grows
 * while checking.
 */
package com.ixlalor.healthcheck.categories.demo;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.categories.demo.autocheck.SimpleAutoCheckItem;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.ArrayList;

public class CustomCheckCategory extends CheckCategory {

    public CustomCheckCategory(Context context, String categoryKey) {
        super(context, categoryKey);
    }

    @Override
    protected void initCheckItemList(Context context) {
        // 添加检测项
        addCheckItem(new SimpleAutoCheckItem(context));
        addCheckItem(new SimpleAutoCheckItem(context)); // 显示在检测项列表
        // The anonymous item reports NORMAL synchronously from onCheck, and its onStopCheck is
        // empty because there is nothing to undo.
        addCheckItem(new AutoCheckItem(context) {

            @Override
            protected void onCheck(ICheckResultCallback resultCallback) {
                resultCallback.onResultCallback(CheckItem.NORMAL);
            }

            @Override
            protected void onStopCheck() {

            }

            @Override
            protected CheckResult onCheckResult(int result) {
                // Every call also adds four items to the enclosing category (two through a list,
                // two singly), so building this result more than once adds further duplicates.
                CheckResult checkResult = new NormalCheckResult();
                checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
                // 添加检测项
                ArrayList<CheckItem> checkItems = new ArrayList<CheckItem>();
                checkItems.add(new SimpleAutoCheckItem(mContext));
                checkItems.add(new SimpleAutoCheckItem(mContext));
                CustomCheckCategory.this.addCheckItems(checkItems);

                CustomCheckCategory.this.addCheckItem(new SimpleAutoCheckItem(mContext));

                CustomCheckCategory.this.addCheckItem(new SimpleAutoCheckItem(mContext));

                return checkResult;
            }

            @Override
            public boolean isSupportByDevice() {
                return true;
            }

            @Override
            public String getKey() {
                return "item_auto_2";
            }

            @Override
            protected StringWrapper getTitleWrapper() {
                return new StringWrapper.Builder(mContext, R.string.demo_autocheck_item4).build();
            }

        });
    }

}
