package main.java.com.oneplus.healthcheck.util;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the files inside a folder (the folder itself stays), or the file itself when given
     * a file. A missing path is left alone.
     */
    public static void deleteFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        // A child folder is emptied first because File.delete() fails on a
                        // non-empty folder; failed deletes are ignored.
                        deleteFiles(child);
                    }
                    child.delete();
                }
            }
        } else {
            file.delete();
        }
    }
}
