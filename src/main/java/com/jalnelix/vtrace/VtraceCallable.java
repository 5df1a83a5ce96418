package com.jalnelix.vtrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 包装Callable，可以传递当前{@link Tracer}到线程池执行
 * 1. 包装Callable使用，确保Tracer可以继续向下游传递
 *
 */
public final class VtraceCallable<T> implements Callable<T> {
    /**
     * Field initializer: the tracer is taken from the thread that builds the wrapper, not the one
     * that runs it. A tracer is created there if none exists.
     */
    private Tracer tracer = Vtrace.getCurrentTracer();//当前Tracer
    private Callable<T> callable;

    public VtraceCallable(Callable<T> callable) {
        this.callable = callable;
    }

    /**
     * 包装Callable
     * @param callable
     * @param <T>
     * @return
     */
    public static <T> VtraceCallable<T> get(Callable<T> callable) {
        return new VtraceCallable<T>(callable);
    }

    @Override
    public T call() throws Exception {
        // The finally block restores the thread's own tracer: none on a pooled thread, so it does
        // not keep the tracer after the task, and the submitter's own when the task ran on its
        // thread.
        Tracer previous = Vtrace.THREAD_LOCAL.get();
        Vtrace.setCurrentTracer(tracer);
        //将父线程的tracer放到子线程上执行
        try {
            return callable.call();
        } finally {
            Vtrace.setCurrentTracer(previous);
        }
    }

    /**
     * 批量包装Callable
     * @param callables
     * @param <T>
     * @return
     */
    public static <T> List<VtraceCallable<T>> gets(Collection<? extends Callable<T>> callables) {
        // Null input gives an empty immutable list. Otherwise the list keeps the input order.
        if (null == callables) {
            return Collections.emptyList();
        }
        List<VtraceCallable<T>> copy = new ArrayList<VtraceCallable<T>>();
        for (Callable<T> callable : callables) {
            copy.add(VtraceCallable.get(callable));
        }
        return copy;
    }
}
