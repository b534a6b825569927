/*
 * Samples JVM thread state through the platform ThreadMXBean and turns it into logs, stats rows
 * and chat alerts. Class loading runs the setup. That setup enables contention and allocation
 * tracking, sizes the thread limit from the shell's ulimit and registers two stats tables.
 * resetPeakThreadCount and getThreadDetails read counters against a stored baseline and call
 * getBlockedThreadCount. That method walks every live thread, advances per-thread blocking
 * streaks, raises alerts through postAlert, pushes per-component wait and block deltas and prunes
 * state for ended threads. The static maps and list are shared, so each call to
 * getBlockedThreadCount moves the streaks forward one step; other helpers report deadlocks,
 * repeated stack traces and top threads by CPU or allocated bytes.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import com.adventnet.wms.servercommon.builder.cliq.MessageBuilder;
import com.adventnet.wms.servercommon.builder.cliq.TableBuilder;
import com.adventnet.wms.servercommon.builder.cliq.TextBuilder;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.exception.UncaughtExceptionHandler;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.dependencymatrix.DMTree;
import com.adventnet.wms.servercommon.dependencymatrix.DMTreeNode;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.sun.management.ThreadMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All state is static, so every caller in the class loader shares one set of baselines, streaks
 * and notified ids.
 */
public class ThreadsMonitor {

    private static Logger logger = Logger.getLogger(ThreadsMonitor.class.getName());


    /**
     * Total-started count recorded at the last resetPeakThreadCount call; getThreadDetails
     * measures against it but never moves it.
     */
    private static long threadsStarted;
    /**
     * Percentage of the thread limit above which getActiveThreadPercentage logs; setMaxThreshold
     * only accepts values from 1 to 100.
     */
    private static int maxThreshold = 80;
    private static long newThreadsStarted;
    /**
     * Highest peak seen across all windows, kept here because resetPeakThreadCount clears the
     * bean's own peak each time.
     */
    private static long maxPeakThreadsCount;
    /**
     * Per-user process limit from ulimit -u, 3047 when it cannot be read and capped at 5000; it is
     * the divisor in getActiveThreadPercentage.
     */
    private static long maxAllowedThreadCount;
    private static long currentPeakThreadCount;
    /**
     * Controls only the detailed per-thread log line written for blocked threads in
     * getBlockedThreadCount.
     */
    private static boolean isLoggingEnabled = true;

    //DM Nodes
    private static DMTreeNode threadsCountMonitorNode= new DMTreeNode("JVM Threads",DMTree.getOperationsNode());
    /**
     * These child nodes hang under the JVM Threads node, which itself is attached to the
     * operations node.
     */
    public static DMTreeNode newThreadsStartedNode = new DMTreeNode("New Thread Creation (in last min)",
            null, threadsCountMonitorNode, true);
    public static DMTreeNode blockedThreadCountNode = new DMTreeNode("Blocked Threads",
            null, threadsCountMonitorNode, true);
    public static DMTreeNode daemonCountNode = new DMTreeNode("Daemon Threads",
            null, threadsCountMonitorNode, true);
    public static DMTreeNode maxAllowedThreadCountNode = new DMTreeNode("Maximum Allowed Threads",
            null, threadsCountMonitorNode, true);
    public static DMTreeNode currentPeakThreadCountNode = new DMTreeNode("Peak Thread Usage (in last min)",
            null, threadsCountMonitorNode, true);

    /**
     * Checked at the top of postAlert; streak counting and stats pushes go on regardless of this
     * flag.
     */
    private static boolean isComponentAlertEnabled = true;
    /**
     * Maps a thread id to the number of getBlockedThreadCount calls that found it blocked before
     * any alert. An entry is removed only once the id drops out of the live thread ids.
     */
    private static ConcurrentHashMap<Long, Integer> blockedThreadDetails = new ConcurrentHashMap<>();
    /**
     * Threads already alerted on; they get no further blocking or processing alert until they end
     * and are pruned.
     */
    private static List<Long> notifiedThreadIds = new ArrayList<>();

    static ThreadMXBean bean = (ThreadMXBean) ManagementFactory.getThreadMXBean();


    static {
        // Runs once at class load, so the first use of any static member triggers the ulimit probe
        // and the stats registration.
        intialize();
    }

    /**
     * Only installs the uncaught-exception handler; by the time this runs, the static block has
     * already done the monitor setup.
     */
    public static void initialise() {
        UncaughtExceptionHandler.initialize();
    }

    protected static void enableComponentAlerts() {
        isComponentAlertEnabled = true;
    }

    protected static void disableComponentAlerts() {
        isComponentAlertEnabled = false;
    }

    private static void intialize() {
        try {
            // Contention monitoring must be on for ThreadInfo to carry the waited and blocked
            // times that getBlockedThreadCount turns into deltas. Allocation tracking backs the
            // allocated-bytes readers.
            bean.setThreadContentionMonitoringEnabled(true);
            bean.setThreadAllocatedMemoryEnabled(true);
            currentPeakThreadCount = bean.getPeakThreadCount();
            if (currentPeakThreadCount > maxPeakThreadsCount) {
                maxPeakThreadsCount = currentPeakThreadCount;
            }
            // sh is tried first and bash second, and a 0 from either means the probe failed. For
            // example, a limit of unlimited fails to parse, so both calls return 0 and the count
            // falls back to 3047.
            maxAllowedThreadCount = getMaxThreadLimit("sh");
            if (maxAllowedThreadCount == 0) {
                maxAllowedThreadCount = getMaxThreadLimit("bash");
                if (maxAllowedThreadCount == 0) {
                    maxAllowedThreadCount = 3047;
                }
            }
            StringBuilder sb1 = new StringBuilder();
            sb1.append("Thread Monitor --> Maximum Thread Count =").append(maxAllowedThreadCount);
            logger.info(sb1.toString());
            // Larger limits are clamped, e.g. 63000 becomes 5000, so the usage percentage is then
            // computed against 5000.
            if (maxAllowedThreadCount > 5000) {
                maxAllowedThreadCount = 5000;
                sb1.append("Thread Monitor --> Exceeds the desired value so set it back to default " +
                        "value as Maximum Thread Count =").append(maxAllowedThreadCount);
                logger.info(sb1.toString());
            }

            //StatsTable Initialisation

            Hashtable<String, String> statsDefs = new Hashtable<>();
            //threadstats
            statsDefs.put("threadstats", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"threads_info\",true]," +
                    "[\"cluster\"],[]," +
                    "[\"peak_threads\",\"new_thread_started\",\"max_allowed\"," +
                    "\"blocked_count\",\"daemon_count\",\"timetaken\",\"count\"]]");
            //threadblockingstats
            statsDefs.put("threadblockingstats", "[[\"qos\",\"qos_executor\",\"\",\"threadblockingstats\",true]," +
                    "[\"server\",\"cluster\",\"type\",\"component_name\"],[\"subcomponent_name\"]," +
                    "[\"waited_time\",\"waited_count\",\"blocked_time\",\"blocked_count\"]]");

            // StatsDB is initialized only when the definitions load. The threadblockingstats field
            // order matches the four deltas pushed in getBlockedThreadCount.
            if (StatsConf.loadStatsKeyDef(statsDefs)) {
                StatsDB.initialize();
                logger.log(Level.INFO,"[ThreadsCountMonitor - Influx Stats Initialized!!]");
            }


        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in ThreadCountMonitor intialization ", e);
            // Any failure during setup leaves a nonzero limit, so the percentage division still
            // has a divisor.
            maxAllowedThreadCount = 3047;
        }

    }

    /**
     * Runs ulimit -u in the given shell and returns the first output line as a number. It returns
     * 0 on any error output, parse failure or start failure.
     */
    private static long getMaxThreadLimit(String cmd) {

        Process p = null;
        BufferedReader errorReader = null;

        try {
            ProcessBuilder process = new ProcessBuilder(cmd, "-c", "ulimit -u");
            p = process.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            errorReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            // Stderr is read before stdout, and readLine waits for a line or end of stream. Any
            // error line at all counts as failure.
            String error = errorReader.readLine();
            if (error != null) {
                logger.info("Thread Monitor --> ProcessBuilder failed " + error);
                return 0L;
            }
            return Long.parseLong(br.readLine());
        } catch (Exception e) {
            logger.info("Thread Monitor --> ProcessBuilder failed " + e);
            return 0L;
        } finally {
            if (p != null) {
                // The child shell is destroyed on every path, including the early returns.
                p.destroy();
            }
        }
    }

    /**
     * Closes one sampling window, reporting threads started since the previous call, the bean's
     * peak since its last reset, the limit, and the blocked and daemon counts. It then clears the
     * bean peak. Example: a total of 1200 now and 1150 last time gives newThreadsStarted 50.
     */
    public static Hashtable<String, Long> resetPeakThreadCount() {
        Hashtable<String, Long> table = new Hashtable<>();
        long totalStartedThreadCount = bean.getTotalStartedThreadCount();
        // If the total ever reads lower than the baseline, the previous delta is reported again
        // instead of a negative value.
        if (totalStartedThreadCount >= threadsStarted) {
            newThreadsStarted = (totalStartedThreadCount - threadsStarted);
        }
        threadsStarted = totalStartedThreadCount;
        currentPeakThreadCount = bean.getPeakThreadCount();
        long daemonCount = bean.getDaemonThreadCount();
        table.put("currentPeakThreadCount", currentPeakThreadCount);
        table.put("newThreadsStarted", newThreadsStarted);
        table.put("maxAllowedThreadCount", maxAllowedThreadCount);
        // Calling getBlockedThreadCount here advances the blocking streaks and pushes stats, so
        // this method changes state beyond the peak reset.
        table.put("blockedThreadCount", getBlockedThreadCount());
        table.put("daemoncount", daemonCount);

        // The reset comes after the reads, so the reported peak covers the whole window just
        // ended.
        bean.resetPeakThreadCount();
        return table;
    }

    /**
     * Counts live threads in the BLOCKED state. On the way it maintains alert streaks,
     * processing-time alerts, ThreadsManager counters and stats rows.
     */
    private static long getBlockedThreadCount() {
        long[] ids = bean.getAllThreadIds();
        ConcurrentHashMap<Long, HashMap> threadstats = ThreadsManager.getThreadDetails();
        Set<Long> activeThreadIds = new HashSet<>();
        long activeBlockedThreadCount = 0;
        Set<Long> activeBlockedThreadIds = new HashSet<>();

        for (int i = 0; i < ids.length; i++) {
            // Negative ids are skipped.
            if (ids[i] < 0) {
                continue;
            }
            activeThreadIds.add(ids[i]);
            // Depth 0 fetches state and counters without a stack; deeper fetches are made only
            // when a trace is logged or alerted on.
            ThreadInfo threadInfo = bean.getThreadInfo(ids[i], 0);
            int blockingStreakCount = 0;
            // Null for a thread that ended after getAllThreadIds, here and in the lookups below.
            if (threadInfo == null) {
                continue;
            }

            if (threadInfo.getThreadState().toString().equals("BLOCKED")) {
                activeBlockedThreadCount += 1;
                if (isLoggingEnabled) {
                    // Refetching with up to 50 frames replaces threadInfo, so the alert and stats
                    // below use this newer snapshot.
                    threadInfo = bean.getThreadInfo(ids[i], 50);
                    if (threadInfo == null) {
                        continue;
                    }
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("Thread Monitor --> Blocked --> Thread ID = ").append(threadInfo.getThreadId())
                            .append(" || Thread Name = ").append(threadInfo.getThreadName())
                            .append(" || Total Waited Time = ").append(threadInfo.getWaitedTime())
                            .append(" || Total Waited Count = ").append(threadInfo.getWaitedCount())
                            .append(" || Average Waited Time = ").append(((double)threadInfo.getWaitedTime())/threadInfo.getWaitedCount())
                            .append(" || Total Blocked Time = ").append(threadInfo.getBlockedTime())
                            .append(" || Total Blocked Count = ").append(threadInfo.getBlockedCount())
                            .append(" || Average Blocked Time = ").append(((double)threadInfo.getBlockedTime())/threadInfo.getBlockedCount())
                            .append(" || ").append(threadInfo.toString());
                    logger.info(buffer.toString());
                }
                // Threads already notified neither advance their streak nor alert again.
                if (!notifiedThreadIds.contains(ids[i])) {
                    HashMap threadDetails = threadstats.get(ids[i]);
                    // Threads unknown to ThreadsManager get a placeholder component name and an
                    // alert time of 5.
                    int alertTime = 5;
                    if (threadDetails != null) {
                        alertTime = (int) threadDetails.get("alerttime");
                    } else {
                        threadDetails = new HashMap<>();
                        threadDetails.put("componentname", "NonComponentThreads");
                        threadDetails.put("alerttime", 5);
                    }

                    blockingStreakCount = blockedThreadDetails.getOrDefault(ids[i], 0);
                    blockingStreakCount++;
                    blockedThreadDetails.put(ids[i], blockingStreakCount);
                    activeBlockedThreadIds.add(ids[i]);

                    // The alert fires only when the streak equals alertTime exactly, e.g. on the
                    // fifth call that sees the thread blocked when alertTime is 5. postAlert then
                    // adds the id to notifiedThreadIds.
                    if (blockingStreakCount == alertTime) {
                        postAlert(threadInfo, "Blocking", threadDetails);
                    }
                }
            }

            // update stats
            if (threadstats.containsKey(ids[i])) {
                // Stats are kept only for threads registered with ThreadsManager, and each of them
                // gets deltas computed here, blocked or not.
                HashMap threadDetails = new HashMap<>();
                try {
                    threadDetails = threadstats.get(ids[i]);

                    long waitedTime = threadInfo.getWaitedTime();
                    long waitedCount = threadInfo.getWaitedCount();
                    long blockedTime = threadInfo.getBlockedTime();
                    long blockedCount = threadInfo.getBlockedCount();
                    long threadCpuTime = 0;

                    // Each delta subtracts the total stored at the previous update, e.g. a waited
                    // time of 9000 now against 7000 stored gives 2000. A missing key fails on
                    // unboxing and is caught below, which skips this thread's update and push.
                    long lastOneMinWaitedTime = waitedTime - (long) threadDetails.get("waittime");
                    long lastOneMinWaitedCount = waitedCount - (long) threadDetails.get("waitcount");
                    long lastOneMinBlockedTime = blockedTime - (long) threadDetails.get("blocktime");
                    long lastOneMinBlockedCount = blockedCount - (long) threadDetails.get("blockcount");
                    // Here alerttime is read as minutes and converted to milliseconds, e.g. 5
                    // becomes 300000; the blocking check above uses the same number as a call
                    // count.
                    long alertTime = 60000 * ((int) threadDetails.get("alerttime"));
                    // Processing alerts apply only to executor and task engine threads that have a
                    // recorded task start time.
                    if ("ThreadPoolExecutor".equals(threadDetails.get("componentname")) || "TaskEngine".equals(threadDetails.get("componentname"))) {

                        Object taskStartedTime = threadDetails.get("taskstartedtime");
                        if (taskStartedTime != null) {
                            long taskProcessingTime = System.currentTimeMillis() - (long) taskStartedTime;
                            if (!notifiedThreadIds.contains(ids[i]) && taskProcessingTime > alertTime) {
                                threadInfo = bean.getThreadInfo(ids[i], 50);
                                // A thread that has ended is skipped entirely, including its
                                // ThreadsManager update and its stats row for this pass.
                                if (threadInfo == null) {
                                    continue;
                                }
                                StringBuilder sb = new StringBuilder();
                                sb.append("Thread Monitor --> Processing - " + threadInfo.getThreadName());
                                sb.append("\n").append(threadInfo.toString());
                                logger.info(sb.toString());
                                postAlert(threadInfo, "Processing", threadDetails);
                            }
                        }

                    }

                    // Stores the current totals as the baseline for the next deltas; CPU time is
                    // always passed as 0.
                    ThreadsManager.update(ids[i], waitedTime, waitedCount, blockedTime, blockedCount, threadCpuTime);

                    //Influx Stats Put(using PUSH regime)
                    StatsDB.addDataInstant(System.currentTimeMillis(), "threadblockingstats",
                            DC.getServertype(), DC.getCluster(),
                            threadDetails.get("type"),
                            threadDetails.get("componentname"),
                            threadDetails.get("subcomponentname"),
                            lastOneMinWaitedTime, lastOneMinWaitedCount, lastOneMinBlockedTime, lastOneMinBlockedCount);

                } catch (Exception e) {
                    logger.log(Level.SEVERE, "MG --> Error while posting ThreadBlockOrProcess alerts" + threadDetails, e);
                }
            }
        }

        //Cleanup OldData of blocked/Processing/notified threads
        Set<Long> allIds = new HashSet<>();
        // The union covers every id held in any of the three stores. Entries for threads no longer
        // live are removed from all of them.
        allIds.addAll(blockedThreadDetails.keySet());
        allIds.addAll(threadstats.keySet());
        allIds.addAll(notifiedThreadIds);

        for (Long id : allIds) {
            if (!activeThreadIds.contains(id)) {
                blockedThreadDetails.remove(id);
                threadstats.remove(id);
                notifiedThreadIds.remove(id);
            }
        }
        return activeBlockedThreadCount;
    }

    /**
     * Builds a chat message with a table whose columns depend on the component, a headline naming
     * the state and alert time, and a short trace. It posts the message and then records the
     * thread as notified.
     */
    private static void postAlert(ThreadInfo t, String state, HashMap threadDetails) {
        // When alerts are disabled, the thread is not marked as notified.
        if (!isComponentAlertEnabled) {
            return;
        }
        List<String> Buildheaders = null;
        Hashtable dataMap = new Hashtable();
        // The headline reuses alerttime as a number of minutes.
        int n = (int) threadDetails.get("alerttime");
        String componentName = (String) threadDetails.get("componentname");

        dataMap.put("Thread Name", t.getThreadName());
        switch (componentName) {
            case "TaskEngine":
                Buildheaders = Arrays.asList("Thread Name", "Task Manager", "opr",
                        "prd", "rkey");
                dataMap.put(Buildheaders.get(1), "" + threadDetails.get("taskmanager"));
                dataMap.put(Buildheaders.get(2), "" + threadDetails.get("opr"));
                dataMap.put(Buildheaders.get(3), "" + threadDetails.get("prd"));
                dataMap.put(Buildheaders.get(4), "" + threadDetails.get("rkey"));
                break;
            case "ThreadPoolExecutor":
                Buildheaders = Arrays.asList("Thread Name", "Executor Name");
                dataMap.put(Buildheaders.get(1), "" + threadDetails.get("executorname"));
                break;
            default:
                Buildheaders = Arrays.asList("Thread Name");
        }

        MessageBuilder mb = ThreadMessageBuilder.getMessageBuilder();
        TableBuilder tb = new TableBuilder(Buildheaders);
        tb.addRow(dataMap);
        mb.add("__" + state + " for over " + n + " minutes__", tb);
        TextBuilder textBuilder = new TextBuilder();
        // The first line of ThreadInfo text is the thread header, so five lines hold the header
        // and up to four frames.
        textBuilder.setText(getStackTraceAsString(t.toString(), 5));
        mb.add("__StackTrace__", textBuilder);
        ThreadMessageBuilder.postAlert(mb);
        notifiedThreadIds.add(t.getThreadId());
    }

    public static void enableLogging() {
        isLoggingEnabled = true;
    }

    public static void disableLogging() {
        isLoggingEnabled = false;
    }

    /**
     * Builds a display snapshot of current and maximum stats while synchronized on the class. It
     * recomputes the started-thread delta without moving the baseline, so repeated calls report
     * growth since the last resetPeakThreadCount.
     */
    public static synchronized Hashtable<String, Object> getThreadDetails(boolean isDetailed) {
        Hashtable<String, Object> table = new Hashtable<>();
        long liveThreadCount = bean.getThreadCount();
        long deamonCount = bean.getDaemonThreadCount();

        currentPeakThreadCount = bean.getPeakThreadCount();
        if (currentPeakThreadCount > maxPeakThreadsCount) {
            maxPeakThreadsCount = currentPeakThreadCount;
        }

        long totalStartedThreadCount = bean.getTotalStartedThreadCount();
        if (totalStartedThreadCount >= threadsStarted) {

            newThreadsStarted = (totalStartedThreadCount - threadsStarted);
        }

        Hashtable<String, Object> currentThreadStat = new Hashtable<>();

        currentThreadStat.put("Peak Threads Count in Last One Minute", currentPeakThreadCount);
        // getActiveThreadPercentage divides the peak refreshed just above.
        currentThreadStat.put("Active Threads Percentage", getActiveThreadPercentage() + "%");
        currentThreadStat.put("Threads Started in Last Minute", newThreadsStarted);
        currentThreadStat.put("Daemon Threads Count", deamonCount);
        currentThreadStat.put("Active Threads Count", liveThreadCount);
        // Like resetPeakThreadCount, this also advances blocking streaks and pushes stats.
        currentThreadStat.put("Blocked Count", getBlockedThreadCount());
        Hashtable deadLockTable = getDeadLock();
        // The deadlock count is added only when a deadlock was found.
        if (deadLockTable.containsKey("DeadLockThreadCount")) {
            currentThreadStat.put("DeadLock Count", deadLockTable.get("DeadLockThreadCount"));
        }
        table.put("Current Thread Stat", currentThreadStat);
        Hashtable<String, Object> maximumThreadStat = new Hashtable<>();
        maximumThreadStat.put("Maximum Thread Limit", maxAllowedThreadCount);
        maximumThreadStat.put("Total Threads Started (since the process began)", totalStartedThreadCount);
        maximumThreadStat.put("Peak Threads Count", maxPeakThreadsCount);
        table.put("Maximum Thread Stat", maximumThreadStat);
        return table;
    }

    /**
     * Returns each deadlocked thread's text keyed by thread id, plus a DeadLockThreadCount entry.
     * When findDeadlockedThreads returns null, meaning no deadlock, it returns an empty table.
     */
    public static Hashtable<Long, String> getDeadLock() {
        Hashtable table = new Hashtable();
        long[] lockedId = bean.findDeadlockedThreads();
        if (lockedId != null) {
            StringBuilder blockedThreads = new StringBuilder();
            StringBuilder lockedThreads = new StringBuilder();
            // Requesting locked monitors and synchronizers puts the held locks into each thread's
            // text, which the sorting below searches.
            ThreadInfo[] threadInfoArr = bean.getThreadInfo(lockedId, true, true);
            for (ThreadInfo threadInfo : threadInfoArr) {
                StringBuilder dbuffer = new StringBuilder();
                long id = threadInfo.getThreadId();
                String str = threadInfo.toString();
                table.put(id, str);
                dbuffer.append("DeadLock Occured --> ThreadId = ").append(id).append(" || ThreadInfo = ").append(str);
                logger.log(Level.SEVERE, dbuffer.toString());
                // Threads are sorted by their text. A BLOCKED thread showing a held monitor goes
                // to the locked list and other BLOCKED ones to the blocked list; any other thread
                // whose text contains locks goes to the locked list.
                if (threadInfo.toString().contains("BLOCKED")) {
                    if (threadInfo.toString().contains(" locked")) {
                        lockedThreads.append(threadInfo.toString() + "\n");
                    } else {
                        blockedThreads.append(threadInfo.toString() + "\n");
                    }
                } else if (threadInfo.toString().contains("locks")) {
                    lockedThreads.append(threadInfo.toString() + "\n");
                }
            }
            // One deadlock error is recorded per call that finds a deadlock, however many threads
            // are involved.
            StatsDB.recordError(ComponentConstants.ThreadMonitor.getModuleCode(), ComponentConstants.ThreadMonitor.DEADLOCK.getErrorCode(), 1L);
            logger.info("Thread Monitor --> DeadLock Occured --> Locked Threads\n " + lockedThreads);
            logger.info("Thread Monitor --> DeadLock Occured --> Blocked Threads\n " + blockedThreads);
            table.put("DeadLockThreadCount", lockedId.length);

        }
        return table;
    }

    static int getMaxThreshold() {
        return maxThreshold;
    }

    /**
     * Out-of-range values are logged and the threshold keeps its previous value, e.g. 150 leaves
     * the default 80 in place.
     */
    static void setMaxThreshold(int val) {
        try {
            if (val < 1 || val > 100) {
                throw new Exception("INVALID INPUT --> Give Threshold value between 1 to 100");
            }
            maxThreshold = val;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString());
        }
    }

    /**
     * Returns the last sampled peak as a percentage of the thread limit and logs when it exceeds
     * maxThreshold.
     */
    protected static double getActiveThreadPercentage() {
        if (currentPeakThreadCount > maxPeakThreadsCount) {
            maxPeakThreadsCount = currentPeakThreadCount;
        }
        // The division is done on longs before widening, so the result is a whole number, e.g. 850
        // * 100 / 3047 gives 27.0.
        double percent = ((Long) (currentPeakThreadCount * 100)) / maxAllowedThreadCount;
        if (percent > maxThreshold) {
            StringBuilder sb = new StringBuilder();
            sb.append("Thread Monitor --> Threads used percentage is high max limit = ").append(maxAllowedThreadCount)
                    .append(" current threads = ").append(currentPeakThreadCount)
                    .append(" percentage = ").append(percent);
            logger.info(sb.toString());
        }
        return percent;
    }

    /**
     * Tally per stack trace for getStackTraceMap, holding the first thread name seen and the
     * number of threads sharing that trace.
     */
    static class ThreadInfoElements {
        String threadname;
        int count;

        public String getThreadname() {
            return threadname;
        }

        public void setThreadname(String threadname) {
            this.threadname = threadname;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }


    /**
     * Groups all live threads by their full stack trace text and returns the traces shared by more
     * than 50 threads, with their counts.
     */
    public static Hashtable<String, Integer> getStackTraceMap() {
        // Only stacks are requested, without monitors or synchronizers.
        ThreadInfo[] threadInfos = bean.dumpAllThreads(false, false);

        Hashtable<String, ThreadInfoElements> stackTraceMap = new Hashtable<>();
        Hashtable<String, Integer> resultMap = new Hashtable<>();
        for (ThreadInfo threadInfo : threadInfos) {
            StackTraceElement[] stackTrace = threadInfo.getStackTrace();
            if (stackTrace != null) {
                String stackTraceString = getStackTraceAsString(stackTrace, stackTrace.length);
                ThreadInfoElements ti = new ThreadInfoElements();
                // Only the first thread's name is kept as the sample for a trace.
                if (stackTraceMap.containsKey(stackTraceString)) {
                    ti = stackTraceMap.get(stackTraceString);
                    int c = ti.getCount() + 1;
                    ti.setCount(c);
                } else {
                    ti.setCount(1);
                    ti.setThreadname(threadInfo.getThreadName());
                }
                stackTraceMap.put(stackTraceString, ti);
            }
        }

        for (Map.Entry<String, ThreadInfoElements> entry : stackTraceMap.entrySet()) {
            ThreadInfoElements ti = entry.getValue();
            int count = ti.getCount();
            // The threshold is strict: exactly 50 threads sharing a trace are not reported.
            if (count > 50) {
                String stackTrace = entry.getKey();
                String thread = ti.getThreadname();
                logger.info("Thread Monitor --> Instance count " + count + " Sample thread name " + thread + " Stack Trace: " + stackTrace);
                resultMap.put(stackTrace, count);
            }
        }

        return resultMap;

    }

    public static String getStackTraceAsString(StackTraceElement[] stackTrace, int line) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stackTrace.length && i < line; i++) {
            sb.append(stackTrace[i].toString()).append("\n");
        }
        if (line < stackTrace.length) {
            sb.append("......");
        }
        return sb.toString();
    }

    public static String getStackTraceAsString(String trace, int line) {
        // Splits on LF or CRLF and applies the same line limit and marker as the frame-array
        // version.
        String[] stackTrace = trace.split("\\r?\\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stackTrace.length && i < line; i++) {
            sb.append(stackTrace[i]).append("\n");
        }
        if (line < stackTrace.length) {
            sb.append("......");
        }
        return sb.toString();
    }

    public static long getCurrentThreadAllocatedBytes() {
        // Relies on the allocation tracking switched on at class load.
        return bean.getThreadAllocatedBytes(Thread.currentThread().getId());
    }

    /**
     * Returns up to count threads with the largest allocated bytes or CPU milliseconds. Each is
     * keyed by thread id with a one-entry map from thread name to value.
     */
    public static HashMap<Long, Map<String, Long>> getTopThreads(int count, boolean isMemoryUsage) {

        HashMap<Long, Map<String, Long>> data = new HashMap<>();
        long[] ids = bean.getAllThreadIds();
        // Ordered smallest value first, so polling after an overflow drops the smallest and the
        // queue keeps the count largest. count must be at least 1, since PriorityQueue rejects a
        // smaller initial capacity. E.g. count 2 with values 30, 10 and 50 keeps 30 and 50.
        PriorityQueue<Map.Entry<Long, Map<String, Long>>> maxHeap = new PriorityQueue<>(count,
                Comparator.comparing(entry -> entry.getValue().values().iterator().next()));

        long metric;
        for (long id : ids) {
            if (id < 0) {
                continue;
            }
            // CPU time comes in nanoseconds and is reduced to milliseconds. Only values above zero
            // are kept, which excludes threads without a measurement.
            metric = isMemoryUsage ? bean.getThreadAllocatedBytes(id) : (bean.getThreadCpuTime(id) / 1000000);
            ThreadInfo threadInfo = bean.getThreadInfo(id);
            if (metric > 0 && threadInfo != null) {
                maxHeap.offer(new AbstractMap.SimpleEntry<>(id, Collections.singletonMap(threadInfo.getThreadName(), metric)));
                if (maxHeap.size() > count) {
                    maxHeap.poll();
                }
            }
        }
        // The result is a HashMap, so the ranking order is not kept.
        while (!maxHeap.isEmpty()) {
            Map.Entry<Long, Map<String, Long>> entry = maxHeap.poll();
            data.put(entry.getKey(), entry.getValue());
        }

        return data;
    }

    public static HashMap<Long, Map<String, Long>> getThreadsAllocatedMemory(int count) {
        // Top threads by bytes allocated over their lifetime.
        return getTopThreads(count, true);
    }

    public static HashMap<Long, Map<String, Long>> getCpuUsageForThreads(int count) {
        // Top threads by CPU time in milliseconds.
        return getTopThreads(count, false);
    }

}
