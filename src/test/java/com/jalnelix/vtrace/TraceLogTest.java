package com.jalnelix.vtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Reading stored spans.
 */
public class TraceLogTest {
    // seq 12, millis 1700000000000, ip 10.0.0.1, pid 4321
    private static final String TRACE_ID = "000c0000018bcfe568000a00000110e1";
    private static final String ROW_TEXT = "0012\\x00\\x00\\x01\\x8B\\xCF\\xE5h\\x00\\x0A\\x00\\x00\\x01\\x10\\xE1\\x01\\x00\\x01_";

    private static byte[] rowKey() {
        ByteBuffer key = ByteBuffer.allocate(22);
        key.put("0012".getBytes());
        key.putLong(1700000000000L);
        key.put(new byte[]{10, 0, 0, 1});
        key.putShort((short) 4321);
        key.put((byte) Endpoint.SERVER.value);
        key.put(TraceLog.buildRpcId("0.1._"));
        return key.array();
    }

    @Test
    public void parsesStoredRowsOfBothVersions() {
        TraceLog v2 = TraceLog.parse(rowKey(), 5L, "2|1|/x|app|1.1.1.1|2.2.2.2|1|10|250|msg|3.3.3.3");
        assertEquals(TRACE_ID, v2.getTraceId());
        assertEquals(Endpoint.SERVER, v2.getEndpoint());
        assertEquals("0.1._", v2.getRpcId());
        assertTrue(v2.async());
        assertEquals("0.1", v2.getParentId());
        assertEquals(TraceType.HTTP, v2.getTraceType());
        assertEquals("/x", v2.getTraceName());
        assertEquals("2.2.2.2", v2.getRemoteIp());
        assertEquals(TraceStatus.ERROR, v2.getStatus());
        assertEquals(250, v2.getSpan());
        assertEquals("3.3.3.3", v2.getUserIp());

        TraceLog v1 = TraceLog.parse(rowKey(), 5L, "1|0|/y|app|1.1.1.1|-|0|0|3|-");
        assertEquals(1, v1.getVersion());
        assertEquals(TraceType.ROOT, v1.getTraceType());
        assertNull(v1.getUserIp());

        assertNull(TraceLog.parse(rowKey(), 5L, "2|x|/x|app|1.1.1.1|-|0|0|3|-|-"));

        TraceLog fromText = TraceLog.parse(ROW_TEXT);
        assertEquals(TRACE_ID, fromText.getTraceId());
        assertEquals(Endpoint.SERVER, fromText.getEndpoint());
        assertEquals("0.1._", fromText.getRpcId());
    }

    @Test
    public void rpcIdsLayoutAndRecords() {
        assertEquals("0.200.3", TraceLog.parseRpcId(TraceLog.buildRpcId("0.200.3")));
        TraceLog log = new TraceLog();
        log.setRpcId("0");
        assertNull(log.getParentId());
        assertFalse(log.async());

        log.setStart(1030);
        log.setSpan(5);
        assertEquals(15D, log.marginLeft(1000, 200), 0D);
        assertEquals(1D, log.width(1000), 0D);
        assertEquals(0D, log.width(0), 0D);

        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("k", "a|b");
        record.put("n", 3);
        assertEquals("{\"k\":\"a/b\",\"n\":3}", TraceLog.buildRecord(record));
    }
}
