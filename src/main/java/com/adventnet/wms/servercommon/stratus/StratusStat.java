/*
 * Records Stratus metrics through StatsDB. initialize registers two stats definitions, and after
 * that the other methods add per-operation counts with elapsed time or increment module error
 * counters.
 */
package com.adventnet.wms.servercommon.stratus;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Statistics module for Client side calls to Stratus
 */
class StratusStat {
    
    private static final Logger LOGGER = Logger.getLogger(StratusStat.class.getName());

    /**
     * Turns a start timestamp into elapsed milliseconds; for a start of 1000 and a current time of
     * 1250 it yields 250.
     */
    private static final UnaryOperator<Long> OFFSET = ms -> System.currentTimeMillis() - ms;
    
    public static void initialize() {
        try {
            Hashtable<String, String> statsDefs = new Hashtable<>();
            statsDefs.put("stratus_overall", "[[\"qos\",\"qos_stratus\",\"\",\"stratus_overall\",false],[\"servertype\",\"storage\",\"foldername\",\"opr\",\"type\"],[],[\"count\",\"timetaken\"]]");
            statsDefs.put("stratus_opr", "[[\"qos\",\"qos_stratus\",\"\",\"stratus_operations\",false],[\"servertype\",\"opr\",\"status\"],[],[\"count\",\"timetaken\"]]");
            // StatsDB is initialized only when the definitions load, and any exception is logged
            // and swallowed, so a stats setup failure never reaches the caller.
            if (StatsConf.loadStatsKeyDef(statsDefs)) {
                StatsDB.initialize();
                LOGGER.log(Level.INFO, "STRATUS--> Influx Stats Initialized!!");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "STRATUS--> Error initializing Influx ", e);
        }
    }
    
    public static void recordError(ComponentConstants.STRATUS errorCode){
        // Adds one occurrence of the given error code under the STRATUS module code.
        StatsDB.recordError(ComponentConstants.STRATUS.getModuleCode(), errorCode.getErrorCode(), 1L);
    }
    
    public static void failureStat(final String storage , final String bucketName , final StratusConstants.StratusStats opr , long startTime ) {
        // Arguments follow the stratus_overall tag order, so bucketName fills foldername and the
        // status fills type, followed by a count of 1 and the elapsed time.
        StatsDB.addData("stratus_overall", DC.getServertype(), storage, bucketName, opr, StratusConstants.Status.FAILURE , 1 , OFFSET.apply(startTime));
    }
    
    public static void successStat(final String storage , final String bucketName , final StratusConstants.StratusStats opr , long startTime ) {
        StatsDB.addData("stratus_overall", DC.getServertype(), storage, bucketName, opr, StratusConstants.Status.SUCCESS , 1, OFFSET.apply(startTime));
    }
    
    public static void oprStat(final StratusConstants.StratusStats opr , final StratusConstants.Status status , long startTime ) {
        // Follows the stratus_opr tag order (server type, operation, status), then a count of 1
        // and the elapsed time since startTime.
        StatsDB.addData("stratus_opr", DC.getServertype(), opr, status, 1 , OFFSET.apply(startTime));
    }
}
