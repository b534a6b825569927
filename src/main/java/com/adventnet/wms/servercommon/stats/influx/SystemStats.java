/*
 * Takes a periodic snapshot of JVM, host and server component statistics and writes each one to
 * StatsDB as a measurement, most of them under the tick's time key. dispatch first gathers hit,
 * bandwidth and session tables from RuntimeAdmin and task queue stats, then calls the record
 * helpers in a fixed order, with optional sections gated by StatsConf flags. Most helpers catch
 * their own failures, so one bad source leaves the rest intact. Static fields carry state from
 * tick to tick and are shared by every instance: previous GC totals and CPU time for deltas, the
 * last good used-heap value, and a cached file store with a refresh counter.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory;
import com.adventnet.wms.servercommon.components.queue.BQInventory;
import com.adventnet.wms.servercommon.components.scn.NotificationExecutorService;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.redis.WMSRedisConnectionPoolHandler;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.adventnet.wms.servercommon.wdb.engine.WDBManager;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.math.RoundingMode;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

class SystemStats extends Stats {

	private static final Logger LOGGER = Logger.getLogger(SystemStats.class.getName());
	/**
	 * Last cumulative collection time per collector name, so recordGCStats can report only the
	 * change since the previous tick.
	 */
	private static Hashtable<String, Long> gctimeDetails = new Hashtable<String, Long>();
	/**
	 * Last cumulative collection count per collector name, paired with gctimeDetails to compute
	 * per-tick deltas.
	 */
	private static Hashtable<String, Long> gccountDetails = new Hashtable<String, Long>();
	/**
	 * The heap size, read again at each tick, as the heap grows and shrinks.
	 */
	private static long totalmem = Runtime.getRuntime().totalMemory();
	/**
	 * Last positive used-heap figure, reported again when a fresh reading comes out zero or
	 * negative.
	 */
	private static long usedmem = 0l;
	/**
	 * Cached store for the /home path; it stays null until initFileStorage succeeds and is
	 * re-resolved periodically by recordDiskUsage.
	 */
	private static FileStore homeFileStore = null;
	/**
	 * Counts recordDiskUsage calls since the last store lookup; the post-increment check means the
	 * store is looked up again on every 62nd call.
	 */
	private static int fileStoreTime = 0;
	/**
	 * Process CPU time in milliseconds at the previous tick; starting at 0 makes the first tick
	 * report the full cumulative time.
	 */
	private static long lastCpuTime = 0;

	SystemStats(long timekey) {
		this.timeKey = timekey;
	}

	/**
	 * Gathers all sources before recording anything. Steps outside the helpers' own try blocks,
	 * such as the task engine, thread pool and SCN loops, are covered only by the outer catch, so
	 * an exception there skips every later section and counts one EXCEPTION_IN_SYSTEM_STATS error.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void dispatch() {
		try {
			Hashtable params = new Hashtable();
			// This one table is shared by the hits, bandwidth and session queries; getSessions
			// adds its own key to it after the first two calls have run.
			params.put("reset_and_getstats", true);
			// Runs the tpestats command only for its side effect; the result is discarded.
			getTPEStats();
			Hashtable<String, Hashtable> hits = getHits(params);
			Hashtable<String, Hashtable> bandwidth = getBandwidthStats(params);
			// Stays an empty table unless session stats are enabled, because getSessions only
			// queries RuntimeAdmin then.
			Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, AtomicLong>>>>>> connectionsStatsMap = getSessions(params);
			List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
			Hashtable<String, ArrayList<Hashtable<String, String>>> tqstats = TaskManager.getWmsQStats();
			Hashtable<String, Hashtable<String, ArrayList<Hashtable<String, String>>>> newTQStats;
			
				// Fetched on every tick even when the backlog flag below is off, in which case it
				// goes unused.
				newTQStats = TaskExecutorService.getWmsQStats(); // No I18N

			recordHitsInfo(this.timeKey, hits);
			recordMemInfo(this.timeKey);
			recordBandWidth(this.timeKey, bandwidth);
			recordGCStats(this.timeKey, gcbeans);
			recordDiskUsage(this.timeKey);
			// Unlike the helpers above, recordCPUInfo reads this.timeKey itself instead of taking
			// it as an argument.
			recordCPUInfo();

			recordBQStats();

			// Redis stats are skipped when DC.isExternal() returns true.
			if(!DC.isExternal()) {
				recordRedisStats(this.timeKey);
			}
			
			// Stats from TaskManager are written under the name "old", then each entry of
			// newTQStats under its own task manager name.
			if (StatsConf.isTaskEngineBbklgEnabled()) {
					// tesbklg Measurement ( TaskEngine Backlog stats )
					recordTaskQBklgData(this.timeKey, tqstats); 
					for (String tmName : newTQStats.keySet()) {  
						recordTaskQBklgData(this.timeKey, newTQStats.get(tmName), tmName);  // taskqueue Measurement + tesbklg Measurement taskengine stats
					}
			}
			if (StatsConf.isTaskEngineStatsEnabled()) {
					HashMap<String, Integer> currentThreadCountMap = TaskExecutorService.getCurrentThreadCount();
					HashMap<String, Long> newThreadsStarted = TaskExecutorService.getNewThreadStartedCount();
					HashMap<String, ConcurrentHashMap<String, Long>> map = TaskExecutorService.resetAndGetMaxThreadAllotmentDetails();
					
					// A null map skips tefpstats and tethreadallocation, but the isolation section
					// below still runs.
					if (map != null) { // sending only when data is available
						for (Map.Entry<String, ConcurrentHashMap<String, Long>> entry : map.entrySet()) {
							String tmname = entry.getKey();

							ConcurrentHashMap<String, Long> threadAllocationMap = entry.getValue();
							
							// Removing maxThreads leaves only per-type allocation entries for the
							// loop below; unboxing throws NullPointerException if the key is
							// absent, which ends dispatch at the outer catch.
							long maxThreads = threadAllocationMap.remove("maxThreads");
							
							for (Map.Entry<String, Long> threadAllocationMapEntry : threadAllocationMap.entrySet()) {
								StatsDB.addDataInstant(this.timeKey, "tethreadallocation", DC.getServertype(), DC.getCluster(), tmname, threadAllocationMapEntry.getKey(), threadAllocationMapEntry.getValue());
							}
							
							// Thread counts and newly started counts are looked up by the same
							// task manager name as the allocation map.
							StatsDB.addDataInstant(this.timeKey, "tefpstats", DC.getServertype(), DC.getCluster(), tmname, maxThreads, currentThreadCountMap.get(entry.getKey()), TaskExecutorService.getPoolSize(entry.getKey()), newThreadsStarted.get(entry.getKey()));
						}
					}
					
					// Isolation details per task manager
					HashMap<String, HashMap<String, HashMap<String, Long>>> isoDetails = TaskExecutorService.getIsolationDetails();
					
					// Each isolation entry becomes one isolationstats point carrying its
					// seqidcount, isothreadcount and poolsize values.
					for (Map.Entry<String, HashMap<String, HashMap<String, Long>>> entry : isoDetails.entrySet()) {
						String tmname = entry.getKey();
						HashMap<String, HashMap<String, Long>> isoMap = entry.getValue();
						
						for (Map.Entry<String, HashMap<String, Long>> isoMapEntry : isoMap.entrySet()) {
							StatsDB.addDataInstant(this.timeKey, "isolationstats", DC.getServertype(), DC.getCluster(), tmname, isoMapEntry.getKey(), isoMapEntry.getValue().get("seqidcount"), isoMapEntry.getValue().get("isothreadcount"), isoMapEntry.getValue().get("poolsize"));
						}
					}
			}
			
			if(StatsConf.isWMSTPEStatsEnabled()) {
				Hashtable<String, Hashtable<String, String>> threadStats = WMSThreadPoolExecutorInventory.getThreadStats();
				Hashtable<String, String> bqStats = WMSThreadPoolExecutorInventory.getBQStats();
								
				for (Map.Entry<String, Hashtable<String, String>> entry : threadStats.entrySet()) {
					String executor = entry.getKey();
					Hashtable<String, String> stats = entry.getValue();
					
					// A missing or non-numeric LargestPoolSize throws here and aborts the
					// remaining sections through the outer catch.
					long largestPoolSize = Long.parseLong(stats.get("LargestPoolSize"));
					
					// Executors whose largest pool size is still 0 get no tpethreadstats point,
					// though their queue stats below are still checked.
					if(largestPoolSize > 0) {
						StatsDB.addDataInstant(this.timeKey, "tpethreadstats", DC.getServertype(), DC.getCluster(), executor, stats.get("queueType"), stats.get("CorePoolSize"), stats.get("MaxPoolSize"), stats.get("LargestPoolSize"), stats.get("LargestActivePoolSize"), stats.get("newThreadsStarted"));
					}
					
					if(bqStats.containsKey(executor)) {
						StatsDB.addDataInstant(this.timeKey, "tpebqstats", DC.getServertype(), DC.getCluster(), executor, stats.get("queueType"), bqStats.get(executor)); 
					}					
				}
			}

			if (StatsConf.isSessionStatsEnabled()) {
				recordSessions(this.timeKey, connectionsStatsMap);
			}

			if (StatsConf.isWDBStatsEnabled()) { // WDBStats
				WDBManager.recordDBInfo();
				RocksDBManager.recordDBInfo();
			}
			
			/**
			 * "scn_bq_stats" measurement is used to monitor SCN Queue stats.
			 * ALS queues: keys are "category.listener" per product, value is the queue size.
			 */
			HashMap<String, HashMap<String, Integer>> scnQueueStats = SCNExecutorService.getQueueStats();
			// Each key is split on dots; "a.b" gives category a and listener b, "a.b.c" drops c,
			// and a key with no dot throws ArrayIndexOutOfBoundsException, ending dispatch at the
			// outer catch.
			for (Map.Entry<String, HashMap<String, Integer>> prdMap : scnQueueStats.entrySet()) {
				String prd = prdMap.getKey();
				
				for (Map.Entry<String, Integer> stats : prdMap.getValue().entrySet()) {
					String engineName = stats.getKey();
					String[] value = engineName.split("\\."); // No I18N
					String category = value[0];
					String listener = value[1];
					StatsDB.addDataInstant(this.timeKey, "scn_bq_stats", DC.getServertype(), DC.getCluster(), category, listener, prd, "als", stats.getValue());
				}
			}
			
			/**
			 * "scn_bq_stats" measurement is used to monitor SCN Queue stats.
			 * NFE source queues: category -> listener -> product -> queue size.
			 */
			HashMap<String, HashMap<String, HashMap<String, Integer>>> nfeQueueStats = NotificationExecutorService.getQueueStats();
			// Walks category, then listener, then product; the "source" tag separates these points
			// from the "als" ones in the same scn_bq_stats measurement.
			for (Map.Entry<String, HashMap<String, HashMap<String, Integer>>> categoryMap : nfeQueueStats.entrySet()) {
				String category = categoryMap.getKey();
				
				for (Map.Entry<String, HashMap<String, Integer>> listenerMap : categoryMap.getValue().entrySet()) {
					String listener = listenerMap.getKey();
					
					for (Map.Entry<String, Integer> stats : listenerMap.getValue().entrySet()) {
						String prd = stats.getKey();
						StatsDB.addDataInstant(this.timeKey, "scn_bq_stats", DC.getServertype(), DC.getCluster(), category, listener, prd, "source", stats.getValue());
					}
				}
			}
		} catch (Exception e) {
			// Adds 1 to the system stats error count.
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.EXCEPTION_IN_SYSTEM_STATS.getErrorCode(), 1L);
			LOGGER.log(Level.INFO, "PS --> :: EXCEPTION_IN_SYSTEM_STATS :: Cant collect grid and system stats due to : ", e);
		}
	}
	
	private void recordBQStats() {
		LOGGER.log(Level.FINE, "BQSTATS--> recordBQStats");
		BQInventory.updateBQStats();
	}

	private void recordRedisStats(long timeKey) {
		LOGGER.log(Level.FINE, "REDIS_MONITOR --> record wmsJedisStats");
		WMSRedisConnectionPoolHandler.addRedisStats(timeKey);
	}

	/**
	 * Records TaskManager queue stats under the task manager name "old".
	 */
	private void recordTaskQBklgData(long timems, Hashtable<String, ArrayList<Hashtable<String, String>>> tqstats) {
		recordTaskQBklgData(timems, tqstats, "old");
	}

	/**
	 * For each task name, walks its list of queue stat tables. The two inner try blocks keep a
	 * failed queue-size write from blocking the file counters, and one bad entry from blocking the
	 * rest.
	 */
	private void recordTaskQBklgData(long timems, Hashtable<String, ArrayList<Hashtable<String, String>>> tqstats,
			String tmName) {
		try {
			Enumeration<String> qenum = tqstats.keys();
			while (qenum.hasMoreElements()) {
				String taskname = qenum.nextElement();

				ArrayList<Hashtable<String, String>> qstatsarray = tqstats.get(taskname);
				for (Hashtable<String, String> qstats : qstatsarray) {
					String qSize = qstats.get("size");

					// Skips empty tables and queues whose size is exactly "0"; a table with no
					// size key is still written, with a null size.
					if (qstats.isEmpty() || (qSize != null && qSize.equals("0"))) {
						continue;
					}
					
					try {
						// taskqueue has no server type or cluster tags, while tesbklg writes the
						// same values with both.
						StatsDB.addDataInstant(timems, "taskqueue", tmName, qstats.get("bqname"), qstats.get("in"), qstats.get("out"), qSize);
						
						StatsDB.addDataInstant(timems, "tesbklg", DC.getServertype(), DC.getCluster(), tmName, qstats.get("bqname"), qstats.get("in"), qstats.get("out"), qSize);
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "PS --> CANT UPLOAD TASKQSIZE STATS DATA ", e);
					}
					
					try {
						// Concatenating with "" turns a missing value into "null", which makes
						// parseLong throw, so an entry without file counters logs once per tick
						// and writes no bq point.
						long createdfiles = Long.parseLong("" + qstats.get("createdfiles"));
						long proccesdfiles = Long.parseLong("" + qstats.get("proccesdfiles"));
						long savetofiletime = Long.parseLong("" + qstats.get("savetofiletime"));
						long loadfromfiletime = Long.parseLong("" + qstats.get("loadfromfiletime"));
						long remainingfiles = Long.parseLong("" + qstats.get("remainingfiles"));
						
						// The bq point is written only when at least one file counter is positive;
						// all zeros means the queue never spilled to files this tick.
						if ((createdfiles > 0 || proccesdfiles > 0 || savetofiletime > 0 || loadfromfiletime > 0 || remainingfiles > 0)) {
							StatsDB.addDataInstant(timems, "bq", "taskengine", tmName+"_"+qstats.get("bqname"), createdfiles, proccesdfiles, savetofiletime, loadfromfiletime, remainingfiles);
						}
						
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "PS --> CANT UPLOAD TASKBQ STATS DATA ", e);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warning("PS --> CANT UPLOAD STATS DATA " + e.toString()); // No I18N
		}
	}

	/**
	 * Walks domain, then access, then schema, and reads each schema's "total". Writes use addData
	 * with no time key. Only NumberFormatException is caught here, from a missing or bad total,
	 * and it stops the rest of the hits; other exceptions reach dispatch's outer catch.
	 */
	private void recordHitsInfo(long timems, Hashtable<String, Hashtable> hits) {
		try {
			Enumeration<String> domainEnum = hits.keys();
			while (domainEnum.hasMoreElements()) {
				String domain = domainEnum.nextElement();
				Hashtable<String, Hashtable> accessTable = hits.get(domain);
				Enumeration<String> accessEnum = accessTable.keys();
				while (accessEnum.hasMoreElements()) {
					String access = accessEnum.nextElement();
					Hashtable<String, Hashtable> schematable = accessTable.get(access);
					Enumeration<String> schemaenum = schematable.keys();
					while (schemaenum.hasMoreElements()) {
						String schema = schemaenum.nextElement();
						Hashtable<String, String> readandwrite = schematable.get(schema);
						long totalhit = Long.parseLong(readandwrite.get("total"));
						if (totalhit == 0) {
							continue;
						}
						StatsDB.addData("httphits", DC.getServertype(), domain, access, schema, totalhit); // No I18N
					}
				}
			}
		} catch (NumberFormatException e) {
			LOGGER.log(Level.INFO, "PS --> Cant upload httphits data ", e);
		}
	}

	private void recordMemInfo(long timems) {
		try {
			// Used heap is committed heap minus free heap; for example, 512 MB total with 200 MB
			// free gives 312 MB used.
			totalmem = Runtime.getRuntime().totalMemory();
			long temp = totalmem - Runtime.getRuntime().freeMemory();
			usedmem = temp > 0 ? temp : usedmem;
			StatsDB.addDataInstant(timems, "meminfo", DC.getServertype(), totalmem, usedmem); // No I18N

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "PS --> Cant meminfo httphits data ", e);
		}
	}

	private void recordBandWidth(long timems, Hashtable<String, Hashtable> bandwidth) {

		try {
			// Returns early when CommonUtil.isEmpty reports the table empty, which is also what
			// getBandwidthStats returns after a failed query.
			if(CommonUtil.isEmpty(bandwidth)) 
				return;
			
			Enumeration<String> accessEnum = bandwidth.keys();
			while (accessEnum.hasMoreElements()) {
				String access = accessEnum.nextElement();
				Hashtable<String, Hashtable> schematable = bandwidth.get(access);
				Enumeration<String> schemaenum = schematable.keys();
				while (schemaenum.hasMoreElements()) {
					String schema = schemaenum.nextElement();
					Hashtable<String, String> readandwrite = schematable.get(schema);
					// Each schema table must hold numeric "totalwrite" and "totalread"; a bad
					// value ends the whole walk at this method's catch.
					long totalwrite = Long.parseLong(readandwrite.get("totalwrite"));
					long totalread = Long.parseLong(readandwrite.get("totalread"));
					// Schemas with no traffic in either direction are left out.
					if (totalwrite == 0l && totalread == 0l) {
						continue;
					}
					StatsDB.addData("bandwidth", DC.getServertype(), access, schema, totalwrite, totalread); // No I18N
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "PS --> Cant bandwidth httphits data ", e);
		}
	}

	/**
	 * Reports per-tick deltas of each collector's cumulative time and count. For example, a first
	 * tick with 1200 ms over 30 collections reports 1200/30, and a next tick of 1250/32 reports
	 * 50/2. Totals are stored before the zero check, so idle ticks still update the baseline.
	 */
	private void recordGCStats(long timems, List<GarbageCollectorMXBean> gcbeans) {
		try {

			for (GarbageCollectorMXBean gcbean : gcbeans) {
				long ccount = gcbean.getCollectionCount();
				long ctime = gcbean.getCollectionTime();
				long inttime = ctime;
				long intcnt = ccount;
				String gcname = gcbean.getName();
				// Nameless collectors are skipped before any total is stored, so they never get a
				// baseline.
				if (gcname == null) {
					continue;
				}
				if (gctimeDetails.get(gcname) != null) {
					inttime = ctime - gctimeDetails.get(gcname);
				}
				if (gccountDetails.get(gcname) != null) {
					intcnt = ccount - gccountDetails.get(gcname);
				}
				gctimeDetails.put(gcname, ctime);
				gccountDetails.put(gcname, ccount);

				if (inttime == 0l && intcnt == 0l) {
					continue;
				}
				StatsDB.addDataInstant(timems, "gc", DC.getServertype(), gcname, inttime, intcnt); // No I18N
			}

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "PS --> Cant gc httphits data ", e);
		}
	}

	private void recordDiskUsage(long timems) {
		try {
			// The short-circuit means the counter is not advanced while the store is null. If
			// initFileStorage fails on its first attempt, the null store makes the next line
			// throw, and the catch records EXCEPTION_IN_DISK_USAGE.
			if (homeFileStore == null || fileStoreTime++ > 60) {
				initFileStorage();
				fileStoreTime = 0;
			}
			long totalSize = homeFileStore.getTotalSpace();
			long freeSize = homeFileStore.getUsableSpace();
			// Used space is total minus unallocated, while free is usable space, so used plus free
			// can fall short of total. For example, 100 GB total, 40 unallocated and 35 usable
			// give 60 used, 35 free, "60.00" and "35.00".
			long usedSize = homeFileStore.getTotalSpace() - homeFileStore.getUnallocatedSpace();

			String usedPercentage = String.format("%.2f", usedSize * 100.0 / totalSize);
			String freePercentage = String.format("%.2f", freeSize * 100.0 / totalSize);

			StatsDB.addDataInstant(timems, "diskusage", DC.getServertype(), totalSize, usedSize, freeSize, usedPercentage, freePercentage); // No I18N

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "PS --> StatsDB --> Error in recordDiskUsage ", e);
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.EXCEPTION_IN_DISK_USAGE.getErrorCode(), 1L);
		}

	}
	/**
	 * Records load average, CPU usage, process CPU time and thread count
	 * of this server to the StatsDB.
	 */
	private void recordCPUInfo() {
		try {
			// The cast to the com.sun.management interface gives access to the CPU load and
			// process CPU time methods used below.
			OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
			int availableProcessors = osBean.getAvailableProcessors();
			
			// Three decimals, rounded half up: 12.3456 formats as "12.346", and a whole 75.0 as
			// "75".
			DecimalFormat df = new DecimalFormat("#.###");
			df.setRoundingMode(RoundingMode.HALF_UP);
			
			try {
				// The platform returns a negative value when the load average is unavailable, and
				// that negative value passes through to the percentage.
				double loadAverage = osBean.getSystemLoadAverage();
								
				// Load is scaled by processor count; a load of 3.0 on 4 processors gives "75".
				String loadPercentage = df.format(((loadAverage * 100)/availableProcessors));
								
				int threadCount = threadBean.getThreadCount();
				
				String systemCpuLoad = df.format((osBean.getSystemCpuLoad()*100));
				
				String processCpuLoad = df.format(osBean.getProcessCpuLoad() * 100);
								
				// Nanoseconds are divided down to milliseconds, and cpuTime is the CPU used since
				// the previous tick.
				long processCpuTime = osBean.getProcessCpuTime()/1000000;
				String cpuTime = df.format((processCpuTime - (lastCpuTime)));
				lastCpuTime = processCpuTime;
				
				LOGGER.fine("PS --> CPUInfo --> [ loadAvg : " + df.format(loadAverage) + " ]" + " [ loadPercentage : " + loadPercentage + " ]" + " [ systemCpuPercentage : " + systemCpuLoad + " ]" + " [ processCpuPercentage : " +  processCpuLoad + " ]" + " [ cpuTime : " + cpuTime + " ]" + " [ threadCount : " + threadCount + " ]");
				
				// The processor count is written both whole and halved by integer division, so 5
				// processors give 2.
				StatsDB.addDataInstant(this.timeKey, "cpu_info", DC.getServertype(), df.format(loadAverage), loadPercentage, systemCpuLoad, processCpuLoad, cpuTime, threadCount, availableProcessors, (availableProcessors/2), 1);
				
			} catch (Exception e) {
				// The inner catch covers the readings and the write, while the outer one covers
				// getting the MXBeans.
				LOGGER.log(Level.SEVERE, "PS --> Exception in CPUMonitor", e); // No I18N
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PS --> Exception in CPUMonitor", e); // No I18N
		}
	}

	/**
	 * { prdname : { connector : { sessiontype : { access : { domain : { port : count } }}}}}
	 **/
	@SuppressWarnings("unchecked")
	private void recordSessions(long timems,
			Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, AtomicLong>>>>>> connectionsStatsMap) {
		// Walks product, connector, session type, access, domain and port, and writes the current
		// value of each counter. A try block per product keeps one malformed product from stopping
		// the others; a null map is skipped entirely.
		try {
			if (connectionsStatsMap != null) {
				Enumeration<String> cenu = connectionsStatsMap.keys();
				while (cenu.hasMoreElements()) {
					String prd = cenu.nextElement();
					Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, AtomicLong>>>>> connection = connectionsStatsMap
							.get(prd);
					try {
						Enumeration<String> ctypeenum = connection.keys();
						while (ctypeenum.hasMoreElements()) {
							String ctype = ctypeenum.nextElement();
							Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, AtomicLong>>>> sessiontypemap = connection
									.get(ctype);
							Enumeration<String> sessiontypemapenum = sessiontypemap.keys();
							while (sessiontypemapenum.hasMoreElements()) {
								String sessiontype = sessiontypemapenum.nextElement();
								Hashtable<String, Hashtable<String, Hashtable<String, AtomicLong>>> accesssmap = sessiontypemap
										.get(sessiontype);
								Enumeration<String> accesssmapenum = accesssmap.keys();
								while (accesssmapenum.hasMoreElements()) {
									String access = accesssmapenum.nextElement();
									Hashtable<String, Hashtable<String, AtomicLong>> portmap = accesssmap.get(access);
									Enumeration<String> portmapenum = portmap.keys();
									while (portmapenum.hasMoreElements()) {
										String domain = portmapenum.nextElement();
										Hashtable<String, AtomicLong> domains = portmap.get(domain);
										Enumeration<String> domainsenum = domains.keys();
										while (domainsenum.hasMoreElements()) {
											String port = domainsenum.nextElement();
											AtomicLong al = domains.get(port);
											StatsDB.addDataInstant(timems, "wmssessions", DC.getServertype(), prd, ctype, sessiontype, access, domain, port,
													al.longValue());
										}
									}
								}
							}
						}
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "PS --> Cant wmssessions httphits data ", e);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "PS --> Cant session httphits data ", e);
		}
	}

	/**
	 * Returns an empty table on failure, so recordBandWidth simply writes nothing.
	 */
	private Hashtable getBandwidthStats(Hashtable params) {
		try {
			return RuntimeAdmin.execute("bw", params); // No I18N
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "PS --> Error while getting stats info from runtime for bandwidth due to ", ex);
			return new Hashtable<String, Hashtable>();
		}
	}

	/**
	 * Returns an empty table on failure, so recordHitsInfo finds no domains and writes nothing.
	 */
	private Hashtable getHits(Hashtable params) {
		try {
			return RuntimeAdmin.execute("hits", params); // No I18N
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "PS --> Error while getting stats info from runtime for hits due to ", ex);
			return new Hashtable<String, Hashtable>();
		}
	}

	private void getTPEStats() {
		try {
			RuntimeAdmin.execute("tpestats", new Hashtable());
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "RPT->Error while getting stats info from tpestats due to", ex);
		}
	}

	/**
	 * Adds getsessionsstats to the shared params table; since this runs after the hits and
	 * bandwidth queries, only the session query sees that key.
	 */
	private Hashtable getSessions(Hashtable params) {
		Hashtable remotedata = new Hashtable(); // will be empty for default case

		if (StatsConf.isSessionStatsEnabled()) {
			try {
				params.put("getsessionsstats", true);
				remotedata = RuntimeAdmin.execute("session", params); // No I18N
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "PS --> Error while getting stats info from runtime for sessions due to ", ex);
			}
		}

		return remotedata;
	}
	
	/**
	 * On IOException the field keeps its previous value: the earlier store after a failed refresh,
	 * or null if no lookup has succeeded.
	 */
	private void initFileStorage() {
		try {
			homeFileStore = Files.getFileStore(Paths.get(File.separator + "home")); // No I18N
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "PS --> StatsDB --> Error in homeFileStore ", e);
		}
	}
}
