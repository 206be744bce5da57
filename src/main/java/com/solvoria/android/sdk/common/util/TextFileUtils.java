/*
 * Reads and writes whole strings as UTF-8 files, either in the app's private files directory
 * through Context or at any File path. Failures show only as a null string or a false result; read
 * and write exceptions are caught here and not rethrown.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextFileUtils {

    public static final String TAG = TextFileUtils.class.getSimpleName();

    @SuppressWarnings("unused")
    private TextFileUtils() {
    }

    public static String readInternalFile(Context context, String fileName) {
        // Existence is checked with a path under getFilesDir, the same directory openFileInput
        // reads, so a missing file returns null without throwing.
        String file = context.getFilesDir().getPath() + "/" + fileName;
        final File f = new File(file);
        String json = null;
        if (f.exists()) {
            FileInputStream in = null;
            try {
                in = context.openFileInput(fileName);
                String s = StreamUtils.readToString(in, "UTF-8");
                // An empty file reads back as null, the same as a missing one.
                if (TextUtils.isEmpty(s)) {
                    return null;
                }
                json = s;
            } catch (Exception e) {
            } finally {
                // Any exception during the read is swallowed and leaves json null; the stream is
                // closed in every case.
                closeQuietly(in);
            }
        }
        return json;
    }

    public static boolean writeInternalFile(Context context, String fileName, String json) {
        // A null string is written as an empty file, which readInternalFile then reads back as
        // null.
        if (json == null) {
            json = "";
        }

        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any existing contents of the file.
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            StreamUtils.writeStringWithCharset(json, out, "UTF-8");
            return true;
        } catch (IOException e) {
            AmLog.d(TAG, "failed to write. file name : " + fileName, e);
            return false;
        } finally {
            StreamUtils.closeStream(out);
        }
    }

    /**
     * ファイルに文字列を書き込みます。
     * @param file
     * @param json
     * @return
     */
    public static boolean writeFile(File file, String json) {
        if (json == null) {
            json = "";
        }

        // An existing file is removed before FileOutputStream creates it again.
        if (file.exists()) {
            file.delete();
        }
        
        BufferedOutputStream out = null;
        try {
            // FileOutputStream throws FileNotFoundException when the parent directory does not
            // exist, and the method then returns false.
            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(json.getBytes("UTF-8"));
            return true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            closeQuietly(out);
        }
        return false;
    }

    /**
     * ファイルから文字列を読み取ります。
     * @param file
     * @return 読み取った文字列。読み取りに失敗しnullを返します。
     */
    public static String readFile(File file) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // The buffer is sized from available() and filled by one read, then decoded as UTF-8;
            // a missing file or an IOException gives null.
            byte[] data = new byte[in.available()];
            in.read(data);
            return new String(data, "UTF-8");
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            closeQuietly(in);
        }
        return null;
    }

    /**
     * Closes c if it is non-null and ignores any IOException.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

}
