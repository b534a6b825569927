/*
 * Counts session registrations and unregistrations by location and forwards the counts each
 * minute. recordRegister and recordUnRegister resolve an IP to a GeoLocator and update three
 * static maps: by product, org, country, state and geohash segment; by geohash; and
 * unregistrations by geohash, product, country, reason and ISP. A minute-aligned thread sends the
 * geohash and unregistration maps over the WCP pool, publishes the location map through GSRStats,
 * then clears each. It also compares the running total with the updater every ten ticks. Recorders
 * share each map's read lock, and snapshot-and-clear takes the write lock.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.gsr;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.sqm.geohash.GeoHash;
import com.adventnet.wms.servercommon.components.sqm.sessions.geolocator.GSRGeoLocationFinder;
import com.adventnet.wms.servercommon.components.sqm.sessions.geolocator.GSRGeoLocatorDB;
import com.adventnet.wms.servercommon.components.sqm.sessions.model.GeoLocator;
import com.adventnet.wms.servercommon.components.sqm.sessions.stats.GSRStats;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalSessionRecorderV2 {

    private static final Logger LOGGER = Logger.getLogger(GlobalSessionRecorderV2.class.getName());
    public static final String GSR_POOL_NAME = "gsr_sqm_v2";
    public static final String GSR_SQM_CLUSTER = "sqmserver-main";
    /**
     * Running net total of sessions. It is never cleared by the minute cycle, so syncSessions can
     * compare it with the updater's count.
     */
    private static final AtomicLong SESSIONS_COUNT = new AtomicLong();
    /**
     * Net register count per geohash since the last minute dispatch, sent as data type 1.
     */
    private static final ConcurrentHashMap<String, AtomicLong> GEO_HASH_MAP = new ConcurrentHashMap<>();
    /**
     * Unregistration counts keyed geohash, product, country code, unregister reason, then ISP,
     * sent as data type 2 each minute.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>>>> GEO_UNREG_MAP = new ConcurrentHashMap<>();
    /**
     * Net session change keyed product, org id, country code, state, then geohash segment. It is
     * published through GSRStats and cleared each minute, so a leaf can go negative when
     * unregistrations outnumber registrations in that minute.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>>>>> GEO_LOCATION_MAP = new ConcurrentHashMap<>();
    /**
     * Each map gets its own lock. Recorders take the read side together because the maps and
     * counters are concurrent themselves. The write side only keeps a snapshot-and-clear from
     * running while updates are in flight.
     */
    private static final ReentrantReadWriteLock GEOHASH_MAP_RW_LOCK = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock GEOHASHMAP_READ_LOCK = GEOHASH_MAP_RW_LOCK.readLock();
    private static final ReentrantReadWriteLock.WriteLock GEOHASHMAP_WRITE_LOCK = GEOHASH_MAP_RW_LOCK.writeLock();
    private static final ReentrantReadWriteLock GEOUNREG_MAP_RW_LOCK = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock GEOUNREG_MAP_READ_LOCK = GEOUNREG_MAP_RW_LOCK.readLock();
    private static final ReentrantReadWriteLock.WriteLock GEOUNREG_MAP_WRITE_LOCK = GEOUNREG_MAP_RW_LOCK.writeLock();
    private static final ReentrantReadWriteLock GEOLOCATION_MAP_RW_LOCK = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock GEOLOCATION_MAP_READ_LOCK = GEOLOCATION_MAP_RW_LOCK.readLock();
    private static final ReentrantReadWriteLock.WriteLock GEOLOCATION_MAP_WRITE_LOCK = GEOLOCATION_MAP_RW_LOCK.writeLock();
    private static AbsGSRUpdater gsrUpdater = null;
    private static boolean initialized = false;
    private static boolean enabled = true;
    private static final String ZOHO_ORG_ID = "456089";

    /**
     * Set when a sync thread is started and reset in syncSessions' finally block, so later syncs
     * wait while one is still running.
     */
    private static boolean syncOngoing = false;

    static {
        // Runs once when the class loads, so the WCP pool exists before init or any recording
        // call.
        initWCP();
    }

    private static void initWCP()
    {
        try{
            // Only logs if the dispatcher or session manager is not ready; pool creation is still
            // attempted, and any exception is logged rather than thrown.
            if(!WCPDispatcher.isInitialised() || !WCPSessionManager.isInitialised()){
                LOGGER.severe("GSRv2 --> [GlobalSessionRecorder - Not initialized][WCPDispatcher init : "+WCPDispatcher.isInitialised()+"]"+ "[WCPSessionManager init : "+WCPSessionManager.isInitialised()+"]");
            }
            WCPConnPoolConfig conf = new WCPConnPoolConfig(GSR_POOL_NAME, DC.getServertype(), "sqmserver", "sqmserver-main").setContext(DC.getServertype() + "_sqm_gsr_v2");
            conf.setClientAsNIO();
            WCPDispatcher.createWCPConnPool(conf);
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[GSRv2][WCP_INIT][createWCPConnPool - GSR]", e);
        }
    }

    /**
     * The initialized flag is set last, after the stats thread has started. Record calls arriving
     * earlier are counted under gsr_uninit and dropped.
     */
    public static void init(AbsGSRUpdater updater) {
        RuntimeAdmin.registerRuntime("globalsessionrecorder", new GSRRuntime());
        gsrUpdater = updater;
        GSRStats.registerStats();
        GSRGeoLocatorDB.initGSRGeoLocationDB();
        runStatsForNetworkAnalyser();
        initialized = true;
        LOGGER.info("GSRv2 --> Initialized Global Session Recorder v2");
    }

    /**
     * Disabling does not stop the minute thread. That thread clears all three maps each tick while
     * disabled, and recordUsage ignores calls.
     */
    public static void setEnabled(boolean enabled) {
        GlobalSessionRecorderV2.enabled = enabled;
        LOGGER.info("GSRv2 --> [Status : " + (enabled ? "Enabled]" : "Disabled]"));
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void recordRegister(final String remoteIP, final String prd, final String orgId) {
        if (!initialized) {
            StatsDB.addData("gsr_uninit", DC.getServertype(), "v2", 1);
            LOGGER.warning("[GSRv2][Not initialized][recordRegister]");
            return;
        }
        // The lookup result is dereferenced without a check, so recording relies on
        // getGeoLocatorData returning a non-null GeoLocator.
        GeoLocator geoLocator = GSRGeoLocationFinder.getGeoLocatorData(remoteIP);
        // unRegReason is null here, which is harmless because the unregistration block runs only
        // when increment is false.
        recordUsage(geoLocator, prd, orgId,geoLocator.getIspName(), null, true);
    }

    public static void recordUnRegister(final String remoteIP, final String prd, final String orgId, final String unRegReason) {
        if (!initialized) {
            StatsDB.addData("gsr_uninit", DC.getServertype(), "v2", 1);
            LOGGER.warning("[GSRv2][Not initialized][recordUnRegister]");
            return;
        }
        GeoLocator geoLocator = GSRGeoLocationFinder.getGeoLocatorData(remoteIP);
        recordUsage(geoLocator, prd, orgId, geoLocator.getIspName(),unRegReason, false);
    }

    /**
     * A single call with increment set to true adds one to the location leaf, the total and the
     * geohash count. With false, it subtracts one from each and adds one to the unregistration
     * counter.
     */
    private static void recordUsage(GeoLocator geoLocator, final String prd, final String orgId, final String isp, String unRegReason, final boolean increment) {
        if (!enabled) {
            return;
        }

        String countryCode = geoLocator.getCountryCode();
        String state = geoLocator.getState();
        String geoHash = geoLocator.getGeohash();
        int geohashSegment = GeoHash.findGeoHashSegment(geoHash);

        try {
            GEOLOCATION_MAP_READ_LOCK.lock();
            // ConcurrentHashMap rejects null keys. A null product, org, country or state throws
            // here, and the catch below swallows it. That call then changes neither the location
            // map nor SESSIONS_COUNT.
            ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>>>> prdMap = GEO_LOCATION_MAP.computeIfAbsent(prd, k -> new ConcurrentHashMap<>());
            ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>>> orgIdMap = prdMap.computeIfAbsent(orgId, k -> new ConcurrentHashMap<>());
            ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>> countryCodeMap = orgIdMap.computeIfAbsent(countryCode, k -> new ConcurrentHashMap<>());
            ConcurrentHashMap<Integer, AtomicLong> stateMap = countryCodeMap.computeIfAbsent(state, k -> new ConcurrentHashMap<>());
            AtomicLong geohashSegmentCount = stateMap.computeIfAbsent(geohashSegment, k -> new AtomicLong());

            if (increment) {
                geohashSegmentCount.incrementAndGet();
                SESSIONS_COUNT.incrementAndGet();
            } else {
                geohashSegmentCount.decrementAndGet();
                SESSIONS_COUNT.decrementAndGet();
            }
        } catch (Exception e) {
            // NOP
        } finally {
            // Unlocking in finally is safe because lock() is the first statement in the try and
            // cannot fail after acquiring.
            GEOLOCATION_MAP_READ_LOCK.unlock();
        }

        try {
            GEOHASHMAP_READ_LOCK.lock();
            AtomicLong geoHashCount = GEO_HASH_MAP.computeIfAbsent(geoHash, k -> new AtomicLong(0));
            if (increment) {
                geoHashCount.incrementAndGet();
            } else {
                // Decrementing can reach -1 when the matching register happened before the last
                // clear. Only a negative entry is removed. For example, after a clear, one
                // unregister gives 0 → -1 and the key is dropped, while a register-then-unregister
                // pair leaves a 0 entry to be sent.
                long count = geoHashCount.decrementAndGet();
                if (count < 0) {
                    GEO_HASH_MAP.remove(geoHash);
                }
            }
        } catch (Exception e) {
            // NOP
        } finally {
            GEOHASHMAP_READ_LOCK.unlock();
        }

        if(!increment)
        {
            try{
                GEOUNREG_MAP_READ_LOCK.lock();
                ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>>> unregPrdMap = GEO_UNREG_MAP.computeIfAbsent(geoHash,k->new ConcurrentHashMap<>());
                ConcurrentHashMap<String,ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>> unregISPMap = unregPrdMap.computeIfAbsent(prd, k->new ConcurrentHashMap<>());
                ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>> unregCountryCodeMap = unregISPMap.computeIfAbsent(countryCode, k->new ConcurrentHashMap<>());
                // unRegReason or isp being null throws NullPointerException on these key lookups,
                // so that unregistration is not counted in this map.
                ConcurrentHashMap<String ,AtomicLong> unregReasonMap = unregCountryCodeMap.computeIfAbsent(unRegReason, k->new ConcurrentHashMap<>());
                AtomicLong counter = unregReasonMap.computeIfAbsent(isp, k->new AtomicLong());
                counter.incrementAndGet();
            } catch (Exception e){
                return;
            } finally {
                GEOUNREG_MAP_READ_LOCK.unlock();
            }
        }
    }

    private static void runStatsForNetworkAnalyser() {
        Thread naStatsThread = new Thread(() -> {
            // Counts minute ticks toward the ten-tick sync interval.
            int nextSyncCounter = 0;
            boolean isStartUp = true;
            while (true) {
                try {
                    Calendar nextMinute = Calendar.getInstance();
                    // Calendar is lenient, so minute + 1 rolls into the next hour. For example, at
                    // 10:59:30.250 the target is 11:00:00.000 and the sleep is 29750 ms. An
                    // interrupt is only logged, and the tick proceeds early.
                    nextMinute.set(Calendar.MINUTE, nextMinute.get(Calendar.MINUTE)+1);
                    nextMinute.set(Calendar.SECOND, 0);
                    nextMinute.set(Calendar.MILLISECOND, 0);
                    Thread.sleep(nextMinute.getTimeInMillis() - System.currentTimeMillis());
                } catch (InterruptedException e) {
                    LOGGER.warning("GSRv2 --> Network Analyser --> Interrupted GSR stats record and dispatch thread");
                }

                try {

                    // While disabled the maps are emptied each minute and nothing is sent, synced
                    // or published.
                    if (!enabled) {
                        GEOLOCATION_MAP_WRITE_LOCK.lock();
                        try {
                            GEO_LOCATION_MAP.clear();
                        } finally {
                            GEOLOCATION_MAP_WRITE_LOCK.unlock();
                        }

                        // Clear the maps too, even if gsr is disabled
                        GEOHASHMAP_WRITE_LOCK.lock();
                        try {
                            GEO_HASH_MAP.clear();
                        } finally {
                            GEOHASHMAP_WRITE_LOCK.unlock();
                        }

                        GEOUNREG_MAP_WRITE_LOCK.lock();
                        try {
                            GEO_UNREG_MAP.clear();
                        } finally {
                            GEOUNREG_MAP_WRITE_LOCK.unlock();
                        }
                        continue;
                    }

                    String  geoHashJson = null;

                    // Serializing and clearing under the write lock means no increment lands
                    // between the snapshot and the clear and gets lost.
                    GEOHASHMAP_WRITE_LOCK.lock();
                    try {
                        geoHashJson = HttpDataWraper.getString(GEO_HASH_MAP);
                        GEO_HASH_MAP.clear();
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "GSRv2 --> exception while forming data for NA --> ", e);
                    } finally {
                        GEOHASHMAP_WRITE_LOCK.unlock();
                    }

                    // geoHashJson stays null if serialization failed, so nothing is sent in that
                    // case.
                    if (!CommonUtil.isEmpty(geoHashJson)) {
                        try {
                            LOGGER.fine("GSR --> [Dispatching type 1 data]");
                            WCPDispatcher.sendData(GSR_POOL_NAME, 1, geoHashJson);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "GSRv2 --> Failed to send data to SQM [datatype : 1] --> ", e);
                        }
                    }

                    Calendar previousMinute = Calendar.getInstance();
                    // The start time marks the minute just ended. Run at 11:00:00.05, it yields
                    // 10:59:00.000, the minute whose unregistrations are in the payload.
                    previousMinute.set(Calendar.MINUTE, previousMinute.get(Calendar.MINUTE)-1);
                    previousMinute.set(Calendar.SECOND, 0);
                    previousMinute.set(Calendar.MILLISECOND, 0);

                    // The live map, not a copy, is put in the wrapper. Serialization below happens
                    // under the write lock, so it sees a stable view.
                    Map<String, Object> geoUnregMapWithTimestamp = new HashMap<>();
                    geoUnregMapWithTimestamp.put("starttime", previousMinute.getTimeInMillis());
                    geoUnregMapWithTimestamp.put("data", GEO_UNREG_MAP);

                    GEOUNREG_MAP_WRITE_LOCK.lock();
                    try {
                        // geoHashJson is reused here. If this serialization throws, it still holds
                        // the type 1 payload, and the isEmpty check below does not skip it.
                        geoHashJson = HttpDataWraper.getString(geoUnregMapWithTimestamp);
                        GEO_UNREG_MAP.clear();
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "GSRv2 --> exception while forming data for unreg --> ", e);
                    } finally {
                        GEOUNREG_MAP_WRITE_LOCK.unlock();
                    }

                    if (!CommonUtil.isEmpty(geoHashJson)) {
                        try {
                            LOGGER.fine("GSR --> [Dispatching type 2 data]");
                            WCPDispatcher.sendData(GSR_POOL_NAME, 2, geoHashJson);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "GSRv2 --> Failed to send data to SQM [datatype : 2] --> ", e);
                        }
                    }

                    nextSyncCounter++;
                    // The first sync fires at the tenth tick regardless of the flag. After that,
                    // the counter keeps growing while a sync is running, and the sync fires on the
                    // first tick at or beyond ten once syncOngoing is false.
                    if ((isStartUp && nextSyncCounter >= 10) || (nextSyncCounter >= 10 && !syncOngoing)) {

                        syncOngoing = true;

                        if (isStartUp) {
                            isStartUp = false;
                        }

                        // Sync the sessions with server every 10 minutes
                        nextSyncCounter = 0;
                        // Syncing on its own thread keeps a slow resync from delaying the minute
                        // boundary of the dispatch loop.
                        Thread syncThread = new Thread(GlobalSessionRecorderV2::syncSessions);
                        syncThread.setName("SQM-NA-ProcessorV2//SYNC");
                        syncThread.start();
                    }

                    // Started on its own thread each minute so publishing does not delay the next
                    // tick. The minute's counts are published, then cleared, so the counters hold
                    // only the changes since the last publish; recorders wait meanwhile.
                    Thread crRegionStatsThread = new Thread(() -> {
                        GEOLOCATION_MAP_WRITE_LOCK.lock();
                        try {
                            registerStats();
                            GEO_LOCATION_MAP.clear();
                        } finally {
                            GEOLOCATION_MAP_WRITE_LOCK.unlock();
                        }
                    });
                    crRegionStatsThread.setName("SQM-NA-ProcessorV2//COUNTRY_REGION_STATS");
                    crRegionStatsThread.start();
                } catch (Exception e) {
                    // Catching here keeps the loop alive, so one failing tick does not stop later
                    // minutes.
                    LOGGER.log(Level.SEVERE, "GSRv2 --> [Network Analyser][Error in netAnalyser] ", e);
                }
            }
        });
        naStatsThread.setName("SQM-NA-ProcessorV2/");
        naStatsThread.start();
    }

    /**
     * Called only with the location write lock held, so the nested iteration reads counts that no
     * recorder is changing. Each leaf becomes one GSRStats record of that minute's net change.
     */
    private static void registerStats()
    {
        for(Map.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>>>>> geoLocationEntrySet : GEO_LOCATION_MAP.entrySet())
        {
            String prd = geoLocationEntrySet.getKey();
            ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>>>> orgIdMap = geoLocationEntrySet.getValue();
            for (Map.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>>>> orgIdEntrySet : orgIdMap.entrySet())
            {
                String orgId = orgIdEntrySet.getKey();
                ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>>> countryCodeMap = orgIdEntrySet.getValue();
                for (Map.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>>> countryCodeEntrySet : countryCodeMap.entrySet())
                {
                    String countryCode = countryCodeEntrySet.getKey();
                    ConcurrentHashMap<String, ConcurrentHashMap<Integer, AtomicLong>> stateMap = countryCodeEntrySet.getValue();
                    for (Map.Entry<String, ConcurrentHashMap<Integer, AtomicLong>> stateEntrySet : stateMap.entrySet())
                    {
                        String state = stateEntrySet.getKey();
                        ConcurrentHashMap<Integer, AtomicLong> geohashSegmentMap = stateEntrySet.getValue();
                        for (Map.Entry<Integer, AtomicLong> geohashSegmentEntrySet : geohashSegmentMap.entrySet())
                        {
                            Integer geohashSegment = geohashSegmentEntrySet.getKey();
                            AtomicLong counter = geohashSegmentEntrySet.getValue();
                            // The first argument is false only for the org id in ZOHO_ORG_ID and
                            // true for every other org.
                            if (ZOHO_ORG_ID.equals(orgId)) {
                                GSRStats.recordGsrUsageStats(false,prd, countryCode, state, geohashSegment, counter.get());
                            } else {
                                GSRStats.recordGsrUsageStats(true,prd,countryCode, state, geohashSegment, counter.get());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resync runs only when the updater's total differs from SESSIONS_COUNT. The location map is
     * cleared first so resyncSessions can rebuild it, while the geohash and unregistration maps
     * are cleared here only when recording is disabled.
     */
    private static void syncSessions() {
        try {
            if (gsrUpdater == null) {
                LOGGER.warning("GSRv2 --> [GSRUpdater instance null]");
                return;
            }
            // The Long is unboxed for the comparison, so a null count throws and is logged by the
            // catch below.
            Long totalSessionsCount = gsrUpdater.getSessionsCount();
            if (totalSessionsCount != SESSIONS_COUNT.get()) {
                LOGGER.info("GSRv2 --> [Syncing sessions since count is unequal]");

                GEOLOCATION_MAP_WRITE_LOCK.lock();
                try {
                    GEO_LOCATION_MAP.clear();
                } finally {
                    GEOLOCATION_MAP_WRITE_LOCK.unlock();
                }

                if (!enabled) {
                    GEOHASHMAP_WRITE_LOCK.lock();
                    try {
                        GEO_HASH_MAP.clear();
                    } finally {
                        GEOHASHMAP_WRITE_LOCK.unlock();
                    }

                    GEOUNREG_MAP_WRITE_LOCK.lock();
                    try {
                        GEO_UNREG_MAP.clear();
                    } finally {
                        GEOUNREG_MAP_WRITE_LOCK.unlock();
                    }
                }
                gsrUpdater.resyncSessions();
            }
            LOGGER.info("GSRv2 --> [Synced sessions]");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "GSRv2 --> [Error while syncing sessions] ", e);
        } finally {
            // Always resets the flag, even on early return or exception, so the minute loop can
            // start the next sync.
            syncOngoing = false;
        }
    }
}
