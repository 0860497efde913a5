/*
 * Device identification and derived values. The model and board checks compare Build fields or
 * system properties against fixed values. getTotalMemory combines RAM read from /proc/meminfo with
 * a storage figure from DeviceInfoUtils. getUnzipPassword turns an IMEI into an eight-digit hex
 * string by applying SHA-1 and then CRC32. None of the methods keep any state.
 */
package main.java.com.oneplus.healthcheck.util;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;

import com.ixlalor.healthcheck.util.DeviceInfoUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public  class OPUtils {
    public static final String ONEPLUS_15801 = "15801";

    public static final String ONEPLUS_15811 = "15811";


    public static boolean isOP3T() {
        // SystemProperties.get returns an empty string for an unset property, so both project
        // checks are false in that case.
        final String project = SystemProperties.get("ro.boot.project_name");
        return ONEPLUS_15811.equals(project);
    }

    public static boolean isOP3() {
        final String project = SystemProperties.get("ro.boot.project_name");
        return ONEPLUS_15801.equals(project);
    }

    public static boolean isGuaProject() {
        String[] guacamoleproject = {"GM1910", "GM1911", "GM1913", "GM1917", "GM1915",
                "GM1900", "GM1901", "GM1903", "GM1905", "GM1920", "GM1925"};
        for (int i = 0; i < guacamoleproject.length; i++) {
            // The match ignores case, so a model of "gm1910" also counts.
            if (guacamoleproject[i] != null && guacamoleproject[i].equalsIgnoreCase(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHDProject() {
        String[] hdproject = {"HD1910", "HD1911", "HD1913", "HD1917", "HD1900", "HD1901", "HD1903", "HD1905", "HD1907", "HD1925","HD1907"};
        for (int i = 0; i < hdproject.length; i++) {
            if (hdproject[i] != null && hdproject[i].equalsIgnoreCase(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMEARom() {
        final String isBeta = SystemProperties.get("ro.build.mea");
        // Only the exact value "1" counts. An unset property gives an empty string and therefore
        // false.
        return "1".equals(isBeta);
    }

    public static boolean isOP_19_2nd() {
        String[] op7trojects = {"HD1907"};
        for (int i = 0; i < op7trojects.length; i++) {
            if (op7trojects[i] != null && op7trojects[i].equalsIgnoreCase(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSM8250Products() {
        String platform = Build.BOARD;
        // Unlike the model checks, this comparison is case-sensitive.
        return platform.equals("kona");
    }
    public static boolean isOnePlusBrand() {
        return "OnePlus".equalsIgnoreCase(Build.BRAND);
    }

    public static String getTotalMemory(Context context) {
        String meminfoPath = "/proc/meminfo";
        String memTotalKb = null;
        String[] fields;

        try {
            FileReader localFileReader = new FileReader(meminfoPath);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            // first line holds the total memory in kB
            fields = localBufferedReader.readLine().split("\\s+");

            // A first line such as "MemTotal: 7869460 kB" splits on whitespace into label, number
            // and unit, so fields[1] is the kB count.
            memTotalKb = fields[1];

            localBufferedReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        int memory = 0;
        // memTotalKb stays null if reading failed, and then 0GB is reported. Example: 7869460 /
        // 1048576 = 7.50, and ceil gives 8GB.
        if (null != memTotalKb){
            // kB to GB, rounded up
            memory = (int)Math.ceil(Float.valueOf(memTotalKb).floatValue() / (1024*1024f));
        }
        // Index 1 of the returned array is used as the storage text.
        String sdTotal = DeviceInfoUtils.getSdcardInfo(context)[1];
        return (memory + "GB RAM + " + sdTotal + " ROM");
    }



    public static String getUnzipPassword(String imei){

        // Example: IMEI "123" gives "ONEPLUS_123". Its 40-character SHA-1 hex string is then
        // reduced by CRC32 to 8 lowercase hex digits.
        String keyInput = "ONEPLUS_"+imei;
        String SHA1keyInput = SHA1(keyInput);
        String CRC32keyInput = CRC32(SHA1keyInput);

        return CRC32keyInput;

    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The high nibble comes first, then the low one. The loop body runs twice per byte, so
            // 0x3c becomes "3c". The & 0x0F mask keeps the result correct for negative bytes.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append(((0 <= halfbyte) && (halfbyte <= 9)) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    private static String SHA1(String text) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 maps each char below 256 to exactly one byte.
            byte[] textBytes = text.getBytes("iso-8859-1");
            md.update(textBytes, 0, textBytes.length);
        } catch (NoSuchAlgorithmException |UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    private static String CRC32(String text) {
        CRC32 crc = new CRC32();
        // The input is hex text, so every ASCII-compatible default charset gives the same bytes.
        crc.update(text.getBytes());
        // getValue holds an unsigned 32-bit value in a long, and %08x pads it, so 0x1a2b becomes
        // "00001a2b".
        String enc = String.format("%08x", crc.getValue());
        return enc;

    }
}
