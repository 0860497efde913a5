/*
 * Carries a manual check's type, TYPE_CUSTOM_VIEW or TYPE_UPDATE_CHECK, plus a key-value payload
 * as a Parcelable so it can travel inside intents and bundles.
 */
package com.ixlalor.healthcheck.view.check;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ManuCheckData implements Parcelable {

    public static final int TYPE_CUSTOM_VIEW = 1;
    public static final int TYPE_UPDATE_CHECK = 2;

    public int mType;
    public HashMap<String,Object> mDataMap;


    public static final Creator<ManuCheckData> CREATOR = new Creator<ManuCheckData>() {
        @Override
        public ManuCheckData createFromParcel(Parcel in) {
            return new ManuCheckData(in);
        }

        @Override
        public ManuCheckData[] newArray(int size) {
            return new ManuCheckData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The type is written first and the map second. The Parcel constructor reads them in the
        // same order, so the two must change together. Map values must be types that
        // Parcel.writeMap supports.
        parcel.writeInt(mType);
        parcel.writeMap(mDataMap);
    }

    public ManuCheckData() {
    }

    private ManuCheckData(Parcel in){
        mType = in.readInt();
        mDataMap = in.readHashMap(HashMap.class.getClassLoader());
    }
}
