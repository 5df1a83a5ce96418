/*
 * Contract for log sinks: append lines, flush, reload, roll over, close and clean up, plus
 * constants for the charset name and the suffix of deleted files.
 */
package com.jalnelix.vtrace;

/**
 * 日志写
 */
public interface Appender {

    public static final String UTF8 = "UTF-8";
    public static final String DELETE_FILE_SUBFIX = ".deleted";

    public void append(String log);

    public void flush();

    public void reload();

    public void rollOver();

    public void close();

    public void cleanup();
}
