package com.jalnelix.vtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The log files behind TraceLogger.
 */
public class LogFilesTest {

    @Test
    public void asyncLinesRollOverAtMaxSizeAndReloadRecreatesTheFile() throws Exception {
        File file = new File(Utils.getLogRoot(), "rolling/a.log");
        File deleted = new File(file + Appender.DELETE_FILE_SUBFIX);
        file.delete();
        deleted.delete();
        AsyncAppender appender = new AsyncAppender(16, 0);
        appender.start(new RollingAppender(file.getPath(), 20), "rolling");

        appender.append("line-1 123");
        appender.append("line-2 123");
        appender.append("line-3");
        waitFor(deleted, Arrays.asList("line-1 123", "line-2 123"));
        waitFor(file, Collections.singletonList("line-3"));

        assertTrue(file.delete());
        appender.reload();
        appender.append("line-4");
        waitFor(file, Collections.singletonList("line-4"));
    }

    @Test
    public void selfLogLineIsInTheFileAtOnce() throws Exception {
        Tracer tracer = Vtrace.startTrace(TraceId.genTraceId(), null, TraceType.ROOT, "/twice");
        Vtrace.endTrace(TraceStatus.OK, null);
        tracer.endTrace(TraceStatus.OK, null);
        String selfLog = new String(Files.readAllBytes(new File(Utils.getLogRoot(), "vtrace-client.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(selfLog.contains("[WARN] " + tracer.getTraceId() + " ended yet"));
    }

    private static void waitFor(File file, List<String> lines) throws Exception {
        for (int i = 0; i < 60 && !(file.exists() && lines.equals(Files.readAllLines(file.toPath()))); i++) {
            Thread.sleep(50);
        }
        assertEquals(lines, Files.readAllLines(file.toPath()));
    }
}
