/*
 * Executes a driver statement on a service's session.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Statement;

/**
 * Runs driver statements on a DatastaxSession.
 */
public class QueryExecutor {

    public static ResultSet execute(DatastaxSession session, Statement statement) throws Exception {
        // A null session becomes a checked Exception rather than a NullPointerException.
        if (session == null) {
            throw new Exception("Cassandra session not initialised");
        }
        return session.getSession().execute(statement);
    }
}
