/*
 * Names the two call sides, client and server, each with an int code; parse turns a code back into
 * its constant.
 */
package com.jalnelix.vtrace;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件点
 */
public enum Endpoint {
    /**
     * 客户端
     */
    CLIENT(0),

    /**
     * 服务端
     */
    SERVER(1);

    private static Map<Integer, Endpoint> map = new HashMap<Integer, Endpoint>();

    static {
        for (Endpoint endpoint : Endpoint.values()) {
            map.put(endpoint.value, endpoint);
        }
    }

    public static Map<Integer, Endpoint> getMap() {
        return map;
    }

    /**
     * Returns null for an unknown code.
     */
    public static Endpoint parse(int value) {
        return map.get(value);
    }

    Endpoint(int value) {
        this.value = value;
    }

    public int value;
}
