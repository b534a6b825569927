/*
 * Pairs a driver session with the service and keyspace it was opened for; the two names only feed
 * toString, which DatastaxManager logs for each new session.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.datastax.driver.core.Session;

/**
 * A driver session bound to one keyspace, opened for one service by DatastaxManager.
 */
public class DatastaxSession {

    private final String serviceName;
    private final String keyspace;
    private final Session session;

    DatastaxSession(String serviceName, String keyspace, Session session) {
        this.serviceName = serviceName;
        this.keyspace = keyspace;
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public String toString() {
        return "DatastaxSession[service=" + serviceName + ", keyspace=" + keyspace + "]";
    }
}
