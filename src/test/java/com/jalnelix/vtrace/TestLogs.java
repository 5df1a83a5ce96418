package com.jalnelix.vtrace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: waits for a line that the async appenders write under the log root.
 */
class TestLogs {

    static String line(String file, String text) throws Exception {
        File f = new File(Utils.getLogRoot(), file);
        for (int i = 0; i < 60; i++) {
            if (f.exists()) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no line with " + text + " in " + f);
    }

    /**
     * A trace line as one array: start, traceId, rpcId, endpoint, then the body fields from the
     * version on.
     */
    static String[] fields(String line) {
        String[] head = line.split(" ", 5);
        String[] body = head[4].split(TraceLog.SPLIT_REG);
        String[] all = new String[4 + body.length];
        System.arraycopy(head, 0, all, 0, 4);
        System.arraycopy(body, 0, all, 4, body.length);
        return all;
    }

    static String[] span(String traceId, String rpcId) throws Exception {
        return fields(line("trace.log", " " + traceId + " " + rpcId + " "));
    }
}
