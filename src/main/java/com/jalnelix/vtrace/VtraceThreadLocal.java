/*
 * Keeps each thread's Tracer in a TransmittableThreadLocal and, around tasks run through TTL,
 * copies its traceId and rpcId into the SLF4J MDC before the task and removes them after.
 */
package com.jalnelix.vtrace;

import com.alibaba.ttl.TransmittableThreadLocal;

import org.slf4j.MDC;

/**
 * TTL MDC ThreadLocal<Tracer>
 *
 * 参照com.alibaba.ttl.TransmittableThreadLocal封装
 *
 */
public class VtraceThreadLocal extends TransmittableThreadLocal<Tracer> {

    @Override
    protected void beforeExecute() {
        //设置当前线程的MDC信息
        Tracer tracer = super.get();
        // A null tracer leaves the MDC untouched, and HAS_MDC guards against slf4j missing from
        // the classpath.
        if (null != tracer && Vtrace.HAS_MDC) {
            MDC.put(Vtrace.MDC_TRACE_ID, tracer.getTraceId());
            MDC.put(Vtrace.MDC_TRACE_RPC_ID, tracer.getRpcId());
        }
    }

    @Override
    protected void afterExecute() {
        //清除当前线程的MDC信息，避免线程池对象污染MDC
        if (Vtrace.HAS_MDC) {
            // Removal runs even when no tracer was set, so a pooled thread never carries ids into
            // its next task.
            MDC.remove(Vtrace.MDC_TRACE_ID);
            MDC.remove(Vtrace.MDC_TRACE_RPC_ID);
        }
    }
}
