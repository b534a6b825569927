/*
 * Holds one pool's settings, set by chained calls that return the same object, and hands itself to
 * WCPDispatcher on create. The dispatcher reads the package-private fields on every send.
 */
package com.adventnet.wms.servercommon.components.net;

/**
 * A named pool towards the servers of a peer cluster. Its data messages go to the listener that
 * the receiving server registered for the pool's context.
 */
public class WCPConnPoolConfig {

    final String poolName;
    final String servertype;
    final String peerServertype;
    final String peerCluster;
    /**
     * The path segment of data messages sent through the pool, and the only field that changes
     * after construction.
     */
    String context;

    public WCPConnPoolConfig(String poolName, String servertype, String peerServertype, String peerCluster) {
        this.poolName = poolName;
        this.servertype = servertype;
        this.peerServertype = peerServertype;
        this.peerCluster = peerCluster;
        // Defaults to the pool name, so a pool without setContext sends to the listener registered
        // under its own name.
        this.context = poolName;
    }

    public WCPConnPoolConfig setContext(String context) {
        this.context = context;
        return this;
    }

    /**
     * Each send opens its connection anew, so a pool always reconnects.
     */
    public WCPConnPoolConfig enableAR(boolean autoReconnect) {
        return this;
    }

    /**
     * Sends go through the JDK's HTTP client whatever the client kind.
     */
    public WCPConnPoolConfig setClientAsNIO() {
        return this;
    }

    /**
     * Creates the pool: 0, or -1 when WCP is not up.
     */
    public int create() {
        return WCPDispatcher.createWCPConnPool(this);
    }
}
