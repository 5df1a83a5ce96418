/*
 * Status codes written into trace lines, with tables from code to status and from code to name
 * filled once when the enum loads.
 */
package com.jalnelix.vtrace;

import java.util.HashMap;
import java.util.Map;

public enum TraceStatus {
    OK(0), ERROR(1), ALARM(2),TIMEOUT(3);

    public int code;

    private static Map<Integer, String> map = new HashMap<>();
    private static Map<Integer, TraceStatus> statusMap = new HashMap<>();

    static {
        for (TraceStatus result : TraceStatus.values()) {
            map.put(result.code, result.name());
            statusMap.put(result.code, result);
        }
    }

    private TraceStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static Map<Integer, String> getMap() {
        return map;
    }

    /**
     * Returns null for a code not listed, such as 4.
     */
    public static TraceStatus parse(int code) {
        return statusMap.get(code);
    }
}
