// Stand-in for the outside instrumentation agent's port registry (no registry serves it).
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZohoWmsStatsAdapter {

    private static final Map<Integer, String> PORTS = new ConcurrentHashMap<>();

    public static void registerPort(int port, String scope, String protocol) {
        PORTS.put(port, scope + "/" + protocol);
    }
}
