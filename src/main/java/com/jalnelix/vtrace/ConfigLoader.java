/*
 * Keeps the shared Config current from a local properties file and an HTTP endpoint polled on a
 * schedule. load first applies the .conf file under the log root, then schedules a daemon task
 * that fetches remote properties immediately and every SLEEP milliseconds. A changed result is
 * logged, applied to CONFIG, kept as the last seen set and written back to .conf. The static
 * properties field holds the last applied set and is what each fetch is compared with, so an
 * unchanged remote set is skipped.
 */
package com.jalnelix.vtrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * 配置加载
 */
public class ConfigLoader {

    private static Config CONFIG = new Config();
    private static Properties properties = new Properties();

    private static String CONFIG_LOAD_URL = "http://trace-config.example/config/load?appName=" + Utils.getAppName();
    private static String REGISTER_URL = "http://trace-config.example/config/register/" +
            "appName?appName=" + Utils.getAppName() + "&v=" + Utils.VERSION;

    /**
     * Poll period in milliseconds (ten minutes). It is read only when load schedules the task, so
     * changing it later has no effect on a running schedule.
     */
    public static int SLEEP = 10 * 60 * 1000;

    /**
     * Each call creates a new scheduler thread, and the first remote fetch runs without delay.
     */
    static void load() {
        //加载本地文件
        loadLocal();
        ScheduledExecutorService scheduledExecutorService
                = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Vtrace-ConfigLoader");
                thread.setDaemon(true);
                return thread;
            }
        });
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                load(CONFIG_LOAD_URL);
            }
        }, 0, SLEEP, TimeUnit.MILLISECONDS);
    }

    static void register() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    get(REGISTER_URL, null);
                } catch (Exception e) {
                    // A failed registration is only logged and is not retried; the response body
                    // is ignored.
                    TraceLogger.log("register error " + REGISTER_URL);
                }
            }
        });

        thread.setDaemon(true);
        thread.start();

    }

    public static Config get() {
        return CONFIG;
    }

    /**
     * Loads straight into the shared properties, so a remote set identical to the file is later
     * treated as unchanged. A missing file leaves the defaults in place.
     */
    private static void loadLocal() {

        File file = new File(Utils.getLogRoot(), ".conf");
        if (!file.exists()) {
            return;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);

            properties.load(in);
            updateConfig(properties);
        } catch (Exception e) {
            TraceLogger.log("load local file error " + file);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads trace and sampling with defaults true and 1, then builds a fresh pattern list from
     * keys of the form sampling.N. For example, sampling.100=/a.*, /b gives two patterns at rate
     * 100 each, and blank items are skipped. A non-numeric suffix or a bad regex throws after
     * trace and sampling are already set, which leaves the old patterns in place.
     */
    private static void updateConfig(Properties properties) {
        CONFIG.setTrace(Boolean.valueOf(properties.getProperty("trace", "true")));
        CONFIG.setSampling(Integer.valueOf(properties.getProperty("sampling", "1")));

        List<Config.SamplingPattern> patterns = new ArrayList<Config.SamplingPattern>();
        Enumeration<?> enumeration = properties.propertyNames();
        // Properties gives its keys in no fixed order, so the order of patterns from different
        // keys, and with it which match wins in isSampled, is not fixed.
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();

            if (!key.startsWith("sampling.")) {
                continue;
            }

            //sampling 提取不同的采样率
            int sampling = Integer.valueOf(key.replace("sampling.", ""));
            String value = properties.getProperty(key);

            //采样列表
            for (String v : value.split(",")) {
                v = v.trim();
                if ("".equals(v)) {
                    continue;
                }
                patterns.add(new Config.SamplingPattern(Pattern.compile(v), sampling));
            }
        }

        CONFIG.setPatterns(patterns);
    }

    /**
     * Overwrites .conf with the given set, creating the file first if it is absent. Failures are
     * logged and not rethrown.
     */
    private static void updateLocal(Properties properties) {

        File file = new File(Utils.getLogRoot(), ".conf");

        FileOutputStream out = null;
        try {
            //初始化文件
            if (!file.exists()) {
                boolean created = file.createNewFile();
                if (!created) {
                    TraceLogger.log("create local file error " + file);
                    return;
                }
            }

            out = new FileOutputStream(file);
            properties.store(out, null);

        } catch (Exception e) {
            TraceLogger.log("load local file error " + file);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The shared properties are replaced only after updateConfig succeeds, so a set that fails to
     * apply is fetched and tried again on the next poll.
     */
    private static void load(String url) {

        try {
            Properties properties = new Properties();
            get(url, properties);

            // Properties equality compares all key-value pairs, so any added, removed or changed
            // entry counts as a change.
            if (properties.equals(ConfigLoader.properties)) {
                TraceLogger.log("config not modify");
                return;
            }

            StringWriter writer = new StringWriter();
            properties.store(writer, null);
            TraceLogger.log(String.format("load %s\n%s", url, writer.toString()));

            updateConfig(properties);
            ConfigLoader.properties = properties;
            updateLocal(properties);
        } catch (Exception e) {
            TraceLogger.log("load config error " + url + " msg: " + e.getMessage());
        }
    }

    /**
     * Sends a GET with one-second connect and read timeouts and, when properties is non-null,
     * loads the response body into it. Error responses surface as exceptions from getInputStream.
     */
    private static void get(String url, Properties properties) throws Exception {
        HttpURLConnection connection = null;
        InputStream in = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.setRequestMethod("GET");
            connection.connect();
            in = connection.getInputStream();

            if (properties != null && in != null) {
                properties.load(in);
            }
        } finally {
            if (in != null) {
                in.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
