/*
 * Runs the thread monitor: each periodic tick calls getInfo in reset mode. That pass gathers
 * deadlock and peak thread counts from ThreadsMonitor, writes them to StatsDB and DMTree, and
 * posts alerts for deadlocks, high thread usage and blocked threads. Every alert flag and counter
 * is static, so all instances share one set of throttling state. Without reset, getInfo returns
 * thread details instead. An opr parameter then replaces the result with a command's outcome, such
 * as toggling monitoring, logging, alerts or the usage limit, or listing stack traces and the top
 * threads by memory or CPU.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import com.adventnet.wms.servercommon.builder.cliq.MessageBuilder;
import com.adventnet.wms.servercommon.builder.cliq.TableBuilder;
import com.adventnet.wms.servercommon.builder.cliq.TextBuilder;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.exception.UncaughtExceptionHandler;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.dependencymatrix.DMTree;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings({"java:S2142"})
public class ThreadsMonitorRuntime extends WmsRuntime
{
	static  Logger logger = Logger.getLogger(ThreadsMonitorRuntime.class.getName());

	// Counts reset passes in the current blocked-thread window. It starts at 1, so with blockLimit
	// 5 each window covers six passes: the checks see 1 through 6 and flush when the count exceeds
	// 5, then the count restarts at 1.
	private static int blockMonitorCount = 1;

	// When false, getInfo skips all collection and only opr commands still run. The start and stop
	// commands set it.
	private static boolean isThreadMonitorEnabled = true;

	// Holds the blocked-thread counts seen in the current window. Only its emptiness is checked,
	// and it is swapped for a new list at each window end.
	private static ArrayList<Long> blockedThreadList = new ArrayList<>();

	// Percentage of active threads above which a high usage alert is posted. The update command
	// changes it.
	private static int highThreadLimit = 80;
	private static int blockLimit = 5;
	// Count reset passes since the last deadlock alert and since the last high-thread alert. They
	// decide when the posted flags below are cleared.
	private static int deadLockLimit = 0;
	private static int threadStatsLimit = 0;

	// Switch each alert kind on or off through the track and stop commands.
	private static boolean postTs = true;
	private static boolean postDlMessage = true;

	// Set once an alert is posted. While true, the same alert is suppressed until its counter
	// passes its limit.
	private static boolean postedDlMessage = false;
	private static boolean postedTSMessage = false;

	private static void enableDeadLockMonitoring()
	{
		postDlMessage = true;
	}

	private static void disableDeadLockMonitoring()
	{
		postDlMessage = false;
	}

	private static  void setThreadCountLimit(int max)
	{
		highThreadLimit = max;
	}
	private static void setBlockLimit(int limit)
	{
		blockLimit = limit;
	}
	private void enableThreadCount()
	{
		postTs = true;
	}
	private void disableThreadCount()
	{
		postTs = false;
	}

	// Each tick asks for a detailed reset pass, so every call runs the alerting path of getInfo.
	// The returned table is dropped.
	@Override
	protected void periodicCollector(long timeElapsed)
	{
		Hashtable table = new Hashtable();
		table.put("detailed", "true");
		table.put("reset", "true");
		getInfo(table);
	}

	// Posts only when the deadlock table has a DeadLockThreadCount entry. Otherwise
	// postedDlMessage stays false and the next pass checks again.
	private static void getDeadLockStats(Hashtable deadLockTable)
	{
		if(deadLockTable.containsKey("DeadLockThreadCount"))
		{
			MessageBuilder mb = ThreadMessageBuilder.getMessageBuilder();
			TextBuilder tb = new TextBuilder();
			tb.setText("DeadLock Thread Count : " + deadLockTable.get("DeadLockThreadCount"));
			mb.add("__DeadLock Occurred__", tb);
			ThreadMessageBuilder.postAlert(mb);
			postedDlMessage = true;
		}
	}

	// Records one HIGH_THREAD_COUNT error and posts a one-row table of peak, maximum and
	// percentage. postedTSMessage is set only after the post succeeds, so a failure is logged at
	// INFO and tried again on the next pass.
	private static void postThreadStats(Hashtable table, double threadLimit)
	{
		try
		{
			StatsDB.recordError(ComponentConstants.ThreadMonitor.getModuleCode(),ComponentConstants.ThreadMonitor.HIGH_THREAD_COUNT.getErrorCode(), 1L);
			MessageBuilder mb = ThreadMessageBuilder.getMessageBuilder();
			List<String> headers = Arrays.asList("Current Thread Used","Maximum Thread Count","Used Threads in %");
			TableBuilder tb = new TableBuilder(headers);
			Hashtable ht = new Hashtable();
			ht.put(headers.get(0),table.get("currentPeakThreadCount"));
			ht.put(headers.get(1),table.get("maxAllowedThreadCount"));
			ht.put(headers.get(2),threadLimit);
			tb.addRow(ht);
			mb.add("__High Thread Usage__", tb);
			ThreadMessageBuilder.postAlert(mb);
			postedTSMessage = true;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Thread Monitor --> Exception in postThreadStats",e);
		}
	}

	// Converts each thread's raw values into readable text: memory sizes when isMemory is true,
	// durations otherwise. Each converted map is stored in table under that thread's Long key.
	private void updateUsageTable(Map<Long, Map<String, Long>> usageData, boolean isMemory, Hashtable table)
	{
		Function<Long, String> transformer = isMemory ? WMSUtil.HumanReadable::getMemSize : WMSUtil.HumanReadable::getDuration;
		for (Map.Entry<Long, Map<String, Long>> entry : usageData.entrySet())
		{
			Map<String, String> updatedMap = new HashMap<>();

			for (Map.Entry<String, Long> threadDetails : entry.getValue().entrySet())
			{
				updatedMap.put(threadDetails.getKey(), transformer.apply(threadDetails.getValue()));
			}
			table.put(entry.getKey(), updatedMap);
		}
	}

	// Without reset, the result is the thread detail table plus the time taken. With reset, it
	// holds the deadlock table and the counts from resetPeakThreadCount. Any exception is logged,
	// and the table built so far is returned.
	@Override
	public Hashtable getInfo(Hashtable ht)
	{
		Hashtable table = new Hashtable();

		try
		{
			boolean reset = false;
			long start = System.currentTimeMillis();
			// Only the key's presence matters here, so a detailed value of false still counts as
			// detailed.
			boolean isDetailed =  ht.containsKey("detailed");
			if(isThreadMonitorEnabled) // To prevent unwanted exception due stop thread monitor
			{
				Hashtable deadLockTable = ThreadsMonitor.getDeadLock();
				if(deadLockTable != null)
				{
					table.put("DeadLock", deadLockTable);
				}
				// The value is parsed with Boolean.parseBoolean, so only a case-insensitive true
				// selects the alerting pass. A missing key or any other text leads to the details
				// branch.
				if (ht.containsKey("reset"))
				{
					reset = Boolean.parseBoolean((String) ht.get("reset"));
				}
				if (reset)
				{
					if (postDlMessage && !postedDlMessage)
					{
						if (deadLockTable != null)
						{
							getDeadLockStats(deadLockTable);
						}
					}
					// The counter is also bumped on the pass that posts. With the limit of 30, the
					// flag clears on the 31st reset pass counted from the post, and the pass after
					// that may alert again.
					if (postedDlMessage)
					{
						deadLockLimit++;
						if (deadLockLimit > 30)
						{
							postedDlMessage = false;
							deadLockLimit = 0;
						}
					}
					// These counts are merged into the result and also handed to DMTree.
					Hashtable<String,Long> threadsCountInfo = ThreadsMonitor.resetPeakThreadCount();
					table.putAll(threadsCountInfo);

					DMTree.addThreadOperationsStats(threadsCountInfo);

					long end = System.currentTimeMillis();

					// Besides the thread counts, the stats row carries the collection time
					// measured from the start of this call.
					StatsDB.addDataInstant(end, "threadstats", DC.getCluster(), table.get("currentPeakThreadCount"),
							table.get("newThreadsStarted"), table.get("maxAllowedThreadCount"),
							table.get("blockedThreadCount"), table.get("daemoncount"), end - start, 1);

					double threadLimit = ThreadsMonitor.getActiveThreadPercentage();
					// Example: at 85 percent with the limit 80, an alert is posted unless one is
					// still pending or ThreadStats posting is stopped.
					if (!postedTSMessage && postTs && threadLimit > highThreadLimit)
					{
						postThreadStats(table, threadLimit);
					}
					// Same clearing rule as for deadlocks, with a limit of 10: the flag clears on
					// the 11th reset pass counted from the post.
					if (postedTSMessage)
					{
						threadStatsLimit++;
						if (threadStatsLimit > 10)
						{
							postedTSMessage = false;
							threadStatsLimit = 0;
						}
					}
					// The entry must be present as a Long. If the unboxing throws, the outer catch
					// ends the pass before the block window and exception counter are updated.
					long blockedThreadCount = (Long)table.get("blockedThreadCount");
					if(blockedThreadCount > 0)
					{
						blockedThreadList.add(blockedThreadCount);
					}
					// At a window's end, one BLOCKED_THREAD_COUNT error is recorded if any pass in
					// it saw blocked threads, however many did.
					if(blockMonitorCount>blockLimit)
					{
						if(blockedThreadList.size()!= 0){
							StatsDB.recordError(ComponentConstants.ThreadMonitor.getModuleCode(),ComponentConstants.ThreadMonitor.BLOCKED_THREAD_COUNT.getErrorCode(), 1L);
							blockedThreadList = new ArrayList<>();
						}
						blockMonitorCount=0;
					}
					blockMonitorCount++;
					ThreadMessageBuilder.resetExceptionCounter();
				}
				else
				{
					// The details replace everything gathered above, including any deadlock table.
					table = ThreadsMonitor.getThreadDetails(isDetailed);
					long timeTaken = System.currentTimeMillis() - start;
					String str = WMSUtil.HumanReadable.getDuration(timeTaken);
					logger.info("Time Taken For ThreadsMonitorRuntime Process --> " + str);
					table.put("Time Taken", str);
				}
			}
			// Commands are handled after monitoring. A request carrying both reset and opr still
			// runs the alerting pass, but its result is replaced by the command's reply.
			if(ht.containsKey("opr"))
			{
				table = new Hashtable();
				String opr = (String) ht.get("opr");
				switch (opr)
				{
				//To Invoke Periodic Thread Info Process
				case "start":
					isThreadMonitorEnabled=true;
					table.put("Status", "Started Successfully");
					break;
				//To Stop Periodic Thread Info Process
				case "stop":
					isThreadMonitorEnabled=false;
					table.put("Status", "Stopped Successfully");
					break;
				case "enablelogs":
					ThreadsMonitor.enableLogging();
					table.put("Status", "Enabled Logging");
					break;
				case "disablelogs":
					ThreadsMonitor.disableLogging();
					table.put("Status", "Disabled Logging");
					break;
				case "stacktraces":
					table = ThreadsMonitor.getStackTraceMap();
					break;
				case "trackexp":
					UncaughtExceptionHandler.enableExpMonitoring();
					table.put("Status", "Started Posting Exception");
					break;
				case "trackerror":
					UncaughtExceptionHandler.enableErrorMonitoring();
					table.put("Status", "Started Posting Error");
					break;
				case "trackdeadlock":
					ThreadsMonitorRuntime.enableDeadLockMonitoring();
					table.put("Status", "Started Posting DeadLockStats");
					break;
				case "trackthreadcount":
					this.enableThreadCount();
					table.put("Status", "Started Posting ThreadStats");
					break;
				case "startgridalerts":
					ThreadMessageBuilder.enableGridAlerts();
					table.put("Status", "Started grid alerts");
					break;
				case "enablecomponentalerts":
					ThreadsMonitor.enableComponentAlerts();
					table.put("Status", "Started Component alerts");
					break;
				case "stopexp":
					UncaughtExceptionHandler.disableExpMonitoring();
					table.put("Status", "Stopped Posting Exception");
					break;
				case "stoperror":
					UncaughtExceptionHandler.disableErrorMonitoring();
					table.put("Status", "Stopped Posting Error");
					break;
				case "stopdeadlock":
					ThreadsMonitorRuntime.disableDeadLockMonitoring();
					table.put("Status", "Stopped Posting DeadLockStats");
					break;
				case "stopthreadcount":
					this.disableThreadCount();
					table.put("Status", "Stopped Posting ThreadStats");
					break;
				case "stopgridalerts":
					ThreadMessageBuilder.disabelGridAlerts();
					table.put("Status", "Stopped grid alerts");
					break;
				case "disablecomponentalerts":
					ThreadsMonitor.disableComponentAlerts();
					table.put("Status", "Stopped Component alerts");
					break;
				// Without a count, the reply is an empty table and the limit stays unchanged.
				case "update":
					if(ht.get("count") != null)
					{
						table = new Hashtable();
						setThreadCountLimit(Integer.parseInt(ht.get("count").toString()));
						table.put("Status", "Updated Successfully");
					}
					break;
				// Count defaults to the text 10 and is parsed as an int. The top threads by
				// allocated memory are returned with readable sizes.
				case "memusage":
					Object count = ht.get("count");
					if(count == null)
					{
						count = "10";
					}
					HashMap<Long, Map<String, Long>> memUsage = ThreadsMonitor.getThreadsAllocatedMemory(Integer.parseInt((String)count));
					updateUsageTable(memUsage,true,table);
					break;
				// Same defaulting as memusage, but values are CPU times shown as readable
				// durations.
				case "cpuusage":
					Object objCount = ht.get("count");
					if(objCount == null){
						objCount = "10";
					}
					HashMap<Long, Map<String, Long>> cpuUsage = ThreadsMonitor.getCpuUsageForThreads(Integer.parseInt((String)objCount));
					updateUsageTable(cpuUsage,false,table);
					break;
				// An unknown command replies Invalid Opr and changes no state.
				default:
					table.put("Status","Invalid Opr");
					break;
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Thread Monitor --> Exception" ,e);
		}
		return table;
	}
}
