package com.jalnelix.vtrace;

import java.util.concurrent.Callable;

/**
 * a callable which will bind trace context
 */
public abstract class TracedCallable<T> implements Callable<T> {
    private Tracer tracer;

    /**
     * Captures the tracer of the thread creating the task, not the one running it.
     */
    public TracedCallable() {
        tracer = Vtrace.getCurrentTracer();
    }

    @Override
    public T call() throws Exception {
        Tracer previous = Vtrace.THREAD_LOCAL.get();
        Vtrace.setCurrentTracer(tracer);
        try {
            return callDetail();
        } finally {
            // Restored: a pooled thread had none, so it keeps no stale tracer.
            Vtrace.setCurrentTracer(previous);
        }
    }

    protected abstract T callDetail();
}
