package com.jalnelix.vtrace;

/**
 * a runnable which will bind trace context
 */
public abstract class TracedRunnable implements Runnable{
    private Tracer tracer;

    public TracedRunnable() {
        // Captures the creating thread's tracer.
        tracer = Vtrace.getCurrentTracer();
    }

    @Override
    public final void run() {
        Tracer previous = Vtrace.THREAD_LOCAL.get();
        Vtrace.setCurrentTracer(tracer);
        try {
            run0();
        } finally {
            // Restored afterwards: pooled threads had none, so they carry no stale tracer.
            Vtrace.setCurrentTracer(previous);
        }
    }

    protected abstract void run0();
}
