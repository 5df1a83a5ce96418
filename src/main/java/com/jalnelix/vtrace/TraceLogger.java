/*
 * Sends trace lines, business records and the library's own diagnostics to three separately set
 * Appenders, and drops each write while its appender is null.
 */
package com.jalnelix.vtrace;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TraceLogger {
    private static Appender traceAppender;
    private static Appender selfAppender;
    private static Appender recordAppender;

    static void setTraceAppender(Appender appender) {
        traceAppender = appender;
    }

    static void setRecordAppender(Appender appender) {
        recordAppender = appender;
    }

    public static void setSelfAppender(Appender selfAppender) {
        TraceLogger.selfAppender = selfAppender;
    }

    static void trace(String message) {
        if (traceAppender != null) {
            traceAppender.append(message);
        }
    }

    static void record(String message) {
        if (recordAppender != null) {
            recordAppender.append(message);
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance for the timestamp
     * that log puts in front of its message.
     */
    static ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS"));

    static void log(String message) {
        if (selfAppender != null) {
            selfAppender.append(String.format("%s %s", format.get().format(new Date()), message));
        }
    }
}
