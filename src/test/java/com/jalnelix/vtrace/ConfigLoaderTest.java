package com.jalnelix.vtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Sampling settings from the local file and the config server, reached through the proxy
 * properties.
 */
public class ConfigLoaderTest {
    private static final String FIRST = "sampling=5\nsampling.0=/ping\n";
    private static final AtomicReference<String> body = new AtomicReference<String>(FIRST);
    private static final AtomicReference<String> registered = new AtomicReference<String>();
    private static HttpServer server;
    private static File root = new File("target/vtrace-logs/config");

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config/load", exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/config/register", exchange -> {
            registered.set(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("vtrace.logRoot", root.getPath());
        root.mkdirs();
        Files.write(new File(root, ".conf").toPath(), FIRST.getBytes(StandardCharsets.UTF_8));
        new File(root, "vtrace-client.log").delete();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void settingsComeFromTheFileThenFromTheServer() throws Exception {
        Vtrace.getTraceId(); // starts the library
        TestLogs.line("vtrace-client.log", "config not modify");
        Config config = ConfigLoader.get();
        assertEquals(5, config.getSampling());
        assertEquals(1, config.getPatterns().size());
        assertEquals(0, config.getPatterns().get(0).getSampling());
        assertTrue(config.isTrace());
        for (int i = 0; i < 60 && registered.get() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("http://trace-config.example/config/register/appName?appName=vtrace-test&v=" + Utils.VERSION,
                registered.get());

        body.set("trace=false\nsampling=10\n");
        ConfigLoader.load(); // the next poll
        Properties saved = new Properties();
        for (int i = 0; i < 60 && !"10".equals(saved.getProperty("sampling")); i++) {
            Thread.sleep(50); // the settings are applied, then saved
            try (InputStream in = new FileInputStream(new File(root, ".conf"))) {
                saved.load(in);
            }
        }
        assertEquals(10, config.getSampling());
        assertFalse(config.isTrace());
        assertTrue(config.getPatterns().isEmpty());
        assertEquals("10", saved.getProperty("sampling"));
        assertEquals("false", saved.getProperty("trace"));
    }

    @Test
    public void isSampledRules() {
        Config config = new Config();
        assertFalse(config.isSampled("/x", null));
        assertTrue(config.isSampled("/x", "id"));
        assertFalse(config.isSampled("/health", "id"));
        config.setPatterns(Arrays.asList(new Config.SamplingPattern(Pattern.compile("/api/.*"), 0),
                new Config.SamplingPattern(Pattern.compile("/vip/.*"), 1)));
        assertFalse(config.isSampled("/api/a", "id"));
        config.setSampling(0);
        assertFalse(config.isSampled("/x", "id"));
        assertTrue(config.isSampled("/vip/a", "id"));
    }
}
