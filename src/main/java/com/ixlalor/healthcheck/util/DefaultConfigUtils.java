/*
 * Keeps the user's default country code and phone number as strings in the private "data"
 * SharedPreferences file. It also supplies two parallel 17-entry arrays, country codes and
 * localized country names, which match by index. Each accessor fetches the preferences again
 * before use, so no setup call is needed.
 */
package com.ixlalor.healthcheck.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlalor.healthcheck.R;

import java.util.Arrays;
import java.util.List;

public class DefaultConfigUtils {

    /**
     * Overwritten on every call; it only ever holds the most recently fetched preferences
     * instance.
     */
    private static SharedPreferences sharedPreferences;

    private static final String DEFAULT_COUNTRY_CODE = "default_country_code";
    private static final String DEFAULT_PHONE_NUMBER = "default_phone_number";

    private static final String[] mCountryCodeList = {"CN", "HK", "IN", "US", "UK", "GE"
            , "FR", "NE", "CA", "IT", "SP", "BE", "DE", "SW", "NO", "FI", "OT"};

    /**
     * Arrays.asList gives a fixed-size view backed by mCountryCodeList; add or remove on it throws
     * UnsupportedOperationException, and every caller shares this one list.
     */
    private static final List<String> mCountryCodeArrayList = Arrays.asList(mCountryCodeList);

    public static void setDefaultCountryCode(Context context, String defaultCountryCode) {
        sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DEFAULT_COUNTRY_CODE, defaultCountryCode);
        // commit writes synchronously, so a get call made right after this returns sees the new
        // value.
        editor.commit();
    }

    public static String getDefaultCountryCode(Context context) {
        sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Returns the empty string when no code has ever been saved.
        return sharedPreferences.getString(DEFAULT_COUNTRY_CODE, "");
    }

    public static void setDefaultPhoneNumber(Context context, String defaultPhoneNumber) {
        sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DEFAULT_PHONE_NUMBER, defaultPhoneNumber);
        editor.commit();
    }

    public static String getDefaultPhoneNumber(Context context) {
        sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        return sharedPreferences.getString(DEFAULT_PHONE_NUMBER, "");
    }

    public static String[] getCountryNameList(Context context) {

        // Built fresh from the context's resources on each call, so names follow the current
        // locale. The order must stay in step with mCountryCodeList: the name at index i belongs
        // to the code at index i.
        String[] contryNameList = {
                context.getResources().getString(R.string.China)
                , context.getResources().getString(R.string.HongKong)
                , context.getResources().getString(R.string.India)
                , context.getResources().getString(R.string.US)
                , context.getResources().getString(R.string.UK)
                , context.getResources().getString(R.string.Germany)
                , context.getResources().getString(R.string.France)
                , context.getResources().getString(R.string.Netherland)
                , context.getResources().getString(R.string.Canada)
                , context.getResources().getString(R.string.Italy)
                , context.getResources().getString(R.string.Spain)
                , context.getResources().getString(R.string.Belgium)
                , context.getResources().getString(R.string.Denmark)
                , context.getResources().getString(R.string.Sweden)
                , context.getResources().getString(R.string.Norway)
                , context.getResources().getString(R.string.Finland)
                , context.getResources().getString(R.string.other_country)
        };
        return contryNameList;

    }

    public static List<String> getCountryCodeArrayList() {
        return  mCountryCodeArrayList;
    }

}
