package com.jalnelix.vtrace;

/**
 * 包装Runnable，可以传递当前{@link Tracer}到线程池执行
 * 1. 包装Runnable使用，确保Tracer可以继续向下游传递
 *
 */
public final class VtraceRunnable implements Runnable {
    /**
     * Captured when the wrapper is built, on the submitting thread.
     */
    private Tracer tracer = Vtrace.getCurrentTracer();
    private Runnable runnable;

    public VtraceRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * 包装Runnable对象，使线程池的任务能够传递上层traceId
     * @param runnable
     * @return
     */
    public static VtraceRunnable get(Runnable runnable) {
        return new VtraceRunnable(runnable);
    }

    @Override
    public void run() {
        Tracer previous = Vtrace.THREAD_LOCAL.get();
        Vtrace.setCurrentTracer(tracer);//确保分布式跟踪的信息能够在子线程中执行
        try {
            runnable.run();
        } finally {
            // The thread's own tracer is restored: none on a pooled thread, so it does not keep
            // the tracer after the task, and the submitter's own when the task ran on its thread.
            Vtrace.setCurrentTracer(previous);
        }
    }
}
