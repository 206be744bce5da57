/*
 * Finds app-specific directories on external storage. getExternalBaseDir finds the shared
 * Android/data folder, and getAppDir and createAppDir add appName and "files" to it.
 */
package com.solvoria.android.sdk.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

@SuppressLint("NewApi")
public final class StorageUtils {

    /**
     * 外部ストレージの Android/data ディレクトリを返します。取得できない場合はnullを返します。
     * @param context
     * @return
     */
    public static File getExternalBaseDir(Context context) {
        // Before Froyo the path is built from the storage root; on later versions it comes from
        // the app's own external files directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return new File(Environment.getExternalStorageDirectory() + "/Android/data");
        } else {
            // getExternalFilesDir(null) is normally .../Android/data/<package>/files and is null
            // when external storage is unavailable; going up two parents gives .../Android/data.
            File dir = context.getExternalFilesDir(null);
            if (dir != null) {
                dir = dir.getParentFile();
                if (dir != null) {
                    dir = dir.getParentFile();
                }
            }
            return dir;
        }
    }

    /**
     * Only builds the path; nothing is created on disk.
     */
    public static File getAppDir(Context ctx, String appName) {
        File baseDir = getExternalBaseDir(ctx);
        if (baseDir == null)
            return null;
        baseDir = new File(baseDir, appName);
        return new File(baseDir, "files");
    }

    public static File createAppDir(Context ctx, String appName) {
        File baseDir = getExternalBaseDir(ctx);
        if (baseDir == null)
            return null;

        baseDir = new File(baseDir, appName);
        // Creates the app folder first and then its files folder; folders that already exist are
        // left as they are.
        ensureDir(baseDir);

        File files = new File(baseDir, "files");
        ensureDir(files);

        return files;

    }

    private static boolean ensureDir(File dir) {
        if (dir == null)
            return false;
        if (dir.exists())
            return true;
        // mkdirs also creates any missing parent folders and returns false if the directory could
        // not be made.
        return dir.mkdirs();
    }
}
