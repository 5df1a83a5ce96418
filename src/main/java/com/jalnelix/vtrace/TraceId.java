/*
 * Builds and decodes trace ids: a 16-byte record of a cycling sequence number, the current time in
 * milliseconds, the local IP bytes and the process id, written as hex. genTraceId fills a
 * per-thread buffer and hex-encodes it. parse reads the same layout back into a TraceId with
 * formatted time and IP text.
 */
package com.jalnelix.vtrace;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * traceId 生成
 * seq | time | ip | pid
 */
public class TraceId {

    static final byte[] IP_BYTES = Utils.ipToBytes(Utils.getLocalIp());
    static final byte[] PID = Utils.shortToBytes(getPid());
    /**
     * Shared by all threads; genTraceId cycles it through 1 to MAX.
     */
    static volatile AtomicInteger SEQ = new AtomicInteger(1);
    String ip;
    String time;
    int seq;
    int pid;

    public TraceId(String ip, String time, int seq, int pid) {
        this.ip = ip;
        this.time = time;
        this.seq = seq;
        this.pid = pid;
    }

    public String getTime() {
        return time;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TraceId{");
        sb.append("ip='").append(ip).append('\'');
        sb.append(", time='").append(time).append('\'');
        sb.append(", seq=").append(seq);
        sb.append(", pid=").append(pid);
        sb.append('}');
        return sb.toString();
    }

    private static ThreadLocal<ByteBuffer> BUFFER = new ThreadLocal<ByteBuffer>();
    final static int MAX = 8000;

    /**
     * 生成traceId
     */
    public static String genTraceId() {

        ByteBuffer buffer = BUFFER.get();
        if (buffer == null) {
            buffer = ByteBuffer.allocate(16);
            BUFFER.set(buffer);
        }

        int current;
        int next;

        while (true) {
            current = SEQ.get();
            // Returns current and stores its successor, wrapping after MAX. When current is 8000,
            // this id uses 8000 and the next id gets 1, so every seq fits in a short.
            next = current >= MAX ? 1 : current + 1;
            if (SEQ.compareAndSet(current, next)) {
                break;
            }
        }

        buffer.putShort((short) current);
        buffer.putLong(System.currentTimeMillis());
        buffer.put(IP_BYTES);
        buffer.put(PID);
        // flip resets the position to zero, so the next call on this thread overwrites the same 16
        // bytes instead of overflowing the buffer.
        buffer.flip();

        return Utils.toHexString(buffer.array());
    }

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
     */
    static ThreadLocal<SimpleDateFormat> FMT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    public int getSeq() {
        return seq;
    }

    public static TraceId parse(String traceId) {

        byte[] bytes = Utils.toHexBytes(traceId);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        // seq always fits a signed short. The pid was written as two unsigned bytes, so it is read
        // back unsigned, e.g. 40000 stays 40000.
        int seq = buffer.getShort();
        String time = FMT.get().format(buffer.getLong());
        String ip = Utils.intToIp(buffer.getInt());
        int pid = buffer.getShort() & 0xFFFF;

        return new TraceId(ip, time, seq, pid);
    }

    /**
     * Takes the number before @ in the runtime name. Above 65535, only its last four decimal
     * digits are kept (for example, 123456 becomes 3456), so it fits in two bytes.
     */
    private static short getPid() {
        int pid = Integer.valueOf(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);

        if (pid < 0) {
            pid = 0;
        }

        if (pid > 0xFFFF) {
            String strPid = Integer.toString(pid);
            strPid = strPid.substring(strPid.length() - 4, strPid.length());
            pid = Integer.parseInt(strPid);
        }

        return (short) pid;
    }


}
