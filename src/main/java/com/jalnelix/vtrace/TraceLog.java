/*
 * Turns one finished Tracer into a single text line, and reads such data back into TraceLog
 * objects. build writes four space-separated fields (start time, trace id, rpc id, endpoint
 * ordinal), then '|'-separated fields starting with the format version. parse(byte[], long,
 * String) takes the id fields from a binary row key and the start time as an argument, and splits
 * only the '|' part. buildRpcId and parseRpcId move rpc ids between dotted text and one byte per
 * segment, and getParentId, async, marginLeft and width work on the parsed record.
 */
package com.jalnelix.vtrace;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;

public class TraceLog {
    static final int VERSION = 1;
    static final int VERSION2 = 2;
    static final String SPLIT = "|";
    static final String R_SPLIT = "_";
    static final String SPLIT_REG = "\\|";
    static final String SPACE = " ";
    private static final long serialVersionUID = 6561718182684145750L;
    private String traceId;
    private int version;
    private String rpcId;
    private long start;
    private TraceType traceType;
    private Endpoint endpoint;
    private String traceName;
    private String appName;
    private String localIp;
    private String remoteIp;
    private TraceStatus status;
    private int size;
    private int span;
    private String message;
    private String userIp;

    /**
     * trimNull writes each missing text field as "-", and each free-text field passes through
     * replaceSplit before its separator is added. The span field is endTime minus startTime, so
     * 1000 to 1250 gives 250.
     */
    public static String build(Tracer tracer) {
        StringBuilder sb = new StringBuilder();
        sb.append(tracer.startTime).append(SPACE);
        sb.append(tracer.traceId).append(SPACE);
        sb.append(tracer.rpcId).append(SPACE);
        sb.append(tracer.endpoint.ordinal()).append(SPACE);
        sb.append(VERSION2).append(SPLIT);
        sb.append(tracer.traceType.type).append(SPLIT);
        sb.append(replaceSplit(trimNull(tracer.traceName))).append(SPLIT);
        sb.append(replaceSplit(Utils.getAppName())).append(SPLIT);
        sb.append(replaceSplit(Utils.getLocalIp())).append(SPLIT);
        sb.append(replaceSplit(trimNull(tracer.remoteIp))).append(SPLIT);
        // An alarm overrides the status merged from local and remote, so the line carries ALARM
        // (2) even if the call succeeded.
        sb.append(tracer.alarm ? TraceStatus.ALARM.code : tracer.getStatus().code).append(SPLIT);
        sb.append(tracer.size).append(SPLIT);
        sb.append(tracer.endTime - tracer.startTime).append(SPLIT);
        sb.append(replaceSplit(trimNull(tracer.message))).append(SPLIT);
        sb.append(replaceSplit(trimNull(tracer.getUserIp())));
        return sb.toString();
    }

    public static String replaceSplit(String str) {
        return Utils.replaceTraceSplit(str);
    }

    /**
     * The row key must be 18 trace-id bytes, then one byte used as an Endpoint ordinal, then one
     * byte per rpc-id segment. value is the '|' part of a build line: fields 0 to 9 are always
     * read, and field 10 (user ip) only from version 2 on, so a ten-field version 1 value still
     * parses. A non-numeric number field prints what was parsed so far and returns null.
     */
    public static TraceLog parse(byte[] rowKey, long timestamp, String value) {
        TraceLog log = new TraceLog();
        try {
            log.start = timestamp;
            ByteBuffer buffer = ByteBuffer.wrap(rowKey);
            byte[] tid = new byte[18];
            buffer.get(tid);
            log.traceId = getTraceId(tid);
            log.endpoint = Endpoint.values()[buffer.get()];
            byte[] rpcId = new byte[buffer.remaining()];
            buffer.get(rpcId);
            log.rpcId = parseRpcId(rpcId);
            String[] v = value.split(SPLIT_REG);
            log.version = Integer.valueOf(v[0]);
            log.traceType = TraceType.parse(Integer.valueOf(v[1]));
            log.traceName = v[2];
            log.appName = v[3];
            log.localIp = v[4];
            log.remoteIp = v[5];
            log.status = TraceStatus.parse(Integer.valueOf(v[6]));
            log.size = Integer.valueOf(v[7]);
            log.span = Integer.valueOf(v[8]);
            log.message = v[9];
            if (log.version >= VERSION2) {
                log.userIp = v[10];
            }
            return log;
        } catch (NumberFormatException e) {
            System.out.println("scan err,traceId:" + log.getTraceId() + ",ep:" + log.getEndpoint() + ",rpc:" + log.getRpcId() + ",value:" + value + ",e:" + e);
            return null;
        }
    }

    /**
     * Reads a row key in text form. Its first 4 characters are decimal digits that become a short,
     * and Utils.toBytesBinary turns the rest into bytes. That short plus the next 8, 4 and 2 bytes
     * make the 16-byte trace id, printed as hex in the same layout getTraceId produces. The next
     * byte is the endpoint, and each byte after it is one rpc-id segment.
     */
    public static TraceLog parse(String rowKey) {
        short s = Short.parseShort(rowKey.substring(0, 4));
        byte[] bytes = Utils.toBytesBinary(rowKey.substring(4));
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        ByteBuffer traceIdBuf = ByteBuffer.allocate(16);
        traceIdBuf.putShort(s);
        traceIdBuf.putLong(buffer.getLong());
        traceIdBuf.putInt(buffer.getInt());
        traceIdBuf.putShort(buffer.getShort());
        traceIdBuf.flip();
        TraceLog traceLog = new TraceLog();
        traceLog.setTraceId(Utils.toHexString(traceIdBuf.array()));
        traceLog.setEndpoint(Endpoint.parse(buffer.get()));
        byte[] rpcIdBytes = new byte[buffer.remaining()];
        buffer.get(rpcIdBytes, 0, buffer.remaining());
        traceLog.setRpcId(parseRpcId(rpcIdBytes));
        return traceLog;
    }

    /**
     * The first 4 bytes are digit text parsed as a short and written as its 2 bytes in hex, and
     * the remaining bytes follow in hex. 18 input bytes therefore give 16 bytes of hex. Non-digit
     * text in the first 4 bytes throws NumberFormatException, which the byte-array parse catches.
     */
    public static String getTraceId(byte[] bytes) {
        byte[] seqBytes = new byte[4];
        byte[] tid = new byte[bytes.length - 4];
        for (int i = 0; i < bytes.length; i++) {
            if (i < 4) {
                seqBytes[i] = bytes[i];
            } else {
                tid[i - 4] = bytes[i];
            }
        }
        return String.format("%s%s", Utils.toHexString(Utils.shortToBytes(Short.parseShort(new String(seqBytes)))), Utils.toHexString(tid));
    }

    /**
     * Each byte becomes one segment: the '_' byte stays '_', and other bytes print as unsigned 0
     * to 255, so -56 prints 200. Bytes {0, 1, '_'} give "0.1._", with the last dot added by the
     * loop cut off by the substring.
     */
    public static String parseRpcId(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == '_') {
                sb.append('_');
            } else {
                if (b < 0) {
                    sb.append(b + 256);
                } else {
                    sb.append(b);
                }
            }
            sb.append(".");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Inverse of parseRpcId: "0.1._" gives {0, 1, '_'}. The cast stores a segment of 200 as byte
     * -56, which parseRpcId reads back as 200.
     */
    public static byte[] buildRpcId(String rpcId) {
        String[] v = rpcId.split("\\.");
        byte[] bytes = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            if (R_SPLIT.equals(v[i])) {
                bytes[i] = '_';
            } else {
                bytes[i] = (byte) Integer.parseInt(v[i]);
            }
        }
        return bytes;
    }

    /**
     * Writes a JSON-style object. Keys and String values are quoted after Utils.replaceTraceSplit,
     * and other values use String.valueOf. Each entry ends with a comma, and the last comma is
     * replaced by the closing brace, for example {"a":"x","time":5}.
     */
    public static String buildRecord(Map<String,Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String,Object> entry = it.next();
            sb.append("\"").append(Utils.replaceTraceSplit(entry.getKey())).append("\":");
            if (entry.getValue() instanceof String) {
                sb.append("\"").append(Utils.replaceTraceSplit((String) entry.getValue())).append("\"");
            } else {
                sb.append(String.valueOf(entry.getValue()));
            }
            sb.append(",");
        }
        return sb.replace(sb.length() - 1, sb.length(), "}").toString();
    }

    private static String trimNull(String obj) {
        return obj == null ? "-" : obj;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public TraceType getTraceType() {
        return traceType;
    }

    public void setTraceType(TraceType traceType) {
        this.traceType = traceType;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setStatus(TraceStatus status) {
        this.status = status;
    }

    public String getTraceName() {
        return traceName;
    }

    public void setTraceName(String traceName) {
        this.traceName = traceName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public TraceStatus getStatus() {
        return status;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSpan() {
        return span;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getRpcId() {
        return rpcId;
    }

    /**
     * Drops the last segment, so "0.1.2" has the parent "0.1". The root id gives null.
     */
    public String getParentId() {
        return Vtrace.ROOT_RPC_ID.equals(rpcId) ? null : rpcId.substring(0, rpcId.lastIndexOf("."));
    }

    public void setRpcId(String rpcId) {
        this.rpcId = rpcId;
    }

    /**
     * Offset from rootStart as a percentage of total, using long division before the double
     * conversion. 300 ms after the root with a total of 1000 gives 30. 5 ms gives 0, which is
     * raised to 1, and a total of zero or less gives 0.
     */
    public double marginLeft(long rootStart, int total) {
        if (total <= 0) {
            return 0D;
        }
        double i = (start - rootStart) * 100L / total;
        return i < 1 ? 1D : i;
    }

    /**
     * span 250 of 1000 gives 25 by int division. Results under 1 become 1, and a total of zero or
     * less gives 0.
     */
    public double width(int total) {
        if (total <= 0) {
            return 0D;
        }
        double i = span * 100 / total;
        return i < 1 ? 1D : i;
    }

    /**
     * True when a segment is '_', as Tracer.getAsyncRpcId adds.
     */
    public boolean async() {
        return rpcId.contains(R_SPLIT);
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }
}
