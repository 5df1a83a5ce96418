package com.jalnelix.vtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Outgoing HTTP calls through TracedHttpClient.
 */
public class TracedHttpClientTest {
    private static HttpServer server;
    private static String base;
    private static final Map<String, String> headers = new ConcurrentHashMap<String, String>();
    private static final TracedHttpClient client = new TracedHttpClient(HttpClients.createDefault());

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            for (String name : new String[]{"X-Trace-Id", "X-Trace-RpcId", "X-Trace-Sampled", "X-Trace-UserIp"}) {
                headers.put(name, String.valueOf(exchange.getRequestHeaders().getFirst(name)));
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/remote-failed")) {
                exchange.getResponseHeaders().add("X-Trace-Status", "1");
            }
            byte[] body = "hello".getBytes("UTF-8");
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void callCarriesHeadersAndWritesChildSpan() throws Exception {
        String traceId = startRoot();
        EntityUtils.consume(client.execute(new HttpGet(base + "/ok?q=1")).getEntity());
        Vtrace.endTrace(TraceStatus.OK, null);

        assertEquals(traceId, headers.get("X-Trace-Id"));
        assertEquals("0.1", headers.get("X-Trace-RpcId"));
        assertEquals("true", headers.get("X-Trace-Sampled"));
        assertEquals("10.0.0.9", headers.get("X-Trace-UserIp"));
        String[] f = TestLogs.span(traceId, "0.1");
        assertEquals("0", f[3]); // CLIENT
        assertEquals("1", f[5]); // HTTP
        assertEquals(base + "/ok", f[6]);
        assertEquals("127.0.0.1", f[9]);
        assertEquals("0", f[10]);
        assertEquals("5", f[11]);
        assertEquals("200", f[13]);
        assertEquals("10.0.0.9", f[14]);
    }

    @Test
    public void failuresMarkChildAndCallerSpans() throws Exception {
        for (String path : new String[]{"/fail", "/remote-failed"}) {
            String traceId = startRoot();
            EntityUtils.consume(client.execute(new HttpGet(base + path)).getEntity());
            Vtrace.endTrace(TraceStatus.OK, null);
            assertEquals(path, "1", TestLogs.span(traceId, "0.1")[10]);
            assertEquals(path, "1", TestLogs.span(traceId, "0")[10]);
        }

        // an unsampled caller is still written once its call fails
        String traceId = startRoot();
        Vtrace.getCurrentTracer().sampled(false);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            client.execute(new HttpGet("http://127.0.0.1:" + port + "/refused"));
            fail("connection should be refused");
        } catch (IOException expected) {
            Vtrace.endTrace(TraceStatus.OK, null);
            String[] f = TestLogs.span(traceId, "0.1");
            assertEquals("1", f[10]);
            assertEquals(expected.getClass().getName(), f[13]);
            assertEquals("1", TestLogs.span(traceId, "0")[10]);
        }
    }

    @Test
    public void handlerFormsWithoutHostReturnTheHandlersResult() throws Exception {
        String traceId = startRoot();
        assertEquals("hello", client.execute(new HttpGet(base + "/a"), new BasicResponseHandler()));
        HttpClientContext context = HttpClientContext.create();
        assertEquals("hello", client.execute(new HttpGet(base + "/b"), new BasicResponseHandler(), context));
        Vtrace.endTrace(TraceStatus.OK, null);

        assertEquals("127.0.0.1", context.getTargetHost().getHostName());
        for (String[] f : new String[][]{TestLogs.span(traceId, "0.1"), TestLogs.span(traceId, "0.2")}) {
            assertEquals("127.0.0.1", f[9]);
            assertEquals("0", f[10]);
        }
        assertEquals(base + "/b", TestLogs.span(traceId, "0.2")[6]);
        assertNull(Vtrace.getTraceId());
    }

    private static String startRoot() {
        String traceId = TraceId.genTraceId();
        Vtrace.startTrace(traceId, null, TraceType.ROOT, "/root");
        Vtrace.userIp("10.0.0.9");
        return traceId;
    }
}
