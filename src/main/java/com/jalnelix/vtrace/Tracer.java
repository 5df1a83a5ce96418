/*
 * Holds one span of a trace: ids, type, timing, local and remote status, size, message and
 * business data. startTrace starts it, and endTrace writes it once through TraceLog.build and
 * TraceLogger when it is sampled. newChildTrace derives a child with the next numbered rpc id. A
 * tracer without a trace id is untraced: its children are untraced too, and nothing it ends is
 * written.
 */
package com.jalnelix.vtrace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Tracer {

    final String traceId;
    String rpcId;
    TraceType traceType;
    String traceName;
    Endpoint endpoint;
    TraceStatus status;
    TraceStatus remoteStatus;
    String remoteIp;
    String message;
    int size;
    long startTime;
    long endTime;
    boolean sampled = true;
    /**
     * Synchronized, as a tracer handed to other threads can be recorded on from several at once.
     */
    Map<String, Object> bizData = Collections.synchronizedMap(new HashMap<String, Object>());
    boolean ended = false;
    boolean alarm;
    /**
     * Atomic, so children created concurrently each get a distinct number.
     */
    final AtomicInteger childRpcSeq = new AtomicInteger(0);
    String userIp;

    public final static String ALARM = "alarm";
    final static String TIME = "time";
    final static String TRACE_ID = "traceId";
    final static String APP_NAME = "appName";
    final static String ASYNC_SUFFIX = "._";

    public Tracer() {
        this.remoteStatus = TraceStatus.OK;
        traceId = null;
    }

    public Tracer(String traceId, String rpcId) {
        this.remoteStatus = TraceStatus.OK;
        this.traceId = traceId;
        this.rpcId = rpcId;
    }

    public Tracer(String traceId, String rpcId, TraceType traceType) {
        this.remoteStatus = TraceStatus.OK;
        this.traceId = traceId;
        this.rpcId = rpcId;
        this.traceType = traceType;
    }

    public Tracer startTrace(String traceName, Endpoint endpoint) {
        this.traceName = traceName;
        this.startTime = System.currentTimeMillis();
        this.endpoint = endpoint;
        return this;
    }

    public Tracer setTraceName(String traceName) {
        this.traceName = traceName;
        return this;
    }

    /**
     * OK is ignored, so a failure is never reset to OK, while a later non-OK status replaces an
     * earlier one.
     */
    public Tracer remoteStatus(TraceStatus status) {
        if (status != TraceStatus.OK) {
            this.remoteStatus = status;
        }
        return this;
    }

    public Tracer remoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
        return this;
    }

    /**
     * A non-OK local status comes first, then a non-OK remote status. Local OK with remote TIMEOUT
     * gives TIMEOUT; local ERROR with remote TIMEOUT gives ERROR.
     */
    public TraceStatus getStatus() {
        if (this.status != null && this.status != TraceStatus.OK) {
            return this.status;
        }
        if (this.remoteStatus != TraceStatus.OK) {
            return this.remoteStatus;
        }
        return TraceStatus.OK;
    }

    public Tracer record(String name, String value) {
        if (ended) { // records after endTrace are ignored
            return this;
        }
        this.bizData.put(name, value);
        return this;
    }

    public Tracer sampled(boolean sampled) {
        this.sampled = sampled;
        return this;
    }

    public boolean isSampled() {
        return this.sampled;
    }

    /**
     * Also makes TraceLog.build write ALARM as the status, and this message is kept over the one
     * passed to endTrace.
     */
    public Tracer alarm(String message) {
        this.alarm = true;
        this.message = message;
        record(ALARM, message);
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRpcId() {
        return rpcId;
    }

    public Tracer size(int size) {
        this.size = size;
        return this;
    }

    public void endTrace(TraceStatus status, String message) {
        if (this.ended) {  // avoid duplicate call endTrace
            TraceLogger.log("[WARN] " + traceId + " ended yet");
            return;
        }
        this.ended = true;
        // Set before the check too, so a local failure is written even when not sampled, and
        // getStatus reports it to the caller's span.
        this.status = status;
        if (!isTraceSampled()) {
            return;
        }
        this.endTime = System.currentTimeMillis();
        if (this.message == null) {
            this.message = message;
        }
        TraceLogger.trace(TraceLog.build(this));
        // Written only if something was recorded. Time, trace id and app name are added just
        // before writing.
        if (!this.bizData.isEmpty()) {
            this.bizData.put(TIME, startTime);
            this.bizData.put(TRACE_ID, traceId);
            this.bizData.put(APP_NAME, Utils.getAppName());
            TraceLogger.record(startTime + " " + TraceLog.buildRecord(bizData));
        }
    }

    /**
     * Failures are written even when not sampled. An untraced span, or one whose startTime is
     * still 0, is never written.
     */
    private boolean isTraceSampled() {
        if (traceId == null || startTime == 0) {
            return false;
        }
        if (getStatus() != TraceStatus.OK) { // trace failure
            return true;
        }
        return this.sampled;
    }

    /**
     * "0.1" gets the children "0.1.1", "0.1.2" and so on. Numbers stop at 127, the largest signed
     * byte, and the 128th child and any after it are untraced.
     */
    public Tracer newChildTrace(TraceType type) {
        if (this.traceId == null) {
            return new Tracer(); // no trace id, child is not traced
        }
        int seq = this.childRpcSeq.incrementAndGet();
        if (seq > Byte.MAX_VALUE) {
            TraceLogger.log("child seq gt 127 and ignored");
            return new Tracer(); // if child rpc-id are full, drop childTrace
        }
        String rpcId = this.rpcId + "." + seq;
        return new Tracer(this.traceId, rpcId, type);
    }

    /**
     * "0.1" gives "0.1._", which TraceLog.async detects.
     */
    public String getAsyncRpcId() {
        return this.rpcId + ASYNC_SUFFIX;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }
}
