/*
 * Exercises the static Vtrace API on the current thread and reads back what it writes through
 * TestLogs. While a root trace is open, its trace id and rpc id show through getTraceId and the
 * SLF4J MDC. After endTrace both are cleared, and the span has been written to trace.log and the
 * record to record.log. The second test checks how alarm, remote status and sampling set the
 * written status, and that an unsampled OK span leaves no line.
 */
package com.jalnelix.vtrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.slf4j.MDC;

/**
 * A server span and what it writes.
 */
public class VtraceTest {

    // fields of TestLogs.fields: 0 start, 1 traceId, 2 rpcId, 3 endpoint, 4 version, 5 type,
    // 6 name, 7 app, 8 localIp, 9 remoteIp, 10 status, 11 size, 12 span, 13 message, 14 userIp

    @Test
    public void serverSpanWritesTraceAndRecordLines() throws Exception {
        String traceId = TraceId.genTraceId();
        Vtrace.startTrace(traceId, null, TraceType.ROOT, "/order");
        Vtrace.userIp("10.1.2.3");
        Vtrace.record("orderId", "42");
        assertEquals(traceId, Vtrace.getTraceId());
        assertEquals(traceId, MDC.get(Vtrace.MDC_TRACE_ID));
        // A root trace gets rpc id "0", which is the key TestLogs.span uses to find its line.
        assertEquals("0", MDC.get(Vtrace.MDC_TRACE_RPC_ID));
        Vtrace.endTrace(TraceStatus.OK, null);
        assertNull(Vtrace.getTraceId());
        assertNull(MDC.get(Vtrace.MDC_TRACE_ID));
        assertNull(MDC.get(Vtrace.MDC_TRACE_RPC_ID));

        String[] f = TestLogs.span(traceId, "0");
        // Fields 1 to 10 run from traceId to status and leave out the start time, which changes on
        // every run; the span has type "0", remote ip "-" and status "0".
        assertArrayEquals(new String[]{traceId, "0", "1", "2", "0", "/order", "vtrace-test", Utils.getLocalIp(), "-", "0"},
                java.util.Arrays.copyOfRange(f, 1, 11));
        // The user ip set before endTrace is written in field 14.
        assertEquals("10.1.2.3", f[14]);
        String record = TestLogs.line("record.log", traceId);
        // The record line holds each recorded key and value as a JSON pair, alongside the app
        // name.
        assertTrue(record, record.contains("\"orderId\":\"42\""));
        assertTrue(record, record.contains("\"appName\":\"vtrace-test\""));
    }

    @Test
    public void alarmRemoteFailureAndSamplingDecideTheWrittenStatus() throws Exception {
        // Each start is ended before the next one opens, so the five spans run one after another
        // on this thread.
        String alarmed = start("/alarm");
        Vtrace.alarm("slow");
        Vtrace.endTrace(TraceStatus.OK, null);

        String remoteFailed = start("/remote");
        Vtrace.getCurrentTracer().remoteStatus(TraceStatus.ERROR);
        Vtrace.endTrace(TraceStatus.OK, null);

        String unsampledFailed = start("/unsampled-failed");
        Vtrace.getCurrentTracer().sampled(false);
        Vtrace.endTrace(TraceStatus.ERROR, "boom");

        String unsampled = start("/unsampled");
        Vtrace.getCurrentTracer().sampled(false);
        Vtrace.endTrace(TraceStatus.OK, null);
        String last = start("/last");
        Vtrace.endTrace(TraceStatus.OK, null);

        String[] f = TestLogs.span(alarmed, "0");
        // An alarm turns an OK end into status 2, with the alarm text as the message in field 13.
        assertEquals("2", f[10]);
        assertEquals("slow", f[13]);
        // An ERROR remote status turns an OK end into status 1.
        assertEquals("1", TestLogs.span(remoteFailed, "0")[10]);
        // An ERROR end is still written with status 1, even though the span was set unsampled.
        assertEquals("1", TestLogs.span(unsampledFailed, "0")[10]);
        // lines are written in order, so the unsampled span would stand before the last one
        TestLogs.span(last, "0");
        // Once the last span is found, the whole trace.log is read and must not contain the
        // unsampled trace id.
        assertFalse(new String(Files.readAllBytes(new File(Utils.getLogRoot(), "trace.log").toPath()),
                StandardCharsets.UTF_8).contains(unsampled));
    }

    /**
     * Opens a root trace under a new id with no parent and returns that id, so later checks can
     * find its line.
     */
    private static String start(String name) {
        String traceId = TraceId.genTraceId();
        Vtrace.startTrace(traceId, null, TraceType.ROOT, name);
        return traceId;
    }
}
