/*
 * Resolves the SDK's folders and creates them when missing. getRootStorageDirectory puts
 * applicationDir under external storage and hands it to getStorageDirectory, whose mkdirs also
 * makes any missing parents. A folder that already exists is returned as it is.
 */
package ru.cyvavo.nine00secondssdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {
    /**
     * The SDK's folder on the device's external storage, created when missing.
     */
    public static File getRootStorageDirectory(Context context, String applicationDir) {
        return getStorageDirectory(Environment.getExternalStorageDirectory(), applicationDir);
    }

    /**
     * The folder dir inside root, created when missing.
     */
    public static File getStorageDirectory(File root, String dir) {
        File folder = new File(root, dir);
        folder.mkdirs();
        return folder;
    }
}
