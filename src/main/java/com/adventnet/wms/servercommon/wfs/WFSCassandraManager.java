package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements and maintains single instance of cassandra driver DatastaxSession and provides it to the modules that calls it.
 *
 *
 */
class WFSCassandraManager
{
    private static Logger logger = Logger.getLogger(WFSCassandraManager.class.getName());

    /**
     * Quoted so CQL keeps the keyspace name case-sensitive.
     */
    private static String cassandrakeyspace = "\"WFS\"";
    private static String serviceName = "WFS";
    private static DatastaxSession session = null;

    /**
     * This method is used to initialize the cassandra session for the WFS service and keyspace and returns true if success.
     *
     * @return true, if successed
     */
    public static synchronized boolean initialize()
    {
        try
        {
            // If this throws, the previous session stays in place, and false is returned after the
            // error is logged and counted.
            session = DatastaxManager.initialize(serviceName, cassandrakeyspace, false);
            logger.log(Level.INFO, "WFS--> Initializing cassandra cluster:{0}", new Object[]
            {
                session
            });
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION]CASSANDRA] Error initializing CassandraManager EX::  " + e, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_NOTINITIALIZE.getErrorCode(), 1L);
            WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_NOTINITIALIZE);
            return false;
        }
    }

    /**
     * This method is used get session of cassandra driver
     *
     * @return DatastaxSession
     */
    public static synchronized DatastaxSession getSession()
    {
        // The session is created lazily. If initialize fails here, session stays null, null is
        // returned, and the next call tries again.
        if (session == null)
        {
            initialize();
        }
        return session;
    }
}
