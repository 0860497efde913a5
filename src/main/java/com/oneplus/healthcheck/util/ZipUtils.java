/*
 * Packs a single source file into a zip4j archive at the destination path, using normal
 * compression.
 */
package main.java.com.oneplus.healthcheck.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtils {

    private static final String TAG = ZipUtils.class.getSimpleName();

    /**
     * Compresses srcFile into destFile, AES-256 encrypted when a password is given.
     * Returns null on failure.
     */
    public static ZipFile zip(File srcFile, File destFile, String passwd) {
        try {
            ZipParameters zp = new ZipParameters();
            zp.setCompressionLevel(CompressionLevel.NORMAL);

            // Encryption is enabled only for a non-empty password. An empty string is still handed
            // to ZipFile as an empty char array, but entries stay unencrypted.
            if (!TextUtils.isEmpty(passwd)) {
                zp.setEncryptFiles(true);
                zp.setEncryptionMethod(EncryptionMethod.AES);
                zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            }
            ZipFile zipFile = new ZipFile(destFile, passwd != null ? passwd.toCharArray() : null);
            // Any ZipException raised while creating the archive or adding the entry is logged,
            // and null is returned below.
            zipFile.addFile(srcFile, zp);
            return zipFile;
        } catch (ZipException e) {
            Log.e(TAG, "create zip error:", e);
            e.printStackTrace();
        }
        return null;
    }

}
