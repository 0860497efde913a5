/*
 * Holds a lunar date as year, month, day and a leap-month flag, and formats it as a Chinese-style
 * date string.
 */
package com.ixlalor.lib.util.calendar;

/**
 * @model Class for lunar calendar.
 *
 */
public class OneplusLunarCalendar {

    /**
     * Stores the values without range checks; the month can only be set here, as there is no month
     * setter.
     */
    public OneplusLunarCalendar(int year, int month, int day, boolean isLeapMonth) {
        lunarYear = year;
        lunarMonth = month;
        lunarDay = day;
        leapMonthFlag = isLeapMonth;
    }

    public int getLunarYear() {
        return lunarYear;
    }

    public void setLunarYear(int lunarYear) {
        this.lunarYear = lunarYear;
    }

    public int getLunarMonth() {
        return lunarMonth;
    }

    public int getLunarDay() {
        return lunarDay;
    }

    public void setLunarDay(int lunarDay) {
        this.lunarDay = lunarDay;
    }

    public boolean isLeapMonth() {
        return leapMonthFlag;
    }

    public void setLeapMonth(boolean isLeapMonth) {
        leapMonthFlag = isLeapMonth;
    }

    /**
     * Lunar date. like 1994年6月8日, or 1994年闰6月8日 in a leap month
     */
    public String getYYMMDD() {
        StringBuilder yymmdd = new StringBuilder();
        yymmdd.append(lunarYear);
        yymmdd.append("年");
        // The 闰 mark goes before the month number, so 2020, 4, 1 with the flag set gives
        // 2020年闰4月1日.
        if (leapMonthFlag)
            yymmdd.append("闰");
        yymmdd.append(lunarMonth);
        yymmdd.append("月");
        yymmdd.append(lunarDay);
        yymmdd.append("日");
        return yymmdd.toString();
    }

    private int lunarYear;
    private int lunarMonth;
    private int lunarDay;
    /**
     * Within this class, the flag only adds the 闰 prefix in getYYMMDD.
     */
    private boolean leapMonthFlag;
}
