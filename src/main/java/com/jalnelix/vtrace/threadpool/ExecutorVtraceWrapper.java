/*
 * Executor that wraps each command in a VtraceRunnable before handing it to the delegate, so the
 * submitter's Tracer is active while the command runs.
 */
package com.jalnelix.vtrace.threadpool;

import com.jalnelix.vtrace.VtraceRunnable;

import java.util.concurrent.Executor;

/**
 * 包装java.util.concurrent.Executor
 * 1. 线程池增强，将Tracer信息带入线程池
 *
 */
public class ExecutorVtraceWrapper implements Executor {
    final Executor executor;

    public ExecutorVtraceWrapper(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(VtraceRunnable.get(command));
    }
}
