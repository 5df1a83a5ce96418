package com.jalnelix.vtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * Trace ids.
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

    @Test
    public void parseOnSeveralThreadsGivesEachItsOwnTime() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> times = new ArrayList<Future<String>>();
        for (int i = 0; i < 4000; i++) {
            final String id = String.format("0001%016xc00002020988", 1797000000000L + i * 86_399_999L);
            times.add(pool.submit(new Callable<String>() {
                public String call() {
                    return TraceId.parse(id).getTime();
                }
            }));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        for (int i = 0; i < times.size(); i++) {
            assertEquals(format.format(1797000000000L + i * 86_399_999L), times.get(i).get());
        }
        pool.shutdown();
    }
}
