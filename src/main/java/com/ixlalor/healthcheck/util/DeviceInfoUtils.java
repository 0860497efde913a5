/*
 * Collects device facts for display: phone name, chip label, RAM and storage sizes, battery
 * readings and boot or build identifiers. It reads them from system properties, secure settings,
 * /proc and /sys files, StatFs and ActivityManager. Every method is static and only constants are
 * shared, so calls can come in any order. RAM sizes go from the first /proc/meminfo line through
 * getTotalMemory or getTotalMemoryInLong, then formatMemoryDisplay. Storage goes from StatFs
 * through getSdcardInfoSize and format into formatFileSizeInEnglish, where getUnitValue and
 * formatNumber choose a unit and a decimal count.
 */
package com.ixlalor.healthcheck.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixlalor.healthcheck.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.java.com.oneplus.healthcheck.util.OPUtils;

public class DeviceInfoUtils {
    private static final String TAG = "DeviceInfoUtils";
    private static final String CPU_PATH = "/sys/devices/system" + File.separator + "cpu/";
    /**
     * 1024^3 still fits in an int, but products built from it are widened to long before
     * multiplying; see getTotalMemoryInLong.
     */
    private static final int ONE_GB = 1024 * 1024 * 1024;
    /**
     * Dividing a /proc/meminfo kB figure by this value gives whole GiB, because kB / 1024^2 = GiB.
     */
    private static final int ONE_MB = 1024 * 1024;

    /**
     * Unit suffixes appended by getUnitValue, each with a leading space, so results read like "1.5
     * GB".
     */
    private static final String PB = " PB";
    private static final String TB = " TB";
    private static final String GB = " GB";
    private static final String MB = " MB";
    private static final String KB = " KB";
    private static final String B = " B";

    private static final String TOTAL_BATTERY_CAPCITY = "/sys/class/power_supply/bms/battery_health";

    private static final String BATTERY_TYPE = "/sys/class/power_supply/bms/battery_type";

    private static final String TEMP_PATH = "/sys/class/power_supply/battery/temp";

    /**
     * Band limits for getUnitValue; SPECIAL is the 1024 step between binary units, while HUNDRED,
     * TEN and THOUSAND set where the decimal count changes.
     */
    private static final double HUNDRED = 100.00;
    private static final double TEN = 10.00;
    private static final double MILLION = 1000000.00;
    private static final double THOUSAND = 1000.00;
    private static final double SPECIAL = 1024.00;

    /**
     * DecimalFormat patterns giving two, one or no decimals; SPECIAL_POINT is fixed text shown for
     * values between 1000 and 1023 of a unit.
     */
    private static final String TWOPOINT = "0.00";
    private static final String ONEPOINT = "0.0";
    private static final String NOPOINT = "0";
    private static final String SPECIAL_POINT = "0.98";

    private static final int ONE_KB = 1024;
    private static final int ONE_BYTE = 8;

    private static final int SQUARE_THREE = 3;
    private static final int SQUARE_FOUR = 4;
    private static final int SQUARE_FIVE = 5;

    private static final int CORE_NUM_SINGLE = 1;
    private static final int CORE_NUM_DOUBLE = 2;
    private static final int CORE_NUM_FOUR = 4;
    private static final int CORE_NUM_EIGHT = 8;


    private static final String SECURE_SETTINGS_DEVICE_NAME = "oneplus_device_name";
    private static final String SECURE_SETTINGS_BLUETOOTH_NAME = "bluetooth_name";

    /**
     * Uses the secure setting when it holds any non-blank text; a null, empty or whitespace-only
     * value falls back to the ro.display.series property.
     */
    public static String getPhoneName(Context context) {
        String phoneName = Settings.Secure.getString(
                context.getContentResolver(), SECURE_SETTINGS_DEVICE_NAME);
        if(phoneName != null && phoneName.length() != 0 && !phoneName.trim().isEmpty()) {
            return phoneName;
        }
        return SystemProperties.get("ro.display.series");
    }

    /**
     * The checks run top to bottom and the first one that holds sets the label, so a device
     * matching several checks gets the earliest; when none match, "none" is returned.
     */
    public static String getCPUInfo(Context context) {
        String cpuInfo = "none";
        if (Build.MODEL.startsWith("ONEPLUS A60"))
            cpuInfo = "Snapdragon\u2122 845";
        else if (Build.MODEL.startsWith("ONEPLUS A50"))
            cpuInfo = "Snapdragon\u2122 835";
        else if (OPUtils.isOP3T())
            cpuInfo = "Snapdragon\u2122 821";
        else if (OPUtils.isOP3())
            cpuInfo = "Snapdragon\u2122 820";
        else if (OPUtils.isGuaProject())
            cpuInfo = "Snapdragon\u2122 855";
        else if (OPUtils.isHDProject() && !OPUtils.isMEARom()) {
            cpuInfo = "Snapdragon\u2122 855 Plus";
        } else if (OPUtils.isOP_19_2nd() && !OPUtils.isMEARom()) {
            cpuInfo = "Snapdragon\u2122 855 Plus";
        } else if (OPUtils.isSM8250Products() && OPUtils.isOnePlusBrand()) {
            cpuInfo = "Snapdragon\u2122 865";
        }
        return cpuInfo;
    }

    private static boolean isBasedOnQcom(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature("oneplus.hw.manufacturer.qualcomm");
    }

    private static String getNumCores(Context context) {


        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                return Pattern.matches("cpu[0-9]", pathname.getName());
            }
        }

        int numCores = 0;
        try {
            File dir = new File(CPU_PATH);
            File[] files = dir.listFiles(new CpuFilter());

            if (null != files) {
                numCores = files.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
            numCores = CORE_NUM_SINGLE;
        }
        int resId;
        switch (numCores) {
            case CORE_NUM_EIGHT:
                resId = R.string.device_info_show_CPU_core_eight;
                break;
            case CORE_NUM_FOUR:
                resId = R.string.device_info_show_CPU_core_four;
                break;
            case CORE_NUM_DOUBLE:
                resId = R.string.device_info_show_CPU_core_double;
                break;
            default:
                resId = R.string.device_info_show_CPU_core_single;
                break;
        }
        return context.getResources().getString(resId);
    }


    private static String getCpuNameByProp() {
        return SystemProperties.get("ro.product.cpuinfo");
    }

    private static String getCpuName() {
        String cpuName = getCpuNameByProp();
        if (!TextUtils.isEmpty(cpuName)) {
            return cpuName;
        }
        String regEx = "MSM\\s*\\w+";
        String reg2Ex = "SDM\\s*\\w+";
        String line;
        Pattern pat;
        Matcher mat;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/cpuinfo"), "UTF-8"));
            while ((line = br.readLine()) != null) {
                if (line.contains("Hardware")) {
                    if (line.contains("MSM") || line.contains("SDM")) {
                        ColorLog.i(TAG, "getCpuName = " + line);
                        pat = Pattern.compile(regEx);
                        mat = pat.matcher(line);
                        if (mat.find()) {
                            cpuName = mat.group(0).replaceAll("MSM\\s*", "");
                        } else {
                            pat = Pattern.compile(reg2Ex);
                            mat = pat.matcher(line);
                            if (mat.find()) {
                                cpuName = mat.group(0).replaceAll("SDM\\s*", "");
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {

                }
            }
        }
        return cpuName;
    }


    private static String getConfidentialCpuType(String defaultS) {
        if (DeviceInfoUtils.isConfidentialVersion()) {
            return SystemProperties.get("ro.product.cputype", defaultS);
        } else {
            return defaultS;
        }
    }

    /**
     * The flag defaults to false when unset; the getConfidential*Size methods use it to decide
     * whether a property value replaces the caller's default.
     */
    public static boolean isConfidentialVersion() {
        return SystemProperties.getBoolean("persist.version.confidential", false);
    }

    /**
     * Returns an empty string when the property is unset.
     */
    public static String getProjectName() {
        return SystemProperties.get("ro.boot.project_name", "");
    }

    public static String getConfidentialRamAvailSize() {
        if (DeviceInfoUtils.isConfidentialVersion()) {
            return "0";
        } else {
            return "0";
        }
    }

    public static String getConfidentialRomAvailSize() {
        if (DeviceInfoUtils.isConfidentialVersion()) {
            return "0";
        } else {
            return "0";
        }
    }

    /**
     * getTotalMemory hands back kB multiplied by 1000, so dividing by 1000 restores kB for
     * formatMemoryDisplay. Example: MemTotal 5832872 kB gives "5832872000", then 5832872, then "6
     * GB". A parse failure leaves 0, which formats as "0 MB".
     */
    public static String getRAMTotalSize(Context context) {
        String totalSize = getTotalMemory(false);
        long totalSizeInLong = 0;
        try {
            totalSizeInLong = Long.parseLong(totalSize) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatMemoryDisplay(totalSizeInLong);
    }

    /**
     * Reads the first /proc/meminfo line, or the second when avail is true, and returns its number
     * multiplied by 1000 as a decimal string.
     */
    public static String getTotalMemory(boolean avail) {
        String meminfoPath = "/proc/meminfo";

        long initial_memory = 0;

        String memory = "";
        try {
            FileReader localFileReader = new FileReader(meminfoPath);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);

            // readLine is called once or twice in sequence, so the avail flag only moves one line
            // further down.
            memory = localBufferedReader.readLine();
            if (avail)
                memory = localBufferedReader.readLine();
            localBufferedReader.close();

            // substring(10) drops the label column. For "MemTotal:       5832872 kB", trimming
            // leaves "5832872 kB", cutting the last two characters removes "kB", and a second trim
            // leaves "5832872".
            memory = memory.substring(10);
            memory = memory.trim();
            memory = memory.substring(0, memory.length() - 2);
            memory = memory.trim();

        } catch (IOException e) {
        }

        // Multiplies by 1000, not 1024; getRAMTotalSize divides by the same 1000 to undo it.
        initial_memory = Long.parseLong(memory) * 1000l;
        return initial_memory + "";
    }


    /**
     * Takes a kB count and rounds it to half-GB steps for display. Example: 5832872 kB times 1024
     * over 1000000 is 5972. That is 11 steps of 512 with 340 left; 340 is above 256, so the count
     * becomes 12 and prints "6 GB". With 5300, the result is 10 steps with 180 left, which prints
     * "5.25 GB". Results under 512 print as MB, for example "300 MB".
     */
    public static String formatMemoryDisplay(long size) {
        int mul = 0;
        int modulus = 0;
        size = (size * 1024) / 1000000;
        mul = (int) (size / 512);
        modulus = (int) (size % 512);
        if (mul == 0) {
            return size + MB;
        } else {
            // An odd half-step count after rounding up prints as a float, for example 11 gives
            // "5.5 GB"; an even count is cast to int so it prints "6 GB" rather than "6.0 GB".
            if (modulus > 256) {
                mul++;
                if (mul % 2 == 0)
                    return (int) (mul * 0.5) + GB;
                else return mul * 0.5f + GB;
            } else
                return mul * 0.5f + 0.25f + GB;
        }
    }


    private static String getTotalMemory(Context context) {
        return getTotalMemoryInLong() + "";
    }

    /**
     * Reads MemTotal in kB and rounds it up to the next whole GiB, returned in bytes. Example:
     * 5832872 kB / 1048576 gives 5 with a non-zero remainder, so the result is 6 * 1073741824 =
     * 6442450944. A missing or unparsable line leaves total at 0 and returns 0.
     */
    public static Long getTotalMemoryInLong() {
        String size = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/meminfo"), "UTF-8"), 8192);
            size = reader.readLine();
            // readLine returns null at end of file, and TextUtils.isEmpty accepts null, so the
            // substring calls only run on a real line.
            if (!TextUtils.isEmpty(size)) {
                size = size.substring(10);
                size = size.trim();
                size = size.substring(0, size.length() - 2);
                size = size.trim();
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
            }
        }
        long total = 0;
        if (size != null) {
            try {
                total = Long.parseLong(size);
            } catch (Exception e) {
                ColorLog.e(TAG, "getTotalMemoryInLong parseLong error:" + e.toString());
            }
        }
        int mul = (int) (total / ONE_MB);
        int modulus = (int) (total % ONE_MB);
        ColorLog.d(TAG, "size =" + total + "mul=" + mul + " modulus=" + modulus);
        if (modulus > 0) {
            // The (long) cast has to come before the multiply; an int product of 6 * ONE_GB would
            // overflow.
            return (mul + 1) * (long) ONE_GB;
        } else {
            return mul * (long) ONE_GB;
        }
    }

    /**
     * The ro.product.ramsize property replaces defaultS only when the confidential flag is set; an
     * unset property also yields defaultS.
     */
    public static String getConfidentialRamSize(String defaultS) {
        if (DeviceInfoUtils.isConfidentialVersion()) {
            return SystemProperties.get("ro.product.ramsize", defaultS);
        } else {
            return defaultS;
        }
    }

    public static String getConfidentialRomSize(String defaultS) {
        if (DeviceInfoUtils.isConfidentialVersion()) {
            return SystemProperties.get("ro.product.romsize", defaultS);
        } else {
            return defaultS;
        }
    }

    public static String getAvailableMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return formatFileSize(context, mi.availMem);
    }

    /**
     * availMem is in bytes and is filled in by getMemoryInfo on the MemoryInfo passed in; it is
     * returned unformatted.
     */
    public static Long getAvailableMemorySizeInLong(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    private static String formatMemoryDisplay(Context context, long size) {
        int mul = 0;
        int modulus = 0;
        mul = (int) (size / ONE_MB);
        modulus = (int) (size % ONE_MB);
        ColorLog.d(TAG, "size =" + size + "mul=" + mul + " modulus=" + modulus);
        if (modulus > 0) {
            return DeviceInfoUtils.formatFileSize(context, (mul + 1) * (long) ONE_GB);
        } else {
            return DeviceInfoUtils.formatFileSize(context, mul * (long) ONE_GB);
        }
    }

    public static String formatFileSize(Context context, long number) {
        return "";
    }

    /**
     * getUnitValue throws for negative numbers and for numbers of 1000 PiB or more; those values
     * are logged and shown as getUnitValue(0), which is "0 B".
     */
    public static String formatFileSizeInEnglish(long number) {
        String size = null;
        try {
            size = DeviceInfoUtils.getUnitValue(number);
        } catch (IllegalArgumentException e) {
            ColorLog.e(TAG, "formatFileSize number=" + number);
            size = DeviceInfoUtils.getUnitValue(0);
        }
        return size;
    }


    /**
     * getSdcardInfoSize returns [available, total], and the returned strings keep that order. The
     * total has already been rounded up to a power of two by format.
     */
    public static String[] getSdcardInfo(Context context) {
        long[] sdcardSize = getSdcardInfoSize();
        long totalSizeInLong = sdcardSize[1];
        long availSizeInLong = sdcardSize[0];

        return new String[]{formatFileSizeInEnglish(availSizeInLong),
                formatFileSizeInEnglish(totalSizeInLong)};
    }

    /**
     * Computes the data partition size in KiB, then picks a label twice each threshold. Example: a
     * partition of 119 GiB is at least 64 GiB but below 128 GiB, so it is labelled "128GB".
     * Anything below 16 GiB is labelled "16GB".
     */
    public static String showROMStorage() {
        String rom_size = "null";
        String path = Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Dividing blockSize by 1024 before multiplying keeps the product in KiB; the thresholds
        // below are KiB counts, for example 64 * 1024 * 1024 KiB = 64 GiB.
        long totalSizeInLong = (blockSize / 1024) * totalBlocks;
        if (totalSizeInLong >= (256 * 1024 * 1024)) {
            rom_size = "512GB";
        } else if (totalSizeInLong >= (128 * 1024 * 1024)) {
            rom_size = "256GB";
        } else if (totalSizeInLong >= (64 * 1024 * 1024)) {
            rom_size = "128GB";
        } else if (totalSizeInLong >= (32 * 1024 * 1024)){
            rom_size = "64GB";
        } else if (totalSizeInLong >= 16 * 1024 * 1024) {
            rom_size = "32GB";
        } else {
            rom_size = "16GB";
        }
        return rom_size;
    }

    /**
     * Measures the current user's external storage directory. Index 0 holds available bytes
     * (available blocks times block size) and index 1 holds the total rounded by format.
     */
    public static long[] getSdcardInfoSize() {
        long[] result = new long[2];

        File path = new Environment.UserEnvironment(UserHandle.myUserId()).getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        result[0] = availableBlocks * blockSize;
        // format returns a double power of two, which is cast back to long bytes for the array.
        result[1] = (long) format(totalBlocks * blockSize);

        return result;
    }

    /**
     * For a positive size, n is floor(log2(size) + 1), so the result is the next power of two
     * above the size. Example: 119 GiB is about 2^36.9, so n is 37 and the result is 2^37 = 128
     * GiB. A size of 0 gives log of -Infinity, which the int cast turns into Integer.MIN_VALUE,
     * and 2 to that power is 0.
     */
    private static double format(long totalSizeInLong) {
        int n = (int) (Math.log(totalSizeInLong) / Math.log(2) + 1);
        return Math.pow(2, n);
    }

    private static String[] getMemoryStatus(Context context) {

        String state = Environment.getExternalStorageState();
        String readOnly = "";
        String total = context.getResources()
                .getString(R.string.device_info_show_sdcard_rom_total);
        String available = context.getResources().getString(
                R.string.device_info_show_sdcard_rom_available);

        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            state = Environment.MEDIA_MOUNTED;
            readOnly = context.getResources().getString(
                    R.string.device_info_show_sdcard_read_only);
            ColorLog.w(TAG, "readOnly = " + readOnly);
        }

        String strTotalSize;
        String[] values = new String[2];

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                long[] sdcardSize = getSdcardInfoSize();
                strTotalSize = getConfidentialRomSize(
                        DeviceInfoUtils.formatFileSize(context, sdcardSize[1]));

                String strAvailable = DeviceInfoUtils.formatFileSize(context,
                        sdcardSize[0]);
                values[0] = strAvailable + readOnly + available;
                values[1] = (strTotalSize + total);
            } catch (IllegalArgumentException e) {
                ColorLog.w(TAG, "SDcard is removed!");
            }
        } else {
            values = new String[]{
                    context.getResources().getString(
                            R.string.device_info_show_sdcard_unavailable), ""};
        }
        return values;
    }

    /**
     * Picks a unit band from the byte count, formats the value with a decimal count set by the
     * band, then converts the rounded text back to bytes. If rounding pushed the value into the
     * next band, it recurses so the next band's format applies. Example: 99.96 MiB rounds to
     * "100.0", which becomes 104857600 bytes = 100 MiB and re-formats as "100 MB". Values from 0
     * up to but not including 1000 PiB are accepted; anything else throws.
     */
    private static String getUnitValue(long number) throws IllegalArgumentException {
        String unitValue = null;
        long temp = 0;
        // Under 1000 bytes the formatted integer equals the input, so temp never reaches 1000 and
        // this band always ends in " B"; 1000 to 1023 bytes go to the KB band, where 1010 / 1024
        // rounds to "1 KB".
        if ((0 <= number) && (number < 1000)) {
            unitValue = formatNumber(number, NOPOINT, true);
            temp = Long.parseLong(unitValue);
            if ((THOUSAND <= temp) && (temp < ONE_KB)) {
                return getUnitValue(temp);
            } else {
                unitValue += B;
            }
        } else if ((THOUSAND <= number) && (number < (THOUSAND * SPECIAL))) {
            unitValue = formatNumber(number / SPECIAL, NOPOINT, true);
            temp = Long.parseLong(unitValue) * ONE_KB;
            if (((THOUSAND * SPECIAL) <= temp) && (temp < (HUNDRED * Math.pow(ONE_KB, 2)))) {
                return getUnitValue(temp);
            } else {
                unitValue += KB;
            }
        } else if (((THOUSAND * SPECIAL) <= number) && (number < (HUNDRED * Math.pow(ONE_KB, 2)))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, 2), ONEPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, 2));
            if (((HUNDRED * Math.pow(ONE_KB, 2)) <= temp) && (temp < (Math.pow(ONE_KB, 2) * THOUSAND))) {
                return getUnitValue(temp);
            } else {
                unitValue += MB;
            }
        } else if (((HUNDRED * Math.pow(ONE_KB, 2)) <= number) && (number < (Math.pow(ONE_KB, 2) * THOUSAND))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, 2), NOPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, 2));
            if (((Math.pow(ONE_KB, 2) * THOUSAND) <= temp) && (temp < Math.pow(ONE_KB, SQUARE_THREE))) {
                return getUnitValue(temp);
            } else {
                unitValue += MB;
            }
        } else if (((Math.pow(ONE_KB, 2) * THOUSAND) <= number) && (number < Math.pow(ONE_KB, SQUARE_THREE))) {
            if (number > (Math.pow(ONE_KB, 2) * (SPECIAL - 1))) {
                return getUnitValue((long) Math.pow(ONE_KB, SQUARE_THREE));
            } else {
                unitValue = SPECIAL_POINT + GB;
            }
        } else if ((Math.pow(ONE_KB, SQUARE_THREE) <= number) && (number < (Math.pow(ONE_KB, SQUARE_THREE) * TEN))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, SQUARE_THREE), TWOPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, SQUARE_THREE));
            if (((Math.pow(ONE_KB, SQUARE_THREE) * TEN) <= temp)
                    && (temp < (Math.pow(ONE_KB, SQUARE_THREE) * HUNDRED))) {
                return getUnitValue(temp);
            } else {
                unitValue += GB;
            }
        } else if (((Math.pow(ONE_KB, SQUARE_THREE) * TEN) <= number)
                && (number < (Math.pow(ONE_KB, SQUARE_THREE) * HUNDRED))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, SQUARE_THREE), ONEPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, SQUARE_THREE));
            if (((Math.pow(ONE_KB, SQUARE_THREE) * HUNDRED) <= temp)
                    && (temp < (Math.pow(ONE_KB, SQUARE_THREE) * THOUSAND))) {
                return getUnitValue(temp);
            } else {
                unitValue += GB;
            }
        } else if (((Math.pow(ONE_KB, SQUARE_THREE) * HUNDRED) <= number)
                && (number < (Math.pow(ONE_KB, SQUARE_THREE) * THOUSAND))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, SQUARE_THREE), NOPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, SQUARE_THREE));
            if (((Math.pow(ONE_KB, SQUARE_THREE) * THOUSAND) <= temp)
                    && (temp < (Math.pow(ONE_KB, SQUARE_FOUR)))) {
                return getUnitValue(temp);
            } else {
                unitValue += GB;
            }
        } else if (((Math.pow(ONE_KB, SQUARE_THREE)) * THOUSAND <= number)
                && (number < Math.pow(ONE_KB, SQUARE_FOUR))) {
            if (number > (Math.pow(ONE_KB, SQUARE_THREE)) * (SPECIAL - 1)) {
                return getUnitValue((long) Math.pow(ONE_KB, SQUARE_FOUR));
            } else {
                unitValue = SPECIAL_POINT + TB;
            }
        } else if ((Math.pow(ONE_KB, SQUARE_FOUR) <= number)
                && (number < (Math.pow(ONE_KB, SQUARE_FOUR) * TEN))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, SQUARE_FOUR), TWOPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, SQUARE_FOUR));
            if (((Math.pow(ONE_KB, SQUARE_FOUR) * TEN) <= temp)
                    && (temp < (Math.pow(ONE_KB, SQUARE_FOUR) * HUNDRED))) {
                return getUnitValue(temp);
            } else {
                unitValue += TB;
            }
        } else if (((Math.pow(ONE_KB, SQUARE_FOUR) * TEN) <= number)
                && (number < (Math.pow(ONE_KB, SQUARE_FOUR) * HUNDRED))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, SQUARE_FOUR), ONEPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, SQUARE_FOUR));
            if (((Math.pow(ONE_KB, SQUARE_FOUR) * HUNDRED) <= temp)
                    && (temp < (Math.pow(ONE_KB, SQUARE_FOUR) * THOUSAND))) {
                return getUnitValue(temp);
            } else {
                unitValue += TB;
            }
        } else if (((Math.pow(ONE_KB, SQUARE_FOUR) * HUNDRED) <= number)
                && (number < (Math.pow(ONE_KB, SQUARE_FOUR) * THOUSAND))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, SQUARE_FOUR), NOPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, SQUARE_FOUR));
            if (((Math.pow(ONE_KB, SQUARE_FOUR) * THOUSAND) <= temp)
                    && (temp < (Math.pow(ONE_KB, SQUARE_FIVE)))) {
                return getUnitValue(temp);
            } else {
                unitValue += TB;
            }
        } else if (((Math.pow(ONE_KB, SQUARE_FOUR)) * THOUSAND <= number)
                && (number < Math.pow(ONE_KB, SQUARE_FIVE))) {
            if (number > (Math.pow(ONE_KB, SQUARE_FOUR)) * (SPECIAL - 1)) {
                return getUnitValue((long) Math.pow(ONE_KB, SQUARE_FIVE));
            } else {
                unitValue = SPECIAL_POINT + PB;
            }
        } else if ((Math.pow(ONE_KB, SQUARE_FIVE) <= number)
                && (number < (Math.pow(ONE_KB, SQUARE_FIVE) * TEN))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, SQUARE_FIVE), TWOPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, SQUARE_FIVE));
            if (((Math.pow(ONE_KB, SQUARE_FIVE) * TEN) <= temp)
                    && (temp < (Math.pow(ONE_KB, SQUARE_FIVE) * HUNDRED))) {
                return getUnitValue(temp);
            } else {
                unitValue += PB;
            }
        } else if (((Math.pow(ONE_KB, SQUARE_FIVE) * TEN) <= number)
                && (number < (Math.pow(ONE_KB, SQUARE_FIVE) * HUNDRED))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, SQUARE_FIVE), ONEPOINT, true);
            temp = (long) (Double.valueOf(unitValue) * Math.pow(ONE_KB, SQUARE_FIVE));
            if (((Math.pow(ONE_KB, SQUARE_FIVE) * HUNDRED) <= temp)
                    && (temp < (Math.pow(ONE_KB, SQUARE_FIVE) * THOUSAND))) {
                return getUnitValue(temp);
            } else {
                unitValue += PB;
            }
        } else if (((Math.pow(ONE_KB, SQUARE_FIVE) * HUNDRED) <= number)
                && (number < (Math.pow(ONE_KB, SQUARE_FIVE) * THOUSAND))) {
            unitValue = formatNumber(number / Math.pow(ONE_KB, SQUARE_FIVE), NOPOINT, true) + PB;
        } else {
            throw new IllegalArgumentException("the value of the incoming is wrong");
        }
        return unitValue;
    }

    /**
     * Locale.CHINA symbols use '.' as the decimal separator on every device, which getUnitValue
     * needs when it parses the text back with Double.valueOf. isRound selects HALF_UP; false
     * selects FLOOR. Every call in this class passes true.
     */
    private static String formatNumber(double number, String pointNum, boolean isRound) {
        DecimalFormat df = new DecimalFormat(pointNum,
                new DecimalFormatSymbols(Locale.CHINA));
        if (!isRound) {
            df.setRoundingMode(RoundingMode.FLOOR);
        } else {
            df.setRoundingMode(RoundingMode.HALF_UP);
        }
        return df.format(number);
    }

    /**
     * Takes the first line of the battery type file and keeps the text after the first '_' up to
     * the first 'm'; a line such as "X_3000mAh" yields "3000". An IOException leaves the result
     * null.
     */
    public static String getBatteryCapacity() {
        FileReader localFileReader;
        BufferedReader localBufferedReader;
        String capacity = null;
        try {
            localFileReader = new FileReader(
                    BATTERY_TYPE);
            localBufferedReader = new BufferedReader(
                    localFileReader, 8192);

            capacity = localBufferedReader.readLine();
            localBufferedReader.close();
            capacity = capacity.split("_")[1].split("m")[0];
        } catch (IOException e) {
        }
        return capacity;
    }

    public static String getBatteryTemperature() {

        // readFileByLines returns 0 when the file is missing or not a plain integer, which this
        // method turns into "0.0"; a reading of 305 becomes "30.5".
        int batteryTempFromFile = readFileByLines(TEMP_PATH);

        // the file holds tenths of a degree
        return batteryTempFromFile / TEN + "";


    }

    /**
     * Returns -1 when the health file does not exist; otherwise it returns the integer on the
     * file's first line.
     */
    public static int getBatteryStatus() {
        int ret = -1;
        File file = new File(TOTAL_BATTERY_CAPCITY);
        if (file.exists()) {
            String totalCap = readStringFromFile(TOTAL_BATTERY_CAPCITY);
            return Integer.valueOf(totalCap);
        }
        return ret;
    }


    /**
     * Returns the file's first line as an int, or 0 when the file can't be read, is empty, or is
     * not a plain integer. Integer.valueOf does not trim, so " 305" counts as not an integer and
     * gives 0.
     */
    public static int readFileByLines(String fileName) {
        File file = new File(fileName);
        BufferedReader reader = null;
        String tempString = null;
        int result = 0;
        try {
            reader = new BufferedReader(new FileReader(file));
            tempString = reader.readLine();
        } catch (IOException e) {
            ColorLog.e(TAG, "readFileByLines io exception:" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ColorLog.e(TAG, "readFileByLines io close exception :" + e.getMessage());
                }
            }
        }
        // tempString stays null when the file is missing and is null for an empty file, so parsing
        // only runs on a non-empty first line.
        if (tempString != null && !"".equals(tempString)) {
            try {
                result = Integer.valueOf(tempString);
            } catch (NumberFormatException e) {
                ColorLog.e(TAG, "readFileByLines NumberFormatException:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns the raw first line without trimming, or null when the file can't be read or is
     * empty; callers handle the null.
     */
    public static String readStringFromFile(String fileName) {
        File file = new File(fileName);
        BufferedReader reader = null;
        String tempString = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            tempString = reader.readLine();
        } catch (IOException e) {
            ColorLog.e(TAG, "readFileByLines io exception:" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ColorLog.e(TAG, "readFileByLines io close exception :" + e.getMessage());
                }
            }
        }
        return tempString;
    }

    /**
     * Returns false only when both the prmuc and prmfc properties are exactly "0"; any other value
     * of either one gives true.
     */
    public static boolean isRooted() {
        return !"0".equals(getPrmuc()) || !"0".equals(getPrmfc());
    }

    public static String getSoftwareVersion() {
        return SystemProperties.get("ro.build.display.full_id", "oneplus");

    }

    /**
     * Calls TelephonyManager.getImei(int) by reflection for the given SIM slot. Any failure, such
     * as a missing method, a permission refusal wrapped in InvocationTargetException, or a null
     * service, is logged and the method returns an empty string.
     */
    public static String getImei(Context context, int slotId) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            Method method = TelephonyManager.class.getDeclaredMethod("getImei", int.class);
            imei = (String) method.invoke(telephonyManager, slotId);
        } catch (Exception e) {
            ColorLog.e(TAG, "getImei() Exception catched");
        }
        return imei;
    }


    public static String getModel() {
        // This is the same property getPhoneName falls back to when the secure setting is blank.
        String model = SystemProperties.get("ro.display.series");
        return model == null ? "oneplus" : model;
    }

    public static String getPCBA() {
        String PCBA = SystemProperties.get("gsm.serial");
        return PCBA == null ? "0000" : PCBA;
    }

    public static String getMemory() {
        String memory = SystemProperties.get("ro.boot.msz");
        return memory == null ? "0000" : memory;
    }

    public static String getStorage() {
        String storage = SystemProperties.get("ro.boot.stg");
        return storage == null ? "0000" : storage;
    }

    public static String getPrmfc() {
        String active_prmfc = SystemProperties.get("ro.boot.prmfc");
        return active_prmfc == null ? "0000" : active_prmfc;
    }

    public static String getPrmuc() {
        String active_prmuc = SystemProperties.get("ro.boot.prmuc");
        return active_prmuc == null ? "0000" : active_prmuc;
    }

    /**
     * Returns "0" only when prmfc is exactly "0"; any other value gives "1". This matches the
     * prmfc half of isRooted.
     */
    public static String getThirdROM() {
        return "0".equals(getPrmfc()) ? "0" : "1";
    }


    public static String gethwVersion() {
        String hwVersion = SystemProperties.get("ro.boot.hw_version");
        return hwVersion == null ? "oneplus" : hwVersion;
    }

    public static String getrfVersion() {
        String rfVersion = SystemProperties.get("ro.boot.rf_version");
        return rfVersion == null ? "oneplus" : rfVersion;
    }

    public static String getPrjVersion() {
        String prjVersion = SystemProperties.get("ro.boot.prj_version");
        return prjVersion == null ? "oneplus" : prjVersion;
    }
}
