/*
 * Opens one Cassandra cluster connection per process, lazily, and hands out one DatastaxSession
 * per service name. The first initialize loads conf/cassandra.properties through ServerUtil,
 * builds the cluster and runs the keyspace script, and only then keeps the cluster. Later calls
 * reuse that cluster and just connect sessions to a keyspace. getDatacenter and server reflect the
 * file only once that first attempt has loaded it.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.ServerUtil;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The connection to Cassandra, set in conf/cassandra.properties under the server home
 * (contactpoints, port, datacenter, server). On the first connection the keyspaces of
 * cassandra/keyspaces.cql are made.
 */
public class DatastaxManager {

    private static final Logger LOGGER = Logger.getLogger(DatastaxManager.class.getName());
    private static final Map<String, DatastaxSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Empty until getCluster loads the file, so getDatacenter answers "datacenter1" before the
     * first connection.
     */
    private static Properties conf = new Properties();
    private static Cluster cluster;

    /**
     * The server part of row keys (see WMSBaseCF), or null.
     */
    public static String server;

    /**
     * The session of a service on its keyspace; an open one is reused unless forceNew.
     */
    public static synchronized DatastaxSession initialize(String serviceName, String keyspace, boolean forceNew) throws Exception {
        DatastaxSession session = SESSIONS.get(serviceName);
        // The method is synchronized, so two services asking at once never build two clusters.
        // With forceNew, a fresh session replaces the stored one under the same service name.
        if (session == null || forceNew) {
            session = new DatastaxSession(serviceName, keyspace, getCluster().connect(keyspace));
            SESSIONS.put(serviceName, session);
            LOGGER.info("Cassandra session opened: " + session);
        }
        return session;
    }

    public static String getDatacenter() {
        return conf.getProperty("datacenter", "datacenter1");
    }

    private static Cluster getCluster() throws Exception {
        if (cluster == null) {
            Properties properties = ServerUtil.loadConf("cassandra.properties");
            conf = properties;
            server = properties.getProperty("server");
            // contactpoints is a comma-separated list, so "hostA,hostB" gives two contact points;
            // the port defaults to 9042, and JMX reporting is turned off.
            Cluster newCluster = Cluster.builder().addContactPoints(properties.getProperty("contactpoints", "127.0.0.1").split(","))
                    .withPort(Integer.parseInt(properties.getProperty("port", "9042"))).withoutJMXReporting().build();
            try (Session session = newCluster.connect();
                 InputStream cql = DatastaxManager.class.getResourceAsStream("/cassandra/keyspaces.cql")) {
                // The script is split on ';', and each non-blank piece runs as one statement on a
                // session that has no keyspace.
                for (String statement : new String(cql.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!statement.isBlank()) {
                        session.execute(statement);
                    }
                }
            } catch (Exception e) {
                // Any failure closes the half-made cluster and rethrows, leaving cluster null, so
                // the next initialize starts again from the file.
                newCluster.close();
                throw e;
            }
            cluster = newCluster;
        }
        return cluster;
    }
}
