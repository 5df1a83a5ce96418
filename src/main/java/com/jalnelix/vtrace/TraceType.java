/*
 * Numbered call kinds written as the type field of a trace line. parse maps a number back to its
 * kind and returns null for an unlisted number.
 */
package com.jalnelix.vtrace;

import java.util.HashMap;
import java.util.Map;

public enum TraceType {
    ROOT(0), HTTP(1), DUBBO(2), VDDS(3), JALNELIX_MQ(4), REDIS(5), SEARCH(6), INNER(7);

    public int type;

    private static Map<Integer, TraceType> map = new HashMap<Integer, TraceType>();

    static {
        for (TraceType traceType : TraceType.values()) {
            map.put(traceType.type, traceType);
        }
    }

    private TraceType(int type) {
        this.type = type;
    }

    public static Map<Integer, TraceType> getMap() {
        return map;
    }

    public static TraceType parse(int type) {
        return map.get(type);
    }
}
