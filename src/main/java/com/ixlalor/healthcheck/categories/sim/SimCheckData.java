/*
 * Holds the per-slot SIM facts gathered by SimCheckItem: one SimInfo per slot, filled in during
 * the check and read afterwards to count inserted SIMs and build display items.
 */
package com.ixlalor.healthcheck.categories.sim;

import java.util.ArrayList;
import java.util.List;

public class SimCheckData {
    /**
     * Stays null until the first addSimInfo, so readers must handle a null list.
     */
    private List<SimInfo> mSimInfoList;

    /**
     * Flags and level default to false and 0, so a slot that was never marked inserted or never
     * got a reading reports no service and level 0.
     */
    static final class SimInfo {
        private boolean mHasService;
        private boolean mIsInserted;
        private int mSignalLevel;
        private int mSlotId;
        private int mSubId;

        public SimInfo(int slotId) {
            this.mSlotId = slotId;
        }

        public int getSlotId() {
            return this.mSlotId;
        }

        public void setSlotId(int slotId) {
            this.mSlotId = slotId;
        }

        public int getSubId() {
            return this.mSubId;
        }

        public void setSubId(int subId) {
            this.mSubId = subId;
        }

        public boolean isInserted() {
            return this.mIsInserted;
        }

        public void setInserted(boolean inserted) {
            this.mIsInserted = inserted;
        }

        public boolean hasService() {
            return this.mHasService;
        }

        public void setHasService(boolean service) {
            this.mHasService = service;
        }

        public int getSignalLevel() {
            return this.mSignalLevel;
        }

        public void setSignalLevel(int level) {
            this.mSignalLevel = level;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder(super.toString());
            builder.append("->").append("mSlotId=").append(this.mSlotId).append(", mIsInserted=").append(this.mIsInserted).append(", mHasService=").append(this.mHasService).append(", mSignalLevel=").append(this.mSignalLevel);
            return builder.toString();
        }
    }

    public List<SimInfo> getSimInfoList() {
        return this.mSimInfoList;
    }

    /**
     * SimInfo does not override equals, so contains compares identity: only adding the very same
     * object twice is blocked, and two SimInfo objects for one slot can both be kept.
     */
    public void addSimInfo(SimInfo simInfo) {
        if (this.mSimInfoList == null) {
            this.mSimInfoList = new ArrayList<>();
        }
        if (!this.mSimInfoList.contains(simInfo)) {
            this.mSimInfoList.add(simInfo);
        }
    }
}
