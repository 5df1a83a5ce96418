package com.jalnelix.vtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.slf4j.MDC;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.jalnelix.vtrace.threadpool.VtraceExecutors;

/**
 * The trace across threads.
 */
public class ThreadPoolTest {
    private static final Callable<String> SEEN = new Callable<String>() {
        public String call() {
            return Vtrace.getTraceId();
        }
    };

    @Test
    public void tasksRunUnderTheSubmittersTracer() throws Exception {
        ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);
        pool.submit(SEEN).get(); // the pool thread exists before the trace, so it inherits none
        String traceId = TraceId.genTraceId();
        Vtrace.startTrace(traceId, null, TraceType.ROOT, "/pool");

        FutureTask<String> task = new FutureTask<String>(SEEN);
        VtraceExecutors.getVtraceExecutor(pool).execute(task);
        assertEquals(traceId, task.get());
        ExecutorService service = VtraceExecutors.getVtraceExecutorService(pool);
        assertEquals(traceId, service.submit(SEEN).get());
        assertEquals(traceId, service.invokeAll(Collections.singletonList(SEEN)).get(0).get());
        ScheduledExecutorService scheduled = VtraceExecutors.getVtraceScheduledExecutorService(pool);
        assertEquals(traceId, scheduled.schedule(SEEN, 1, TimeUnit.MILLISECONDS).get());
        assertEquals(traceId, pool.submit(new TracedCallable<String>() {
            protected String callDetail() {
                return Vtrace.getTraceId();
            }
        }).get());
        final AtomicReference<String> seen = new AtomicReference<String>();
        pool.submit(new TracedRunnable() {
            protected void run0() {
                seen.set(Vtrace.getTraceId());
            }
        }).get();
        assertEquals(traceId, seen.get());

        assertNull(pool.submit(SEEN).get());
        Vtrace.endTrace(TraceStatus.OK, null);
        pool.shutdown();
    }

    @Test
    public void aTaskRunOnTheSubmittingThreadLeavesItsTracer() throws Exception {
        Vtrace.startTrace(TraceId.genTraceId(), null, TraceType.ROOT, "/caller-runs");
        Tracer tracer = Vtrace.getCurrentTracer();
        VtraceExecutors.getVtraceExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        }).execute(new FutureTask<String>(SEEN));
        assertSame(tracer, Vtrace.getCurrentTracer());
        VtraceCallable.get(SEEN).call();
        assertSame(tracer, Vtrace.getCurrentTracer());
        new TracedRunnable() {
            protected void run0() {
            }
        }.run();
        assertSame(tracer, Vtrace.getCurrentTracer());
        new TracedCallable<String>() {
            protected String callDetail() {
                return null;
            }
        }.call();
        assertSame(tracer, Vtrace.getCurrentTracer());
        Vtrace.endTrace(TraceStatus.OK, null);
    }

    @Test
    public void ttlCarriesTracerAndMdcDuringTheTaskOnly() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.submit(SEEN).get();
        String traceId = TraceId.genTraceId();
        Vtrace.startTrace(traceId, "0.3", TraceType.ROOT, "/ttl");

        String seen = TtlExecutors.getTtlExecutorService(pool).submit(new Callable<String>() {
            public String call() {
                return Vtrace.getTraceId() + " " + MDC.get(Vtrace.MDC_TRACE_ID) + " " + MDC.get(Vtrace.MDC_TRACE_RPC_ID);
            }
        }).get();
        assertEquals(traceId + " " + traceId + " 0.3", seen);
        assertEquals("null null", pool.submit(new Callable<String>() {
            public String call() {
                return Vtrace.getTraceId() + " " + MDC.get(Vtrace.MDC_TRACE_ID);
            }
        }).get());
        Vtrace.endTrace(TraceStatus.OK, null);
        pool.shutdown();
    }
}
