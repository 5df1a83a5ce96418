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
        Vtrace.setCurrentTracer(tracer);
        try {
            run0();
        } finally {
            // Cleared afterwards so pooled threads carry no stale tracer.
            Vtrace.setCurrentTracer(null);
        }
    }

    protected abstract void run0();
}
