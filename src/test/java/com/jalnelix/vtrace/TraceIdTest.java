package com.jalnelix.vtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * J3: trace ids.
 */
public class TraceIdTest {

    @Test
    public void generatedIdParsesBackToHostTimeAndPid() throws Exception {
        long before = System.currentTimeMillis();
        String id = TraceId.genTraceId();
        assertTrue(id, id.matches("[0-9a-f]{32}"));

        TraceId parsed = TraceId.parse(id);
        assertEquals(Utils.getLocalIp(), parsed.getIp());
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(parsed.getTime()).getTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());
        int pid = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        assertEquals(pid > 0xFFFF ? pid % 10000 : pid, parsed.pid);
    }

    @Test
    public void pidAboveSignedShortParsesPositive() {
        // the last four hex digits hold the pid: 9c40 is 40000
        assertEquals(40000, TraceId.parse(TraceId.genTraceId().substring(0, 28) + "9c40").pid);
    }
}
