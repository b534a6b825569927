/*
 * Builds the schema statements for the day log tables with the DataStax driver's SchemaBuilder and
 * runs them through QueryExecutor. It finds which tables exist by reading the driver's metadata
 * for the session's logged-in keyspace. A caller builds a statement with one method and passes it
 * to the matching run method.
 */
package com.adventnet.wms.servercommon.components.logging.util;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The per-day log tables wmslog_day<days since the epoch>: one row per server event, keyed by the
 * server and ordered by time.
 */
public class CassandraUtil {

    /**
     * Partition key server puts one server's events together, and clustering column logtime, a
     * timeuuid, orders them by time within it. ifNotExists lets a repeated create pass.
     */
    public static RegularStatement createWMSLogTableStatement(String keyspace, String cfname) {
        return SchemaBuilder.createTable(keyspace, cfname).ifNotExists()
                .addPartitionKey("server", DataType.text())
                .addClusteringColumn("logtime", DataType.timeuuid())
                .addColumn("module", DataType.text())
                .addColumn("message", DataType.text());
    }

    /**
     * Runs the statement only when the session's keyspace has no table of that name.
     */
    public static void createUniqueTable(String cfname, DatastaxSession session, RegularStatement statement) throws Exception {
        // getTable gives null for an unknown name, and that is the only case that runs the
        // statement.
        if (getKeyspace(session).getTable(cfname) == null) {
            QueryExecutor.execute(session, statement);
        }
    }

    public static RegularStatement deleteTableStatement(String keyspace, String cfname) {
        // IF EXISTS makes dropping a missing table a no-op rather than an error.
        return SchemaBuilder.dropTable(keyspace, cfname).ifExists();
    }

    public static void deleteTable(String cfname, DatastaxSession session, RegularStatement statement) throws Exception {
        QueryExecutor.execute(session, statement);
    }

    /**
     * The log tables that exist from days ago to days ahead of today, under "Tables".
     */
    public static Hashtable getTablesList(DatastaxSession session, int days) {
        // Integer division by the milliseconds in a day gives the UTC day number that the table
        // names carry.
        long today = System.currentTimeMillis() / 86400000;
        KeyspaceMetadata keyspace = getKeyspace(session);
        ArrayList<String> tables = new ArrayList<>();
        // Checks 2*days+1 names: with days 2 and today 19000 it tests wmslog_day18998 through
        // wmslog_day19002 in order. A negative days checks none and gives an empty list.
        for (long day = today - days; day <= today + days; day++) {
            if (keyspace.getTable("wmslog_day" + day) != null) {
                tables.add("wmslog_day" + day);
            }
        }
        Hashtable result = new Hashtable();
        result.put("Tables", tables);
        return result;
    }

    private static KeyspaceMetadata getKeyspace(DatastaxSession session) {
        // Uses the keyspace the session logged into, so a session bound to another keyspace sees
        // other tables.
        return session.getSession().getCluster().getMetadata().getKeyspace(session.getSession().getLoggedKeyspace());
    }
}
