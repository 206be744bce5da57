/*
 * A Writer that collects all output in memory in a StringBuilder, which toString reads back.
 */
package com.solvoria.android.sdk.common.util;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {
    private final StringBuilder buffer = new StringBuilder();

    public StringBuilderWriter() {
    }

    /**
     * close and flush do nothing, so writing after close still works and toString still returns
     * everything written.
     */
    public void close() {
    }

    public void flush() {
    }

    public Writer append(char value) {
        buffer.append(value);
        return this;
    }

    public Writer append(CharSequence value) {
        // A null value reaches StringBuilder, which appends the text "null", unlike write(String).
        buffer.append(value);
        return this;
    }

    public Writer append(CharSequence value, int start, int end) {
        buffer.append(value, start, end);
        return this;
    }

    public void write(String str) {
        // A null string or array is ignored instead of throwing.
        if (str != null)
            buffer.append(str);
    }

    public void write(char[] cbuf, int off, int len) {
        if (cbuf != null)
            buffer.append(cbuf, off, len);
    }

    public String toString() {
        return buffer.toString();
    }
}
