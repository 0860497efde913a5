/*
 * Category for the system update check. It adds no items of its own and is offered only when
 * OTAUtils can query the update provider.
 */
package com.ixlalor.healthcheck.categories.ota;

import android.content.Context;

import com.ixlalor.healthcheck.checkcategory.CheckCategory;

public class OTACheckCategory extends CheckCategory {

    public OTACheckCategory(Context context, String key) {
        super(context, key);
    }

    @Override
    protected void initCheckItemList(Context context) {
    }

    @Override
    public boolean isSupportByDevice() {
        return OTAUtils.isSupportOtaCheck(mContext);
    }

}
