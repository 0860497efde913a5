/*
 * Static helpers that read Linux sysfs power_supply nodes to report charger and battery state. The
 * plug checks pick a node layout by whether the pc_port directory exists. With it, each port's
 * online file must read "1". Without it, the text in usb/type decides between AC and USB. Wireless
 * is always read from wireless/real_type. The status checks compare the first line of
 * battery/status without regard to case. A node that cannot be read gives null, which every check
 * treats as false.
 */
package com.ixlalor.healthcheck.categories.battery;

import com.ixlalor.healthcheck.util.ColorLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class BatteryUtil {

    private static final String TAG = "BatteryUtil";
    /**
     * Built with File.separator, which on Android gives /sys/class/power_supply/battery/status.
     */
    private static final String BATTERY_STATUS_PATH = File.separator + "sys"
            + File.separator + "class" + File.separator + "power_supply"
            + File.separator + "battery" + File.separator + "status";

    private static final String BATTERY_STATUS_FULL  = "Full";
    private static final String BATTERY_STATUS_CHARGING  = "Charging";

    private static final String CHARGE_TYPE = "/sys/class/power_supply/usb/type";
    private static final String CHARGE_AC_ONLINE = "/sys/class/power_supply/usb/online";
    private static final String CHARGE_USB_DIR = "/sys/class/power_supply/pc_port";
    private static final String CHARGE_USB_ONLINE = "/sys/class/power_supply/pc_port/online";
    private static final String CHARGE_TYPE_WIRELESS = "/sys/class/power_supply/wireless/real_type";

    /**
     * 以utf-8编码读取文件文本内容
     * @param fileName      文件绝对路径
     * @param firstLine     是否只读取第一行
     * @return 文件数据内容, 文件不存在、为空或读取失败时返回null
     */
    public static String readFileText(String fileName, boolean firstLine) {
        // Null is the result for a missing file and for any read error. In multi-line mode an
        // empty file also gives null, and lines are joined with no separator, so a file holding
        // "a" and "b" on two lines gives "ab".
        String text = null;
        File file = new File(fileName);
        if (!file.exists()) {
            return text;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            if (firstLine) {
                // 只读取一行
                text = reader.readLine();
            } else {
                // 读取多行并拼接内容
                String line;
                StringBuilder sb = new StringBuilder();
                while (((line = reader.readLine()) != null)) {
                    sb.append(line);
                }
                if (sb.length() > 0) {
                    text = sb.toString();
                }
            }
        } catch (UnsupportedEncodingException e) {
            text = null;
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            text = null;
            e.printStackTrace();
        } catch (Exception e) {
            text = null;
            e.printStackTrace();
        } finally {
            // The reader is closed on every path; a failure while closing is only printed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return text;
    }

    public static boolean isAcPlugged() {
        // Without a pc_port node, the usb/type text decides: any value other than "Unknown" or
        // "USB" counts as AC. A node that can't be read (readStringFromFile returns null) counts
        // as not plugged.
        if (!isPcPortDirExist()) {
            String resultType = readStringFromFile(CHARGE_TYPE);
            if (resultType == null || resultType.equals("Unknown") || resultType.equals("USB")) {
                return false;
            } else {
                return true;
            }
        } else {
            String resultAc = readStringFromFile(CHARGE_AC_ONLINE);
            if ("1".equals(resultAc)) {
                return true;
            }
            return false;
        }
    }

    public static boolean isUsbPlugged() {
        if (!isPcPortDirExist()) {
            // As in isAcPlugged, a missing usb/type node counts as not plugged.
            String resultType = readStringFromFile(CHARGE_TYPE);
            // Only the exact text "USB" counts; a null read gives false.
            if ("USB".equals(resultType)) {
                return true;
            }
            return false;

        } else {
            String resultUsb = readStringFromFile(CHARGE_USB_ONLINE);
            if ("1".equals(resultUsb)) {
                return true;
            }
            return false;
        }
    }

    public static boolean isWirelessPlugged() {
        String wirelessType;

        // Both branches read the same node, so the result does not depend on pc_port. Only the
        // exact text "DASH" gives true.
        if (!isPcPortDirExist()) {
            wirelessType = readStringFromFile(CHARGE_TYPE_WIRELESS);
            if ("DASH".equals(wirelessType)) {
                return true;
            }

            return false;
        } else {
            wirelessType = readStringFromFile(CHARGE_TYPE_WIRELESS);
            if ("DASH".equals(wirelessType)) {
                return true;
            }

            return false;
        }
    }

    public static boolean isFullStatus() {
        String rs = readFileText(BATTERY_STATUS_PATH, true);
        // The comparison ignores case, so "full" also matches; a null read gives false.
        return BATTERY_STATUS_FULL.equalsIgnoreCase(rs);
    }

    /**
     * Reads only the first line, using the platform default charset. There is no exists check: a
     * missing file makes FileReader throw FileNotFoundException, which is caught, so the result is
     * null. An empty file also gives null.
     */
    private static String readStringFromFile(String fileStr) {
        String rs = null;
        File file = new File(fileStr);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            rs = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rs;
    }

    public static boolean isChargingStatus() {
        String rs = readFileText(BATTERY_STATUS_PATH, true);
        ColorLog.d(TAG, "isChargingStatus, status=" + rs);
        // The status must equal "Charging" ignoring case; the raw value is logged first.
        return BATTERY_STATUS_CHARGING.equalsIgnoreCase(rs);
    }

    /**
     * 判断/sys/class/power_supply/pc_port目录是否存在（对应的充电状态：/sys/class/power_supply/pc_port/online）
     */
    private static boolean isPcPortDirExist() {
        File chargeUsbDir = new File(CHARGE_USB_DIR);
        // A false result sends every plug check into the usb/type layout.
        return chargeUsbDir.exists();
    }
}
