package com.jalnelix.vtrace;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.slf4j.MDC;

/**
 * 调用链管理，通过{@link ThreadLocal}维护每个线程
 * What is MDC?
 * Mapped Diagnostic Context, or MDC in short, is an instrument for distinguishing interleaved log output from
 * different sources. Log output is typically interleaved when a server handles multiple clients near-simultaneously.
 *
 * Interleaved log output can still be meaningful if each log entry from different contexts can be distinguished.
 * Using MDC, one can uniquely stamp each log entry originating from the same context, be it a user session,
 * a client request, or any other type of sequential data source. For example, a servlet could place, say a user’s
 * or a client request’s details into the MDC at the start of a request’s service. Space-wise, the overhead of MDC
 * is insignificant given the policy of thread reuse present in most application servers. Time-wise, the overhead
 * of using MDC is the construction of a hashtable lookup, often referred to as the diagnostic context
 *
 */
public class Vtrace {

    /**
     * Same value that startTrace and getAsyncRpcId fall back to when no rpcId is given.
     */
    public static final String ROOT_RPC_ID = "0";

    /**
     * HTTP请求时写入HTTP HEAD的Key字段
     */
    public static final String TRACE_HEAD_ID = "X-Trace-Id";//traceId
    public static final String TRACE_HEAD_RPC_ID = "X-Trace-RpcId";//rpcId
    public static final String TRACE_HEAD_SAMPLED = "X-Trace-Sampled";//sampled
    public static final String TRACE_HEAD_STATUS = "X-Trace-Status";//status
    public static final String TRACE_HEAD_REMOTE_IP = "X-Trace-RemoteIp";//remoteip
    public static final String TRACE_HEAD_USER_IP = "X-Trace-UserIp";//userip
    //MDC字段key
    public static final String MDC_TRACE_ID = "traceId";
    public static final String MDC_TRACE_RPC_ID = "rpcId";


    //是否在classpath中存在org.slf4j.MDC
    public static boolean HAS_MDC = false;

    static {
        //与logback兼容，logback日志框架内置了SLF4J委托
        try {
            // Probe only: if the class is not found, HAS_MDC stays false and every MDC call in
            // this package is skipped.
            Class.forName("org.slf4j.MDC");
            HAS_MDC = true;
        } catch (Exception e) {
            TraceLogger.log("slf4j not exits");
        }
    }

    /**
     * A TransmittableThreadLocal subclass, so its value can be carried into tasks run on pooled
     * threads.
     */
    static VtraceThreadLocal THREAD_LOCAL = new VtraceThreadLocal();

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
     */
    public static ThreadLocal<SimpleDateFormat> dataFormatThreadLocal = new ThreadLocal<SimpleDateFormat>();

    static {
        try {
            String logRoot = Utils.getLogRoot();
            // The self log (400 MB) is written synchronously; trace and record logs (200 MB each)
            // are asynchronous. A failure here is only printed and the class still loads, with
            // only the appenders set before the failure in place.
            TraceLogger.setSelfAppender(init(logRoot + "/vtrace-client.log", 400 * 1024 * 1024, false));
            TraceLogger.setTraceAppender(init(logRoot + "/trace.log", 200 * 1024 * 1024, true));
            TraceLogger.setRecordAppender(init(logRoot + "/record.log", 200 * 1024 * 1024, true));
            ConfigLoader.load();
            ConfigLoader.register();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Vtrace() {
    }

    /**
     * 获取当前Thread关联的Tracer
     * @return
     */
    public static Tracer getCurrentTracer() {
        // Never returns null: a tracer is created on first use. It is stored directly, not through
        // setCurrentTracer, so the MDC is not updated here.
        Tracer tracer = THREAD_LOCAL.get();
        if (tracer == null) {
            tracer = new Tracer();
            THREAD_LOCAL.set(tracer);
        }
        return tracer;
    }

    /**
     * 返回Tracer ID
     * @return
     */
    public static String getTraceId() {
        // Unlike getCurrentTracer, this never creates a tracer; it returns null when the thread
        // has none.
        Tracer currentTracer = THREAD_LOCAL.get();
        return currentTracer == null ? null : currentTracer.getTraceId();
    }

    public static void alarm(String message) {
        // No-op when the thread has no tracer.
        Tracer currentTracer = THREAD_LOCAL.get();
        if (currentTracer != null) {
            currentTracer.alarm(message);
        }
    }

    public static void record(String key, String value) {
        // No-op when the thread has no tracer.
        Tracer currentTracer = THREAD_LOCAL.get();
        if (currentTracer != null) {
            currentTracer.record(key, value);
        }
    }

    /**
     * 更新当前Thread关联的Tracer，注意手动清除Tracer
     * @param tracer
     */
    public static void setCurrentTracer(Tracer tracer) {
        // Passing null also removes the MDC keys. Pair every non-null call with a null call or
        // endTrace, or a pooled thread keeps the tracer.
        THREAD_LOCAL.set(tracer);
        if (HAS_MDC) {
            if (null != tracer) {
                MDC.put(MDC_TRACE_ID, tracer.getTraceId());
                MDC.put(MDC_TRACE_RPC_ID, tracer.getRpcId());
            } else {
                MDC.remove(MDC_TRACE_ID);
                MDC.remove(MDC_TRACE_RPC_ID);
            }
        }
    }

    /**
     * 进入一个调用链
     * @param traceType
     * @param traceName
     * @return
     */
    public static Tracer enter(TraceType traceType, String traceName) {
        Tracer tracer = getCurrentTracer();
        if (tracer == null) {
            return new Tracer();
        }
        // The child inherits the sampling flag and user IP. It is returned but not made the
        // current tracer.
        Tracer nested = tracer.newChildTrace(traceType);
        nested.startTrace(traceName, Endpoint.CLIENT).sampled(tracer.isSampled());
        if (!Utils.isEmpty(tracer.getUserIp())) {
            nested.setUserIp(tracer.getUserIp());
        }
        return nested;
    }

    /**
     * 开始一个调用链
     * @param traceId
     * @param rpcId
     * @param traceType
     * @return
     */
    public static Tracer startTrace(String traceId, String rpcId, TraceType traceType) {
        return startTrace(traceId, rpcId, traceType, null);
    }

    /**
     * 开始一个调用链
     * 用于服务端接收到Trace信息后，使用客户端传过来的traceId，如果已经存在一个Tracer，则不会新生成一个Tracer而是返回已存在的
     * @param traceId
     * @param rpcId 如果已经存在一个Tracer , 此参数无效
     * @param traceType
     * @return
     */
    public static Tracer startTrace(String traceId, String rpcId, TraceType traceType, String spanName) {
        // An unended tracer that has a traceId is reused even if the traceId differs. An ended
        // tracer is reused, with a warning, only for the same traceId, and then traceId must not
        // be null. Otherwise a new tracer replaces it.
        Tracer tracer = getCurrentTracer();
        if (tracer != null) {
            if (tracer.ended) {
                if (traceId.equals(tracer.traceId)) {
                    //一次调用链已经结束了，就记录一个警告日志
                    TraceLogger.log("[WARN] " + traceId + " ended");
                    return tracer;
                }
            } else {
                if (tracer.traceId != null) {
                    //如果已经存在调用链则返回，哪怕traceId不一样，这样才能确保调用链关联
                    return tracer;
                }
            }
        }
        if (rpcId == null) {
            rpcId = ROOT_RPC_ID;
        }
        tracer = new Tracer(traceId, rpcId, traceType);
        // Installing the tracer here also writes its ids to the MDC.
        setCurrentTracer(tracer);
        tracer.startTrace(spanName, Endpoint.SERVER);
        return tracer;
    }

    /**
     * 开始一个调用链
     * 用于服务端接收到Trace信息后，使用客户端传过来的traceId，如果已经存在一个Tracer，则不会新生成一个Tracer而是返回已存在的
     * @param traceId
     * @param rpcId 如果已经存在一个Tracer , 此参数无效
     * @param traceType
     * @return
     */
    public static Tracer startTraceAsync(String traceId, String rpcId, TraceType traceType, String spanName) {
        return startTrace(traceId, getAsyncRpcId(rpcId), traceType, spanName);
    }

    /**
     * Example: parent "0.1" gives "0.1._.<localIp>.<time>". Parent "0.1._" gives the same result,
     * because the "_" is not repeated. Null or empty parent gives "0._.<localIp>.<time>".
     */
    public static String getAsyncRpcId(String parentRpcId) {
        //parentRpcId如果以_结尾时则认为是一个异步调用,异步调用则一次需要生成一个服务凭证
        return String.format(parentRpcId != null && parentRpcId.endsWith("_") ? MSG_WITH_FORMAT : MSG_FORMAT, Utils.isEmpty(parentRpcId) ? ROOT_RPC_ID : parentRpcId, Utils.getLocalIp(), getAsyncTime());
    }

    public static String getAsyncTime() {
        //每个线程复用自己的SimpleDateFormat
        SimpleDateFormat dateFormatThread = dataFormatThreadLocal.get();
        if (dateFormatThread == null) {
            // Fields are not zero-padded and stop at seconds, so ids made in the same second from
            // the same parent and host are equal.
            dateFormatThread = new SimpleDateFormat("yy.M.d.H.m.s");
            dataFormatThreadLocal.set(dateFormatThread);
        }
        return dateFormatThread.format(Calendar.getInstance().getTime());
    }

    /**
     * 结束当前Trace调用链
     * 注意这个方法会将{@link ThreadLocal}中的{@link Tracer}清理掉
     * @param result
     * @param message
     */
    public static void endTrace(TraceStatus result, String message) {
        // The finally block clears the tracer and MDC even if ending the trace throws.
        try {
            Tracer currentTracer = getCurrentTracer();
            if (currentTracer == null) {
                return;
            }
            currentTracer.endTrace(result, message);
        } finally {
            setCurrentTracer(null);
        }
    }

    /**
     * 设置用户IP
     * @param userIp
     */
    public static void userIp(String userIp) {
        // An empty IP is ignored and any earlier IP is kept.
        if (Utils.isEmpty(userIp)) {
            return;
        }
        Tracer currentTracer = getCurrentTracer();
        if (currentTracer == null) {
            return;
        }
        currentTracer.setUserIp(userIp);
    }

    /**
     * 初始化文件输出器
     * @param logfilename
     * @param maxsize
     * @param async true=异步输出日志，false=同步输出日志
     * @return
     * @throws Exception
     */
    private static Appender init(String logfilename, int maxsize, boolean async) throws Exception {
        RollingAppender appender =new RollingAppender(logfilename, maxsize);
        // The thread is named "trace " plus the file name.
        if (async) {
            AsyncAppender asyncAppender = new AsyncAppender(2048, 0);
            asyncAppender.start(appender, "trace " + logfilename);
            return asyncAppender;
        } else {
            return appender;
        }
    }

    /**
     * Used when the parent rpcId already ends in "_".
     */
    public static final String MSG_WITH_FORMAT = "%s.%s.%s";
    public static final String MSG_FORMAT = "%s._.%s.%s";
}
