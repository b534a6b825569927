/*
 * Collects statistics in memory and writes and reads them over HTTP against an InfluxDB-style
 * server. `initialize` builds `StatRecord` entries from the configured stat definitions and starts
 * the collector and uploader threads. After that, the `addData` family checks four gates in turn
 * (stats enabled, initialized, not draining, key not blocked) and hands each value array to the
 * matching record. Raw line-protocol payloads go straight to `StatsDispatchManager`. Read queries
 * are built as v1 `/query` or v2 `/api/v2` URLs and returned in the format the caller asks for,
 * and each v1 read is itself recorded as an `influx_read_usage` stat. Block lists, per-thread
 * query instrumentation and a lock-and-condition drain handshake are shared static state across
 * all of these paths.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.zoho.instrument.ZohoWmsStatsAdapter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsDB {

    private static final Logger LOGGER = Logger.getLogger(StatsDB.class.getName());
    public static final String STATTYPE_QOS = "qos";
    public static final String STATTYPE_METRIC = "metric";

    /**
     * Set to true once, by the first `initialize` call that gets past the enabled check. Until
     * then every `addData`-style entry point logs a warning and drops its values.
     */
    private static boolean initialized = false;

    /**
     * Keyed by stat key, except records created by `addDataToDB`, which use the key
     * "statKey@database" (for example "cpu@app"). `loadInStatsDB` may replace an entry at runtime.
     */
    private static ConcurrentHashMap<String, StatRecord> statMap = new ConcurrentHashMap<>();
    /**
     * Stat keys whose incoming values are silently dropped. Each value list holds the block time
     * in epoch milliseconds, then the zuid passed to `blockStatKey`.
     */
    private static ConcurrentHashMap<String, ArrayList<Object>> statBlockMap = new ConcurrentHashMap<>();

    /**
     * Keys have the form "stattype#database". A v1 read query whose stat type and database match a
     * key returns null without any request being made.
     */
    private static ConcurrentHashMap<String, ArrayList<Object>> readQueryBlockMap = new ConcurrentHashMap<>();
    /**
     * Measured in whole seconds. A read is logged only when its duration, divided by 1000 with
     * integer division, is strictly greater than this value.
     */
    private static int readQueryLogThreshold = 20;

    /**
     * Cached by `getInfluxPrefix`, or set directly by `setInfluxPrefix`. It is either a DC id
     * followed by an underscore, or empty.
     */
    private static String influxdbPrefix;
    private static int infPropFileStatus = 0;

    /**
     * Only moves the state from 0 to 1. Once `initialize` has reported the usage and moved it to
     * 2, later calls leave it alone, so the usage is counted at most once per process.
     */
    public static void reportInfPropFileUsed() {
        if(infPropFileStatus == 0) {
            infPropFileStatus = 1;
        }
    }

    /**
     * Chooses what `execute` or `executeV2` returns: a raw string, a parsed `Hashtable`, an open
     * stream, the unopened connection, or parsed statement results. The display name is stored in
     * the read-usage stat.
     */
    public enum ResultFormat {
        JSON("Json"),
        CSV("CSV"),
        HASHTABLE("Hashtable"),
        STREAM("Stream"),
        CSVSTREAM("CSV_Stream"),
        URLCONNECTION("UrlConnection"),
        STAEMENTRESULTS("StatementResult"),
        ;
        private final String resultFormatName;

        private ResultFormat(String resultFormatName) {
            this.resultFormatName = resultFormatName;
        }

        public String getResultFormatName() {
            return resultFormatName;
        }
    }

    /**
     * Maps each operation to the HTTP method sent by `executeV2`. `UPDATE` (PATCH) is the one sent
     * through `java.net.http.HttpClient` instead of `HttpURLConnection`.
     */
    public enum Request {
        CREATE("POST"),
        READ("GET"),
        UPDATE("PATCH"),
        DELETE("DELETE")
        ;
        final String method;

        private Request(String method) {
            this.method = method;
        }
    }

    /**
     * Per-thread counters: index 0 is the number of queries run, index 1 the total milliseconds
     * spent. The value is null, and nothing is counted, unless `startInstrumentation` was called
     * on that thread.
     */
    private static final ThreadLocal<Long[]> QUERY_INSTRUMENTATION = new ThreadLocal<>();

    /**
     * Per-stat-type cache of database names, filled and refreshed by `isDBPresent`.
     */
    private static final ConcurrentHashMap<String, ArrayList<String>> DATABASE_LIST = new ConcurrentHashMap<>();

    /**
     * Once `drain` sets this, every data entry point discards its values with a warning.
     */
    private static boolean drainMode = false;
    private static Thread statsCollector;
    private static Thread statsByteArrayUploader;
    /**
     * `drain` holds this lock while it interrupts a background thread and waits on
     * `MODULE_COMPLETED`. `notifyComplete` takes the same lock to signal, so the signal can only
     * arrive once `drain` is actually waiting.
     */
    private static final ReentrantLock MODULE_LOCK = new ReentrantLock();
    private static final Condition MODULE_COMPLETED = MODULE_LOCK.newCondition();

    protected static final String STATS_THREAD_PREFIX = "Stats/";

    /**
     * Synchronized, so it may be called again safely to pick up new definitions. Each run adds
     * only stat keys not yet present in `statMap`, so records loaded through `loadInStatsDB` are
     * kept. The threads and port registration happen only on the first successful run. On that
     * first run, error stats for malformed definitions go through `addData` while `initialized` is
     * still false, so they are only logged.
     */
    public static synchronized void initialize() {
        try {

            // With stats disabled nothing is registered and `initialized` stays false.
            if (!StatsConf.isStatsEnabled()) {
                return;
            }

            ConcurrentHashMap<String, String> statsDefs = StatsConf.getStatDefs();
            for (Enumeration<String> enuKey = statsDefs.keys(); enuKey.hasMoreElements();) {
                String statKey = enuKey.nextElement();
                if(!statMap.containsKey(statKey)){
                    try {
                        String statDef = statsDefs.get(statKey);
                        StatRecord stat = new StatRecord(statKey, statDef);
                        statMap.put(statKey, stat);
                    } catch (Exception e) {
                        recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_MALFORMED.getErrorCode(), 1);
                        LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_MALFORMED :: Cannot Initialize statRecord for statKey -> " + statKey, e);
                        addData("statsdberror", statKey, "StatsKey_NotInitialized", DC.getCluster(), DC.getServertype(), "stats_error", 1);
                    }
                }
            }

            // Registers port 8086 with the instrumentation adapter, starts the collector thread
            // and the byte-array uploader thread, and only then marks the class initialized so
            // that `addData` starts accepting values.
            if (!initialized) {
                ZohoWmsStatsAdapter.registerPort(8086, "internal", "http");
                statsCollector = new Thread(new StatsCollector());
                statsByteArrayUploader = new StatsByteArrayUploader();
                statsCollector.start();
                statsByteArrayUploader.start();

                initialized = true;
                LOGGER.info("PS --> StatsDB initialized successfully...");

            }

            // infPropFileStatus moves from 0 to 1 to 2, so property-file usage is reported at most
            // once, after initialized is set so that addData takes it.
            if (infPropFileStatus == 1) {
                StatsDB.addData("influx_props_usage", DC.getCluster(), 1);
                infPropFileStatus = 2;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PS --> StatsDB CANNOT initialized...", e);
        }
    }

    /**
     * Builds a record from the supplied definition text and puts it into `statMap`, replacing any
     * record already held under that key. The outcome is written into `details`: under the stat
     * key on success or failure, or under "statDB" when stats are disabled. It returns true only
     * when the record was stored.
     */
    public static boolean loadInStatsDB(String statKey, String statValue, Hashtable<String, String> details) {
        try {
            if (!StatsConf.isStatsEnabled()) {
                LOGGER.log(Level.INFO, "PS --> isStatEnabled key is false in statConf");
                details.put("statDB", "isStatEnabled key is false");
                return false;
            }
            StatRecord stat = new StatRecord(statKey,statValue);
            statMap.put(statKey,stat);
            details.put(statKey, "Updated successfully");
            return true;
        } catch (Exception exp) {
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_MALFORMED.getErrorCode(), 1);
            LOGGER.log(Level.SEVERE, "PS --> :: STATRECORD_MALFORMED :: Cannot initialised statRecord for statKey -> " + statKey + " statValue -> " + statValue, exp);
            details.put(statKey, "Exception caught. Check in serverLogs for more info. execption message =" + exp.getMessage());
            return false;
        }
    }

    /**
     * Computed lazily from the DC id on first use; when no DC id is available the prefix is the
     * empty string.
     */
    public static String getInfluxPrefix() {
        if(CommonUtil.isEmpty(influxdbPrefix)) {
            if(!CommonUtil.isEmpty(DC.getDCId())) {
                influxdbPrefix = DC.getDCId() + "_";
            } else {
                influxdbPrefix = "";
            }
        }
        return influxdbPrefix;
    }

    /**
     * For example, "abc" becomes "abc_", while an empty or null id clears the prefix to "".
     */
    public static void setInfluxPrefix(String dcID) {
        if(!CommonUtil.isEmpty(dcID)) {
            influxdbPrefix = dcID + "_";
        } else {
            influxdbPrefix = "";
        }
    }

    /**
     * Sends a GET to `/ping` on the configured address and builds a description from the
     * `X-Influxdb-Version` header, adding a leading 'v' when the header lacks one. Failures are
     * returned as text instead of thrown: "InfluxDB not reachable." for I/O errors, an HTTP-code
     * message for other statuses, "No Wnet for …" when no address is configured, and "Unknown" if
     * an unexpected exception occurs before any of these is set.
     */
    public static String getInfluxVersion(String statType) {
        String version = "Unknown";
        try {
            String wnet = StatsConf.getWnet(statType);
            if (wnet != null) {
                try {
                    HttpURLConnection ht = (HttpURLConnection) new URL("http://" + wnet + "/ping").openConnection();
                    ht.setConnectTimeout(StatsConf.getHttpConnectTimeout());
                    ht.setReadTimeout(StatsConf.getHttpReadTimeout());
                    int responseCode = ht.getResponseCode();

                    // The ping endpoint answers 204 with no body; 200 is accepted as well.
                    if (responseCode == 204 || responseCode == 200) {
                        version = "InfluxDB ";
                        if (ht.getHeaderField("X-Influxdb-Version").charAt(0) == 'v') {
                            version += ht.getHeaderField("X-Influxdb-Version");
                        } else {
                            version += "v" + ht.getHeaderField("X-Influxdb-Version");
                        }
                    } else {
                        version = "Error : HTTP ResponseCode" + responseCode;
                    }

                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "PS --> Error while fetching InfluxDB Version... statType = " + statType, e);
                    version = "InfluxDB not reachable.";
                }
            } else {
                version = "No Wnet for " + statType;
                LOGGER.warning("PS --> Wnet not present in conf for stattype = " + statType);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "PS_ERROR --> Error while getting influx version for stattype = " + statType, e);
        }
        return version;
    }

    /**
     * Writes the line to the qos stat type with no retention policy.
     */
    public static boolean record(String db, String data) {
        return record(db, null, data);
    }

    public static boolean record(String db, String rp, String data) {
        return record(db, rp, STATTYPE_QOS, data);

    }

    /**
     * Appends the newline the line protocol needs between points, and takes the measurement as the
     * text before the first comma. For example, "cpu,host=a value=1" gives "cpu". A line with no
     * comma uses the whole line, including the added newline, as the measurement.
     */
    public static boolean record(String db, String rp, String statType, String data) {

        data += "\n";
        return record(db, rp, statType, data.getBytes(), data.split(",")[0]);
    }

    /**
     * Returns false when stats are disabled; otherwise it returns whatever
     * `StatsDispatchManager.dispatch` reports for the payload.
     */
    public static boolean record(String db, String rp, String statType, byte[] payload, String msr) {

        if (!StatsConf.isStatsEnabled()) {
            return false;
        }

        return StatsDispatchManager.dispatch(db, rp, statType, payload, msr, "recordData", true);
    }

    /**
     * `values[0]` must be the stat key as a `String`; the remaining values are passed to the
     * record unchanged. After the gates, the record's type chooses the path: range records collect
     * ranges, instant records are dispatched now with the current time, and sampled records get a
     * time-bucket index inserted at position 1. All other records simply buffer the values.
     */
    public static void addData(Object... values) {
        if (!StatsConf.isStatsEnabled()) {
            return;
        }
        String statKey = (String) values[0];

        if (!initialized) {
            LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
            return;
        }
        if (drainMode) {
            LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
            return;
        }

        // Blocked keys are dropped without logging or an error stat.
        if(isStatKeyBlocked(statKey)){
            return;
        }

        StatRecord record = statMap.get(statKey);
        if (record == null) {
            // The error report goes through addData itself, with the keys "moduleerror",
            // "modulefailure" and "statsdberror". Those keys need records in statMap for the
            // report to be stored; one of them undefined is only logged, or the two would call
            // each other without end.
            if (statKey.equals("moduleerror") || statKey.equals("modulefailure") || statKey.equals("statsdberror")) {
                LOGGER.warning("PS --> error statkey not defined statkey=" + statKey);
                return;
            }
            // Counts the failure against the StatsDB module and records which key was missing.
            // `values[0]` here is known not to be one of the three error keys, so this nested call
            // cannot loop.
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
            addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error",1);
            return;
        }
        
        // Only this entry point increments the node count.
        record.incrementDMNodeCount();
        if(record.isRangeData()){
            record.addRangeData(values);
        }
        else if (record.isInstantDispatch()) {
            record.dispatchData(System.currentTimeMillis(), values);
        } else if (record.isSampleTimeAvailable()) {
            // The bucket index is the current epoch milliseconds divided by the sample time. For
            // example, with a 60000 ms sample time at 120500 ms the index is 2, so every value
            // added within the same minute shares the index.
            values = addPos(values, System.currentTimeMillis() / record.getSampleTimeInMills());
            record.addData(values);
        } else {
            record.addData(values);
        }
    }

    /**
     * Takes a shorter path than `addData`: there is no block-list check, an unknown key is dropped
     * without an error stat, and the values always go to `record.addData`, whatever the record's
     * type.
     */
    public static void addBCIData(Object... values){
        if (!StatsConf.isStatsEnabled()) {
            return;
        }
        String statKey = (String) values[0];

        if (!initialized) {
            LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
            return;
        }

        if (drainMode) {
            LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
            return;
        }
        
        StatRecord record = statMap.get(statKey);
        if (record == null) {
            return;
        }
        record.addData(values);
    }
    
    /**
     * Dispatches with the caller's timestamp instead of the current time. Only records configured
     * for instant dispatch accept it; for any other record a "statKey_not_instant_dispatch" error
     * stat is recorded and the values are discarded.
     */
    public static void addDataInstant(long timems,Object ... values) {
        if (!StatsConf.isStatsEnabled()) {
            return;
        }
        String statKey = (String) values[0];

        if (!initialized) {
            LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
            return;
        }

        if (drainMode) {
            LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
            return;
        }

        if(isStatKeyBlocked(statKey)){
            return;
        }

        StatRecord record = statMap.get(statKey);
        if (record == null) {
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
            addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error",1);
            return;
        }

        if (record.isInstantDispatch()) {
            record.dispatchData(timems,values);
        } else {
            addData("statsdberror", values[0], "statKey_not_instant_dispatch", DC.getCluster(), DC.getServertype(), "stats_error",1);
        }

    }

    /**
     * Passes the caller's timestamp to `dispatchUpdatedData` without checking the record's type.
     */
    public static void updateDataInstantly (long timems,Object ... values){
        if (!StatsConf.isStatsEnabled()) {
            return;
        }
        String statKey = (String) values[0];

        if (!initialized) {
            LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
            return;
        }

        if (drainMode) {
            LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
            return;
        }

        if(isStatKeyBlocked(statKey)){
            return;
        }

        StatRecord record = statMap.get(statKey);
        if (record == null) {
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
            addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error",1);
            return;
        }

        record.dispatchUpdatedData(timems, values);
    }
    
    /**
     * Writes a stat into a database chosen by the caller. The first call for each key and database
     * pair builds a record from the key's configured definition, points it at that database with
     * `updateDB`, and caches it under "statKey@database". The block-list check uses the plain stat
     * key, so blocking "cpu" also stops "cpu@app".
     */
    public static void addDataToDB(String database,Object ... values) {
       if (!StatsConf.isStatsEnabled()) {
            return;
        }
        String statKey = (String) values[0];

        if (!initialized) {
            LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
            return;
        }

        if (drainMode) {
            LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
            return;
        }

        if(isStatKeyBlocked(statKey)){
            return;
        }

        StatRecord record = statMap.get(statKey+"@"+database);
        if (record == null) {
            try {
                // If no definition is configured for the key, the resulting exception is caught
                // below and reported as an undefined stat key.
                record = new StatRecord(statKey, StatsConf.getStatDef(statKey));
                record.updateDB(database);
                statMap.put(statKey+"@"+database, record);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PS --> Issue while creating dynamic DB");
                recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
                addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error",1);
                return;
            }
        }
        if(record.isRangeData()){
            record.addRangeData(values);
        }
        else if (record.isInstantDispatch()) {
            record.dispatchData(System.currentTimeMillis(), values);
        } else if (record.isSampleTimeAvailable()) {
            values = addPos(values, System.currentTimeMillis() / record.getSampleTimeInMills());
            record.addData(values);
        } else {
            record.addData(values);
        }
    }

    /**
     * Routes values exactly as `addData` does, except that it does not increment the node count
     * and it always reports an undefined key, including the three error keys.
     */
    public static void exportData(Object ... values) {
        if (!StatsConf.isStatsEnabled()) {
            return;
        }
        String statKey = (String) values[0];

        if (!initialized) {
            LOGGER.warning("PS --> StatsDB NOT initialized statkey=" + statKey);
            return;
        }

        if (drainMode) {
            LOGGER.warning("PS --> Drain Mode is Enabled statkey=" + statKey);
            return;
        }

        if(isStatKeyBlocked(statKey)){
            return;
        }

        StatRecord record = statMap.get(statKey);
        if (record == null) {
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
            addData("statsdberror", values[0], "statKey_not_defined", DC.getCluster(), DC.getServertype(), "stats_error",1);
            return;
        }
        if(record.isRangeData()){
            record.addRangeData(values);
        }
        else if (record.isInstantDispatch()) {
            record.dispatchData(System.currentTimeMillis(), values);
        } else if (record.isSampleTimeAvailable()) {
            values = addPos(values, System.currentTimeMillis() / record.getSampleTimeInMills());
            record.addData(values);
        } else {
            record.addData(values);
        }

    }

    /**
     * Records the failure twice: once per server type through `recordFailure` ("modulefailure"),
     * and once per cluster together with the specific error code ("moduleerror").
     */
    public static void recordError(int moduleCode, int errorCode, long count) {
        recordFailure(moduleCode, count);
        addData("moduleerror", DC.getCluster(), moduleCode, errorCode, count);
    }

    private static void recordFailure(int moduleCode, long count) {
        // Without a server type the per-server-type failure row is skipped, and only the
        // cluster-level error row is recorded.
        if (DC.getServertype() != null) {
            addData("modulefailure", DC.getServertype(), moduleCode, count);
        }
    }

    protected static ConcurrentHashMap getStatsMap() {
        return statMap;
    }

    /**
     * Returns the definition text of a registered record, or null when the key is not in
     * `statMap`.
     */
    protected static String getStatsValue(String statKey) {
        StatRecord statRecord = statMap.get(statKey);
        return statRecord != null ? statRecord.getStatDef().toString() : null;
    }

    /**
     * Runs "show databases" without a database parameter and takes the first statement result. Any
     * failure returns null and records `HTTP_GET_DB_NULL`, including the case where the server
     * returns no series and `getStatementResults` gives null.
     */
    public static ArrayList<String> getDatabases(String statType) throws WMSException, IOException {
        try {
            // The "show DB" label fills the db argument. It is not added to the URL, but it
            // becomes part of the read-block key and the usage stat.
            ArrayList<StatementResult> results = (ArrayList<StatementResult>) execute("show databases", "POST", ResultFormat.STAEMENTRESULTS, statType, "show DB", false);
            StatementResult result = results.get(0);
            return result.getDatabases();
        } catch (Exception e) {
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_GET_DB_NULL.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: HTTP_GET_DB_NULL :: Cannot get db for stattype : -> " + statType, e);
            return null;
        }
    }

    public static ArrayList<String> getDatabases(String ip, int port) throws WMSException, IOException {
        try {
            ArrayList<StatementResult> results = (ArrayList<StatementResult>) execute("show databases", "POST", ResultFormat.STAEMENTRESULTS, ip, port, "show DB", false);
            StatementResult result = results.get(0);
            return result.getDatabases();
        } catch (Exception e) {
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_GET_DB_NULL.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: HTTP_GET_DB_NULL :: Cannot get db for [ip : " + ip + "][port : " + port + "]", e);
            return null;
        }
    }

    /**
     * Unlike `getDatabases`, failures propagate to the caller. A response with no series makes
     * `results` null, so the `get(0)` call throws a `NullPointerException`.
     */
    public static ArrayList<String> getCQueries(String statType) throws WMSException, IOException {
        ArrayList<StatementResult> results = (ArrayList<StatementResult>) execute("show continuous queries", "POST", ResultFormat.STAEMENTRESULTS, statType, "show CQ", false);
        StatementResult result = results.get(0);
        return result.getCQueries();
    }

    public static ArrayList<String> getCQueries(String ip, int port) throws WMSException, IOException {
        ArrayList<StatementResult> results = (ArrayList<StatementResult>) execute("show continuous queries", "POST", ResultFormat.STAEMENTRESULTS, ip, port, "show CQ", false);
        StatementResult result = results.get(0);
        return result.getCQueries();
    }

    /**
     * Without a database, the label "doSubmit" is passed in the db slot. It never reaches the URL,
     * but read blocking must use "stattype#doSubmit" to stop these calls.
     */
    public static Hashtable doSubmit(String query) throws WMSException, SocketException, IOException {
        return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, STATTYPE_QOS, "doSubmit", false);
    }

    public static Hashtable doSubmit(String statType, String query) throws WMSException, SocketException, IOException {
        return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, statType, "doSubmit", false);
    }

    /**
     * Here the db argument is added to the URL as the `db` parameter and also forms the read-block
     * key.
     */
    public static Hashtable doSubmit(String statType, String db, String query) throws WMSException, SocketException, IOException {
        return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, statType, db, true);
    }

    /**
     * V2 requests go to `/api/v2/<subResource>` with the query as the request body, and they
     * bypass the read-query block list and the read-usage stat.
     */
    public static Hashtable doSubmitV2(String statType, String query, Request operation, String subResource) throws WMSException, SocketException, IOException {
        return (Hashtable) executeV2(query, operation.method, ResultFormat.HASHTABLE, statType, subResource, null);
    }

    public static Hashtable doSubmitV2(String statType, String query, Request operation, String subResource, String urlParams) throws WMSException, SocketException, IOException {
        return (Hashtable) executeV2(query, operation.method, ResultFormat.HASHTABLE, statType, subResource, urlParams);
    }

    public static String doFetchV2AsCSV(String statType, String query, Request operation, String subResource) throws WMSException, SocketException, IOException {
        return (String) executeV2(query, operation.method, ResultFormat.CSV, statType, subResource, null);
    }

    /**
     * With an address, the IP takes the place of the stat type for read blocking and usage stats.
     * No auth parameters or token are added, since `getBaseUrl` is not used.
     */
    public static Hashtable doSubmit(String ip, int port, String query) throws WMSException, SocketException, IOException {
        return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, ip, port, "doSubmit", false);
    }

    public static Hashtable doSubmit(String ip, int port, String db, String query) throws WMSException, SocketException, IOException {
        return (Hashtable) execute(query, "POST", ResultFormat.HASHTABLE, ip, port, db, true);
    }

    /**
     * Overloads without a stat type use qos.
     */
    public static Hashtable doFetch(String db, String query) throws WMSException, SocketException, IOException {
        return (Hashtable) execute(query, "GET", ResultFormat.HASHTABLE, STATTYPE_QOS, db, true);
    }

    public static Hashtable doFetch(String statType, String db, String query) throws WMSException, SocketException, IOException {
        return (Hashtable) execute(query, "GET", ResultFormat.HASHTABLE, statType, db, true);
    }

    public static Hashtable doFetch(String ip, int port, String db, String query) throws WMSException, SocketException, IOException {
        return (Hashtable) execute(query, "GET", ResultFormat.HASHTABLE, ip, port, db, true);
    }

    public static String doFetchAsJSON(String db, String query) throws WMSException, SocketException, IOException {
        return (String) execute(query, "GET", ResultFormat.JSON, STATTYPE_QOS, db, true);
    }

    public static String doFetchAsJSON(String statType, String db, String query) throws WMSException, SocketException, IOException {
        return (String) execute(query, "GET", ResultFormat.JSON, statType, db, true);
    }

    public static String doFetchAsJSON(String ip, int port, String db, String query) throws WMSException, SocketException, IOException {
        return (String) execute(query, "GET", ResultFormat.JSON, ip, port, db, true);
    }

    public static ArrayList<StatementResult> doFetchAsStatement(String db, String query) throws WMSException, SocketException, IOException {
        return (ArrayList<StatementResult>) execute(query, "GET", ResultFormat.STAEMENTRESULTS, STATTYPE_QOS, db, true);
    }

    public static ArrayList<StatementResult> doFetchAsStatement(String statType, String db, String query) throws WMSException, SocketException, IOException {
        return (ArrayList<StatementResult>) execute(query, "GET", ResultFormat.STAEMENTRESULTS, statType, db, true);
    }

    public static ArrayList<StatementResult> doFetchAsStatement(String ip, int port, String db, String query) throws WMSException, SocketException, IOException {
        return (ArrayList<StatementResult>) execute(query, "GET", ResultFormat.STAEMENTRESULTS, ip, port, db, true);
    }

    /**
     * The returned stream is left open, and closing it is the caller's job. `execute` records the
     * usage stat when the stream is handed back, before any data has been read.
     */
    public static InputStream doFetchAsStream(String db, String query) throws WMSException, SocketException, IOException {
        return (InputStream) execute(query, "GET", ResultFormat.STREAM, STATTYPE_QOS, db, true);
    }

    public static InputStream doFetchAsCSVStream(String db, String query) throws WMSException, SocketException, IOException {
        return (InputStream) execute(query, "GET", ResultFormat.CSVSTREAM, STATTYPE_QOS, db, true);
    }

    public static InputStream doFetchAsStream(String statType, String db, String query) throws WMSException, SocketException, IOException {
        return (InputStream) execute(query, "GET", ResultFormat.STREAM, statType, db, true);
    }

    public static InputStream doFetchAsCSVStream(String statType, String db, String query) throws WMSException, SocketException, IOException {
        return (InputStream) execute(query, "GET", ResultFormat.CSVSTREAM, statType, db, true);
    }

    public static InputStream doFetchAsStream(String ip, int port, String db, String query) throws WMSException, SocketException, IOException {
        return (InputStream) execute(query, "GET", ResultFormat.STREAM, ip, port, db, true);
    }

    public static InputStream doFetchAsCSVStream(String ip, int port, String db, String query) throws WMSException, SocketException, IOException {
        return (InputStream) execute(query, "GET", ResultFormat.CSVSTREAM, ip, port, db, true);
    }

    /**
     * Returns the connection with method and headers set but not yet connected, so the caller
     * triggers the request and reads the response. The duration recorded in the usage stat
     * therefore covers only the setup.
     */
    public static HttpURLConnection doFetchAsURLConnections(String db, String query) throws WMSException, SocketException, IOException {
        return (HttpURLConnection) execute(query, "GET", ResultFormat.URLCONNECTION, STATTYPE_QOS, db, true);
    }

    public static HttpURLConnection doFetchAsURLConnections(String statType, String db, String query) throws WMSException, SocketException, IOException {
        return (HttpURLConnection) execute(query, "GET", ResultFormat.URLCONNECTION, statType, db, true);
    }

    public static HttpURLConnection doFetchAsURLConnections(String ip, int port, String db, String query) throws WMSException, SocketException, IOException {
        return (HttpURLConnection) execute(query, "GET", ResultFormat.URLCONNECTION, ip, port, db, true);
    }

    /**
     * Start, then run queries on the same thread, then call `stopInstrumentation`. Each `execute`
     * or `executeV2` call in between adds one to the count and its elapsed milliseconds to the
     * total.
     */
    public static void startInstrumentation() {
        QUERY_INSTRUMENTATION.set(new Long[]{0L, 0L});
    }
    
    /**
     * Adds time measured elsewhere to the total without increasing the query count. It does
     * nothing when instrumentation was not started on this thread.
     */
    public static void updateQueryDuration(long duration){
        try{
            Long[] instrumentedValues = QUERY_INSTRUMENTATION.get();
            if(instrumentedValues!=null){
                instrumentedValues[1] += duration;
                QUERY_INSTRUMENTATION.set(instrumentedValues);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while queryDuration instrumentation. \n",e);
        }
    }

    /**
     * Returns {count, totalMs}, or null if `startInstrumentation` was not called on this thread.
     * The thread-local is cleared in every case, so a pooled thread does not carry the counters
     * into its next task.
     */
    public static Long[] stopInstrumentation() {
        Long[] instrumentedValues = null;
        try {
            instrumentedValues = QUERY_INSTRUMENTATION.get();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting instrumentation. \n", e);
        } finally {
            try {
                QUERY_INSTRUMENTATION.remove();
            } catch (Exception e) {
            }
        }
        return instrumentedValues;
    }
    
    /**
     * The base URL comes from the stat type's configuration: address, version and, for v1, auth
     * parameters.
     */
    private static Object execute(String query, String reqMethod, ResultFormat format, String statType, String db, boolean isDBPresent) throws WMSException, SocketException, IOException {
        return execute(getQueryBaseUrl(statType, db, isDBPresent), query, reqMethod, format, statType, db);
    }

    private static Object executeV2(String query, String reqMethod, ResultFormat format, String statType, String subResource, String urlParams) throws WMSException, SocketException, IOException {
        return executeV2(getQueryBaseUrlV2(statType, subResource, urlParams), query, reqMethod, format, statType);
    }
    
    /**
     * The base URL already ends in '?' or "db=…", so the "&q=" added later still gives valid
     * parameters, for example "…/query?&q=…".
     */
    private static Object execute(String query, String reqMethod, ResultFormat format, String ip, int port, String db, boolean isDBPresent) throws WMSException, SocketException, IOException {
        if (isDBPresent) {
            return execute("http://" + ip + ":" + port + "/query?db=" + db, query, reqMethod, format, ip, db);
        } else {
            return execute("http://" + ip + ":" + port + "/query?", query, reqMethod, format, ip, db);
        }
    }

    /**
     * The core of all v1 reads. A blocked stat type and database pair returns null before the try
     * block, so no request is made and no usage stat or instrumentation is recorded. Otherwise it
     * opens `base&q=<url-encoded query>&epoch=ms`, which asks the server for millisecond
     * timestamps. The chosen format decides whether it returns the connection, the open stream, or
     * the parsed first line of the body.
     */
    private static Object execute(String url, String query, String reqMethod, ResultFormat format, String statType, String db) throws WMSException, SocketException, IOException {
        if (isQueryReadBlocked(statType, db)) {
            LOGGER.info("PS --> Read Query from StatsDB is blocked");
            return null;
        }
        DataInputStream dis = null;
        HttpURLConnection ht = null;
        long startTime=0;
        try {
            startTime = System.currentTimeMillis();
            ht = (HttpURLConnection) new URL(url + "&q=" + URLEncoder.encode(query, "UTF-8") + "&epoch=ms").openConnection();
            ht.setConnectTimeout(StatsConf.getHttpConnectTimeout());
            ht.setReadTimeout(StatsConf.getHttpReadTimeout());
            ht.setRequestMethod(reqMethod);

            // header field is mandatory for InfluxDB 2.x
            if ("v2".equals(StatsConf.getVersion(statType))) {
                ht.setRequestProperty("Authorization", "Token " + StatsConf.getToken(statType));
            }
            // Asks the server for CSV instead of its default JSON.
            if (format.equals(ResultFormat.CSV) || format.equals(ResultFormat.CSVSTREAM)) {
                ht.setRequestProperty("Accept", "application/csv");
            }
            ht.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (format.equals(ResultFormat.URLCONNECTION)) {
                return ht;
            }
            if (format.equals(ResultFormat.STREAM) || format.equals(ResultFormat.CSVSTREAM)) {
                return ht.getInputStream();
            }
            // Only the first line of the response is read, so JSON and CSV results larger than one
            // line are cut at the first line break.
            InputStream ins = ht.getInputStream();
            dis = new DataInputStream(ins);
            String result = new BufferedReader(new InputStreamReader(dis, StandardCharsets.UTF_8)).readLine();
            close(ht, dis);

            // Formats that were already returned above, such as the streams and the connection,
            // never reach this switch; any other value falls through to the null returned at the
            // end.
            switch (format) {
                case JSON:
                case CSV:
                    return result;
                case HASHTABLE:
                    return formatResult(result);
                case STAEMENTRESULTS:
                    return getStatementResults(result);
            }
        }
        catch(Exception e){
            if(ht != null) {
                throw new WMSException("HTTP response code: " + ht.getResponseCode());
            }
            else {
                throw new WMSException(e.toString().replaceAll("u=[^&]+&p=[^&]+&", ""));
            }
        }

        finally {

            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {

                }
            }

            // Runs for every outcome after the block check, including errors and returned streams
            // or connections. An empty db is recorded as "exploring_schema_data" so that the usage
            // row still has a database value.
            long duration = System.currentTimeMillis() - startTime;
            if (db.isEmpty()) {
                db = "exploring_schema_data";
            }

            try {
                // The usage row holds the stat type, database, measurement parsed from the query,
                // server type, HTTP method, format name, a count of 1 and the duration in
                // milliseconds. A failure here is logged and never hides the query's own result.
                StatsDB.addData("influx_read_usage", statType, db, findMsrFromQuery(query), DC.getServertype(), reqMethod, format.getResultFormatName(), 1, duration);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PS --> Error while adding read usage stats.  query="+query+" statType="+statType+" db="+db, e);
            }

            // For example, with the default threshold of 20, a read taking 20999 ms gives 20 and
            // is not logged, while one taking 21000 ms gives 21 and is logged.
            if(duration/1000 > readQueryLogThreshold){
                LOGGER.info("PS --> [ReadQueryTimeOutrun][timeTaken : "+(duration/1000)+"][statType : "+statType+"][db : "+db+"][query : "+query+"]");
            }
            try {
                Long[] queryInst = QUERY_INSTRUMENTATION.get();
                if (queryInst != null) {
                    queryInst[0]++;
                    queryInst[1] += duration;
                    QUERY_INSTRUMENTATION.set(queryInst);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "PS --> Error inside finally block. StatsDB.execute function -> ", ex);
            }
        }
        return null;
    }
    
    /**
     * Used for the v2 API. The query is sent as the request body rather than as a URL parameter,
     * and the token header is always set. No read-block check or read-usage stat applies here;
     * only the slow-query log and the thread's instrumentation counters do.
     */
    private static Object executeV2(String url, String query, String reqMethod, ResultFormat format, String statType) throws WMSException, SocketException, IOException {

        DataInputStream dis = null;
        HttpURLConnection ht = null;
        long startTime=0;
        try {
            startTime = System.currentTimeMillis();

            // `HttpURLConnection.setRequestMethod` does not accept PATCH, so updates go through
            // `java.net.http.HttpClient` with a JSON body. Their response is parsed into a
            // `Hashtable`, and any failure becomes a `WMSException`.
            if(reqMethod.equals(Request.UPDATE.method)) {
                try {
                    HttpClient client = HttpClient.newHttpClient();
                    HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .method(reqMethod, HttpRequest.BodyPublishers.ofString(query))
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .header("Authorization", "Token " + StatsConf.getToken(statType))
                        .build();
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                    return formatResult(response.body());
                }catch(Exception e) {
                    LOGGER.log(Level.SEVERE, "SV --> Error while updating data using patch request method", e);
                    throw new WMSException(e.toString());
                }

            }

            ht = (HttpURLConnection) new URL(url).openConnection();

            ht.setDoOutput(true);
            ht.setConnectTimeout(StatsConf.getHttpConnectTimeout());
            ht.setReadTimeout(StatsConf.getHttpReadTimeout());
            ht.setRequestMethod(reqMethod);
            ht.setRequestProperty("Connection", "Keep-Alive");            


            // header field is mandatory for InfluxDB 2.x            
            ht.setRequestProperty("Authorization", "Token " + StatsConf.getToken(statType));

            if (format.equals(ResultFormat.CSV)) {
                ht.setRequestProperty("Accept", "application/csv");
            }
            // The body is written only when the query is not empty, using the platform's default
            // charset.
            if(!CommonUtil.isEmpty(query)) {
                ht.getOutputStream().write(query.getBytes());
            }

            if (format.equals(ResultFormat.URLCONNECTION)) {
                return ht;
            }
            if (format.equals(ResultFormat.STREAM)) {
                return ht.getInputStream();
            }
            InputStream ins = ht.getInputStream();
            dis = new DataInputStream(ins);

            // Unlike `execute`, the whole response is read, with a newline kept after each line.
            String readLine;
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(dis, StandardCharsets.UTF_8));

            while ((readLine = reader.readLine()) != null) {
                stringBuilder.append(readLine).append("\n");
            }
            
            String result = stringBuilder.toString();
            close(ht, dis);

            // An empty body, for example from a successful delete, becomes an empty JSON object,
            // so the `HASHTABLE` format still parses to something.
            if (CommonUtil.isEmpty(result)) {
                result = "{}";
            }
            switch (format) {
                case JSON:
                case CSV:
                    return result;
                case HASHTABLE:
                    return formatResult(result);
            }
        }   
        catch(Exception e){
            if(ht != null) {
                throw new WMSException("HTTP response code: " + ht.getResponseCode());
            }
            else {
                throw new WMSException(e.toString().replaceAll("u=[^&]+&p=[^&]+&", ""));
            }
        }
        finally {

            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {

                }
            }

            long duration = System.currentTimeMillis() - startTime;

            if(duration/1000 > readQueryLogThreshold){
                LOGGER.info("PS --> [ReadQueryTimeOutrun][timeTaken : "+(duration/1000)+"][statType : "+statType+"][query : "+query+"]");
            }
            try {
                Long[] queryInst = QUERY_INSTRUMENTATION.get();
                if (queryInst != null) {
                    queryInst[0]++;
                    queryInst[1] += duration;
                    QUERY_INSTRUMENTATION.set(queryInst);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "PS --> Error inside finally block. StatsDB.execute function -> ", ex);
            }
        }
        return null;
    }
    
    /**
     * Errors from either step are ignored, and disconnecting releases the connection.
     */
    private static void close(HttpURLConnection ht, DataInputStream dis) {
        try {
            if (dis != null) {
                dis.close();
            }
        } catch (Exception e) {

        }
        try {
            if (ht != null) {
                ht.disconnect();
            }
        } catch (Exception e) {

        }
    }

    private static Hashtable formatResult(String data) {
        return (Hashtable) HttpDataWraper.getObject(data);
    }

    /**
     * Parses the body's "results" array and keeps only the statement results that carry a "series"
     * entry. It returns null when none do, for example when a query matches no data, or when
     * parsing fails; a parsing failure also records `EXCEPTION_IN_STATEMENT_RESULT`.
     */
    private static ArrayList<StatementResult> getStatementResults(String data) {
        ArrayList<StatementResult> list = new ArrayList<>();
        try {
            ArrayList<Hashtable> resultList = (ArrayList<Hashtable>) formatResult(data).get("results");
            for (Hashtable result : resultList) {
                if (result.containsKey("series")) {
                    list.add(new StatementResult(result));
                }
            }
        } catch (Exception e) {
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.EXCEPTION_IN_STATEMENT_RESULT.getErrorCode(), 1);
            LOGGER.log(Level.SEVERE, "PS --> :: EXCEPTION_IN_STATEMENT_RESULT :: Exception in getStatementResult...", e);
        }
        return list.size() > 0 ? list : null;
    }

    public static void resetConfiguration() {
        StatsDispatchManager.resetDispatcherConfigs();
    }
    
    /**
     * Inserts `num` at index 1 and shifts the rest of the array right. For example, ["cpu", 5]
     * with 2 becomes ["cpu", 2, 5]. The source must hold at least the stat key.
     */
    private static Object[] addPos(Object[] src, long num) {
        Object[] temp = new Object[src.length + 1];
        System.arraycopy(src, 0, temp, 0, 1);
        System.arraycopy(src, 1, temp, 2, src.length - 1);
        temp[1] = num;
        return temp;
    }

    /**
     * A snapshot of the keys at call time; later changes to `statMap` do not affect it.
     */
    static ArrayList<String> getStatKeys(){
        return new ArrayList<>(statMap.keySet());
    }

    /**
     * An unknown key gives a `NullPointerException`, since `statMap.get` returns null.
     */
    public static ConcurrentHashMap getStats(String statKey) {
        return statMap.get(statKey).getStats();
    }

    /**
     * Only a key that is already in `statMap` can be blocked, and each block stores the time in
     * milliseconds and the zuid. The outcome is written into `details` under the stat key: added,
     * not defined, or already blocked.
     */
    static synchronized void blockStatKey(String statName, String zuid, Hashtable<String, String> details){

        if(statBlockMap == null){
            LOGGER.severe("STATS_ERROR --> StatsBlockList is null, Created new one, in blockStatKey method with statKeys : "+statName);
            addData("statsdberror", statName, "blockstatskey_block_null", DC.getCluster(), DC.getServertype(), "stats_error",1);
            statBlockMap = new ConcurrentHashMap<>();
        }
        if(!statBlockMap.containsKey(statName)){
            if(statMap!=null && statMap.containsKey(statName)){
                ArrayList<Object> userDetails = new ArrayList<>();
                userDetails.add(System.currentTimeMillis());
                userDetails.add(zuid);
            statBlockMap.put(statName,userDetails);
            details.put(statName,"Added to block stats list");
        }else {
                details.put(statName,"StatKey is not defined in statKeyList");
            }

        }else{
            details.put(statName,"StatKey is already blocked");
        }
    }

    /**
     * Returns true only when the key was actually blocked before the call.
     */
    static boolean unblockStatKey(String statName){
        if(statBlockMap == null){
            LOGGER.severe("STATS_ERROR --> StatsBlockList is null, Created new one, in removeBlockStats method with statKeys : "+statName);
            addData("statsdberror", statName, "blockstatskey_unblock_null", DC.getCluster(), DC.getServertype(), "stats_error",1);
            statBlockMap = new ConcurrentHashMap<>();
        }
        return statBlockMap.remove(statName)!=null;
    }

    /**
     * Returns the live map, so later blocks and unblocks show through it.
     */
    static ConcurrentHashMap<String, ArrayList<Object>> listBlockStatsKey(){

        if(statBlockMap == null){
            LOGGER.severe("STATS_ERROR --> StatsBlockList is null, Created new one, in listBlockStats method");
            statBlockMap = new ConcurrentHashMap<>();
        }
        return statBlockMap;
    }

    /**
     * Copies the names before clearing, so the caller learns which keys were unblocked.
     */
    static Set<String> clearAllBlockStatsKey(){
        if(statBlockMap == null){
            LOGGER.severe("STATS_ERROR --> StatsBlockList is null, Created new one, in clearAllBlockStats method");
            statBlockMap = new ConcurrentHashMap<>();
        }
        Set<String> statNames = new HashSet<>(statBlockMap.keySet());
            statBlockMap.clear();

        return statNames;
    }

    private static boolean isStatKeyBlocked(String statkey){
        return statBlockMap.containsKey(statkey);
    }

    /**
     * Unlike `blockStatKey`, there is no check that the stat type or database exists. The key must
     * match what `execute` receives: the IP for address-based calls, and the label ("doSubmit",
     * "show DB", "show CQ") for calls made without a database.
     */
    static synchronized void blockReadQuery(String stattype, String database, String zuid, Hashtable<String, String> details){

        String stattypeDB = stattype + "#" + database;

        if(readQueryBlockMap == null){
            LOGGER.severe("STATS_ERROR --> blockReadQueryMap is null, Created new one");
            addData("statsdberror", stattypeDB, "read_query_block_map_null", DC.getCluster(), DC.getServertype(), "stats_error",1);
            readQueryBlockMap = new ConcurrentHashMap<>();
        }

        if(!readQueryBlockMap.containsKey(stattypeDB)){
            ArrayList<Object> userDetails = new ArrayList<>();
            userDetails.add(System.currentTimeMillis());
            userDetails.add(zuid);


            readQueryBlockMap.put(stattypeDB, userDetails);
            details.put(stattypeDB, "Added to block readQuery list");
        }else{
            details.put(stattypeDB, "ReadQuery already blocked");
        }
    }

    /**
     * Returns true only when the pair was blocked before the call.
     */
    static boolean unblockReadQuery(String stattype, String database){

        String stattypeDB = stattype + "#" +database;

        if(readQueryBlockMap == null){
            LOGGER.severe("STATS_ERROR --> blockReadQueryMap is null, Created new one");
            addData("statsdberror", stattypeDB, "read_query_block_map_null", DC.getCluster(), DC.getServertype(), "stats_error",1);
            readQueryBlockMap = new ConcurrentHashMap<>();
        }
        return readQueryBlockMap.remove(stattypeDB)!=null;
    }

    /**
     * Returns the live map, not a copy.
     */
    static ConcurrentHashMap<String, ArrayList<Object>> listBlockReadQueries(){
        if(readQueryBlockMap == null){
            LOGGER.severe("STATS_ERROR --> blockReadQueryMap is null, Created new one");
            readQueryBlockMap = new ConcurrentHashMap<>();
        }
        return readQueryBlockMap;
    }

    /**
     * Returns the "stattype#database" keys that were cleared.
     */
    static Set<String> clearAllBlockReadQueries(){
        if(readQueryBlockMap == null){
            LOGGER.severe("STATS_ERROR --> blockReadQueryMap is null, Created new one");
            readQueryBlockMap = new ConcurrentHashMap<>();
        }
        Set<String> statNames = new HashSet<>(readQueryBlockMap.keySet());
        readQueryBlockMap.clear();
        return statNames;
    }

    private static boolean isQueryReadBlocked(String stattype, String database){
        return readQueryBlockMap.containsKey(stattype+"#"+database);
    }

    /**
     * In seconds; see `readQueryLogThreshold`.
     */
    static void setReadQueryLogThreshold(int time){
        readQueryLogThreshold = time;
    }

    static int getReadQueryLogThreshold(){
        return readQueryLogThreshold;
    }

    /**
     * Stops collection in a fixed order. It sets up the dispatch semaphore, sets `drainMode` so
     * that new values are refused, interrupts the collector and waits up to 10 seconds for its
     * `notifyComplete`, then does the same for the uploader, and finally interrupts the dispatch
     * manager. `await` releases `MODULE_LOCK` while it waits, which lets the interrupted thread
     * take the lock and signal; it returns false when the 10 seconds pass without a signal. If
     * `initialize` never started the threads, the interrupt throws and is only logged.
     */
    public static void drain() {
        StatsDispatchManager.initializeSemaphore();
        drainMode = true;
        try {
            MODULE_LOCK.lock();
            statsCollector.interrupt();
            LOGGER.info("PS --> Drain for statsCollector");
            boolean status = MODULE_COMPLETED.await(10L, TimeUnit.SECONDS);
            LOGGER.info("PS --> Drain StatusCollector status for await : " + status);

            statsByteArrayUploader.interrupt();
            LOGGER.info("PS --> Drain for StatsByteArrayUploader");
            status = MODULE_COMPLETED.await(10L, TimeUnit.SECONDS);
            LOGGER.info("PS --> Drain StatsByteArrayUploader status for await : " + status);

            LOGGER.info("PS --> Drain for StatsDispatchManager");
            StatsDispatchManager.interrupt();
            LOGGER.info("PS --> Drain StatsDispatchManager status for await from StatsDB : " + status);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "PS --> Error during drainStats...", exp);
        } finally {
            MODULE_LOCK.unlock();
        }

    }

    public static boolean isDrainMode() {
        return drainMode;
    }

    /**
     * Wakes the single `drain` call waiting on the condition. If no drain is waiting, the signal
     * has no effect.
     */
    static void notifyComplete(String module) {
        try {
            MODULE_LOCK.lock();
            LOGGER.info("PS --> Signalling for module : " + module);
            MODULE_COMPLETED.signal();
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "PS --> Error during notifyComplete for drain for Module : " + module, exp);
        } finally {
            MODULE_LOCK.unlock();
        }
    }

    /**
     * Guesses the measurement name for the usage stat. The text after the last lowercase " from "
     * is taken, with quotes and backslashes removed, cut at the first space, and stripped of any
     * "db.rp." prefix. For example, `select v from "app"."autogen"."cpu" where x` gives "cpu". An
     * uppercase FROM does not match.
     */
    private static String findMsrFromQuery(String query) {
        String actualQuery = query;
        try {
            if (!query.contains(" from ")) {
                // "show ..." queries explore the schema and carry no measurement
                if(query.substring(0,query.indexOf(" ")).toLowerCase().contains("show")) {
                    return "exploring_schema_data";
                }
                LOGGER.info("PS --> [findMsrFromQuery : " + actualQuery + "]");
                return "UNKNOWN";
            }
            query = query.substring(query.indexOf(" from ") + 6).trim();

            // Subqueries contain several " from " parts; recursing keeps the innermost, last one.
            if(query.contains(" from ")) {
                return findMsrFromQuery(query);
            }

            query = query.replace("\"","");
            query = query.replace("\\","");

            int rpmsr = query.indexOf(" ");
            if(rpmsr > 0){
                query = query.substring(0,rpmsr);
            }
            int msrIndex = query.lastIndexOf(".");
            return query.substring(msrIndex + 1);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MK --> Error in findMsrFromQuery.[query : " + actualQuery + "]",e);
            return "UNKNOWN";
        }
    }

    /**
     * Returns the first column of each row of the first series from "show measurements". An empty
     * list means the server returned no series. Null means an error occurred, which is also
     * recorded as `HTTP_GET_MSR_NULL`.
     */
    public static ArrayList<String> getMeasurements(String statType, String database){
        ArrayList<String> measurement = new ArrayList<>();

        try{
            ArrayList<StatementResult> srList =  doFetchAsStatement(statType, database, "show measurements");
            if(srList != null && !srList.isEmpty()) {
                StatementResult statementResult = srList.get(0);
                ArrayList<Hashtable> series = statementResult.getSeries();
                if (series.get(0).get("values") != null) {
                    ArrayList list = (ArrayList) series.get(0).get("values");
                    for (Object o : list) {
                        measurement.add(((String) ((ArrayList) o).get(0)));
                    }
                }
            }
        }catch(Exception e){
            measurement = null;
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_GET_MSR_NULL.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: HTTP_GET_MSR_NULL :: Cannot get msr for db : -> " + database, e);
        }
        return measurement;
    }

    private static String getQueryBaseUrl(String statType, String db, boolean dbAppender) {
        return getBaseUrl(statType, "query", db, dbAppender);
    }

    private static String getQueryBaseUrlV2(String statType, String subResource, String urlParams) {
        String url = "http://" + StatsConf.getWnet(statType) + "/api/v2/" + subResource;
        if(!CommonUtil.isEmpty(urlParams)) {
            url += "/" + urlParams;
        }
        return url;
    }

    /**
     * For example, db "app" with rp "week" gives "…/write?<auth>&db=app&rp=week". With an empty
     * rp, the retention-policy parameter is left out.
     */
    public static String getWriteBaseUrl(String statType, String db, String rp) {
        if (!CommonUtil.isEmpty(rp)) {
            return getBaseUrl(statType, "write", db, true) + "&rp=" + rp;
        } else {
            return getBaseUrl(statType, "write", db, true);
        }
    }

    /**
     * For v2, the auth parameters are left out because `execute` sends a token header instead. For
     * v1, `StatsConf.getAuth` is placed straight after '?'. When `dbAppender` is false, the URL
     * ends at '?' or at the auth text, and callers append further "&" parameters to it.
     */
    private static String getBaseUrl(String statType, String subResource, String db, boolean dbAppender) {
        String version = StatsConf.getVersion(statType);
        String url;

        if ("v2".equals(version)) {
            url = "http://" + StatsConf.getWnet(statType) + "/" + subResource + "?";
        } else {
            url = "http://" + StatsConf.getWnet(statType) + "/" + subResource + "?" + StatsConf.getAuth(statType);
        }
        if (dbAppender) {
            url += "&db=" + db;
        }
        return url;
    }

    /**
     * Checks the cached database list for the stat type, loading it on first use or when it is
     * empty. A missing database is created with a 28-day duration, replication 1, a 1-day shard
     * duration and a policy named "autogen"; an `influx_db_created` stat is recorded and the cache
     * is reloaded. Any exception returns false, including the `NullPointerException` when
     * `getDatabases` returns null.
     */
    public static boolean isDBPresent(String statType, String database){
        try {
            ArrayList<String> list = DATABASE_LIST.get(statType);
            if (CommonUtil.isEmpty(list)) {
                list = getDatabases(statType);
                DATABASE_LIST.put(statType, list);
            }
            if (!list.contains(database)) {
                doSubmit(statType,"create database " + database + " with duration 28d replication 1 shard duration 1d name \"autogen\"");
                StatsDB.addData("influx_db_created", statType, database, 1);
                list = getDatabases(statType);
                DATABASE_LIST.put(statType, list);
            }
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public static void updateInfluxPrefix(){
        StatsDispatchManager.updateInfluxPrefix();
        LOGGER.log(Level.INFO, "StatsDB --> [SUCCESS][updated influx prefix : {0}]", getInfluxPrefix());
    }

    public static void recordWmsUsage(String prd, String module) {
        recordWmsUsage(prd, module, 1);
    }

    /**
     * A product other than "wms" records its row and also one under "wms" for the same module and
     * count, so the "wms" rows total every product. For example, prd "abc" gives two rows, while
     * "wms" gives one. A null prd throws a `NullPointerException`.
     */
    public static void recordWmsUsage(String prd, String module, int count) {
        if(!prd.equals("wms")) {
            recordWmsUsage("wms", module, count);
        }
        addData("wms_usage_analytics", DC.getCluster(), DC.getZService(), prd, module, count);
    }

    /**
     * True once the first `initialize` call with stats enabled has started the threads.
     */
    public static boolean isInitialized() {
        return initialized;
    }
}
