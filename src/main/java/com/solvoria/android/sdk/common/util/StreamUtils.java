/*
 * Copies characters from a Reader or InputStream to a Writer through an 8192-char buffer, reads a
 * whole stream into a String, writes strings as bytes, and closes streams while ignoring
 * IOException. A null charset means UTF-8 in every method. The copy and write methods do not close
 * the streams passed to them.
 */
package com.solvoria.android.sdk.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class StreamUtils {

    public static void closeStream(OutputStream s) {
        closeQuietly(s);
    }

    public static void closeQuietly(Closeable s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public static void copy(InputStream is, Writer w) throws IOException {
        copyChars(new InputStreamReader(is, "UTF-8"), w);
    }

    public static void copyWithCharset(InputStream is, Writer w, String charset) throws IOException {
        if (charset == null) {
            copy(is, w);
        } else {
            copyChars(new InputStreamReader(is, charset), w);
        }
    }

    public static int copyChars(Reader r, Writer w) throws IOException {
        long l = copyCharsLong(r, w);
        // A count above Integer.MAX_VALUE is reported as -1, though every character is still
        // copied.
        return l > Integer.MAX_VALUE ? -1 : (int) l;
    }

    public static long copyCharsLong(Reader r, Writer w) throws IOException {
        char[] buf = new char[8192];
        long ret = 0L;

        int n;
        // read returns -1 at the end of the stream; each chunk of n chars is written before the
        // next read, and the total is kept in a long.
        while (-1 != (n = r.read(buf))) {
            w.write(buf, 0, n);
            ret += n;
        }

        return ret;
    }

    public static String readToString(InputStream is, String charset) throws IOException {
        StringBuilderWriter sw = new StringBuilderWriter();
        // The whole input is decoded into memory before the string is returned.
        copyWithCharset(is, sw, charset);
        return sw.toString();
    }

    public static void writeString(String s, OutputStream os) throws IOException {
        // A null string writes nothing.
        if (s != null)
            os.write(s.getBytes("UTF-8"));
    }

    public static void writeStringWithCharset(String s, OutputStream os, String charset) throws IOException {
        if (s != null) {
            if (charset == null)
                writeString(s, os);
            else
                os.write(s.getBytes(charset));
        }

    }
}
