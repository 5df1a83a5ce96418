/*
 * Static factories that wrap an Executor, ExecutorService or ScheduledExecutorService so tasks
 * submitted through them carry the caller's Tracer. Each returns null unchanged and returns an
 * instance of its own wrapper type as is, so wrapping twice does not stack wrappers.
 */
package com.jalnelix.vtrace.threadpool;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 对线程池进行增强，以跟踪Trace信息
 *
 */
public class VtraceExecutors {
    /**
     * 增强线程池java.util.concurrent.Executor
     * @param executor
     * @return
     */
    public static Executor getVtraceExecutor(Executor executor) {
        if (null == executor || executor instanceof ExecutorVtraceWrapper) {
            return executor;
        }
        // Only submissions through the returned wrapper are traced; tasks sent to the original
        // executor reference still bypass it.
        return new ExecutorVtraceWrapper(executor);
    }

    /**
     * 增强线程池java.util.concurrent.ExecutorService
     * @param executorService
     * @return
     */
    public static ExecutorService getVtraceExecutorService(ExecutorService executorService) {
        if (null == executorService || executorService instanceof ExecutorServiceVtraceWrapper) {
            return executorService;
        }
        return new ExecutorServiceVtraceWrapper(executorService);
    }

    /**
     * 增强线程池java.util.concurrent.ScheduledExecutorService
     * @param scheduledExecutorService
     * @return
     */
    public static ScheduledExecutorService getVtraceScheduledExecutorService(
            ScheduledExecutorService scheduledExecutorService) {
        // The result keeps the ScheduledExecutorService type, so callers can still schedule
        // delayed or periodic tasks through the wrapper.
        if (null == scheduledExecutorService || scheduledExecutorService instanceof ScheduledExecutorServiceVtraceWrapper) {
            return scheduledExecutorService;
        }
        return new ScheduledExecutorServiceVtraceWrapper(scheduledExecutorService);
    }

}
