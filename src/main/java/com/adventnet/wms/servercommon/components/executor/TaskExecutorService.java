/*
 * Runs queued tasks on per-manager thread pools. submit appends a task to its engine's queue under
 * the manager's lock and wakes the manager thread. That thread's dispatch walks each engine queue
 * oldest first, skips tasks that are blocked or whose sequence id is held, and hands the rest to
 * the worker or isolation pool, which accepts a task only when a thread is free. When a task ends,
 * its thread updates the engine counters and the auto-isolation map under the same lock and wakes
 * the manager again. Admin calls change rules, sequence-id maps and pool sizes, and most wake
 * every manager so the change takes effect at once.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.threadinfo.ThreadsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Task managers and their engines, configured in conf/taskexecutor.xml: each manager has a pool of
 * worker threads (corepoolsize, maxpoolsize) and a pool of isolation threads (isolationthreads);
 * each engine has a handler (a WmsTask) that runs its tasks. Tasks of one sequence id run one at a
 * time in the order they came. Isolated work (a sequence id, or tasks matched by engine, task,
 * prd or rkey) runs on the isolation threads so it cannot hold up the rest; an engine with
 * isolation enabled isolates by itself a sequence id whose task runs longer than
 * autoisolatemillis. Blocked tasks stay queued until unblocked.
 */
public class TaskExecutorService {

    private static final Logger LOGGER = Logger.getLogger(TaskExecutorService.class.getName());
    /**
     * Filled once by initialize and only read afterwards; it keeps insertion order, so reports
     * list managers in file order.
     */
    static final Map<String, Manager> MANAGERS = new LinkedHashMap<>();

    public static synchronized void initialize(String serverHome) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(serverHome, "conf" + File.separator + "taskexecutor.xml"));
        // A missing corepoolsize defaults to 1, maxpoolsize to the core size and isolationthreads
        // to 1; corepoolsize=4 alone gives core 4, max 4 and one isolation thread.
        for (HashMap<String, String> tm : XmlUtils.getXmlData(document.getElementsByTagName("taskmanager"))) {
            int core = Integer.parseInt(tm.getOrDefault("corepoolsize", "1"));
            Manager manager = new Manager(tm.get("name"), core, Integer.parseInt(tm.getOrDefault("maxpoolsize", "" + core)), Integer.parseInt(tm.getOrDefault("isolationthreads", "1")));
            MANAGERS.put(manager.name, manager);
        }
        for (HashMap<String, String> te : XmlUtils.getXmlData(document.getElementsByTagName("taskengine"))) {
            // The handler class needs a no-arg constructor and must implement WmsTask, or the cast
            // throws. A missing isolation reads as false and a missing autoisolatemillis as 10000.
            WmsTask handler = (WmsTask) Class.forName(te.get("handler")).getDeclaredConstructor().newInstance();
            Engine engine = new Engine(te.get("name"), handler, Boolean.parseBoolean(te.get("isolation")), Long.parseLong(te.getOrDefault("autoisolatemillis", "10000")));
            // All managers are read first, so an engine may name a manager declared later in the
            // file; a name with no manager throws NullPointerException.
            MANAGERS.get(te.get("manager")).engines.put(engine.name, engine);
        }
        // Manager threads start only after every engine is attached, so dispatch never sees a
        // half-built engine map.
        for (Manager manager : MANAGERS.values()) {
            manager.start();
        }
        LOGGER.info("TES --> task managers " + MANAGERS.keySet());
    }

    /**
     * Queues a task for an engine; false for an unknown manager or engine.
     */
    public static boolean submit(String tm, String te, String task, String seqId, String prd, String rkey, Object msg) {
        Manager manager = MANAGERS.get(tm);
        Engine engine = manager == null ? null : manager.engines.get(te);
        if (engine == null) {
            return false;
        }
        // Locking the manager orders the add against dispatch's walk of the same queue. The task
        // is queued even if a block rule will hold it, so true only means the engine exists.
        synchronized (manager) {
            engine.queue.add(new Task(te, task, seqId, prd, rkey, msg));
            engine.in.incrementAndGet();
            manager.notifyAll();
        }
        return true;
    }

    // isolation switches: they turn on and off the engines' own isolation of slow sequence ids

    public static boolean enableIsolation(String tm, String te) {
        return setIsolation(tm, te, true);
    }

    public static boolean enableIsolation(String tm) {
        return setIsolation(tm, null, true);
    }

    public static boolean enableIsolation() {
        return setIsolation(null, null, true);
    }

    public static boolean disableIsolation(String tm, String te) {
        return setIsolation(tm, te, false);
    }

    public static boolean disableIsolation(String tm) {
        return setIsolation(tm, null, false);
    }

    public static boolean disableIsolation() {
        return setIsolation(null, null, false);
    }

    /**
     * Only flips the flag that lets run isolate slow sequence ids; ids already isolated stay so. A
     * null tm or te widens the scope to all, and false means no engine matched.
     */
    private static boolean setIsolation(String tm, String te, boolean enabled) {
        List<Engine> engines = engines(tm, te);
        engines.forEach(engine -> engine.isolationEnabled = enabled);
        return !engines.isEmpty();
    }

    // sequence ids

    public static boolean isolate(String tm, String te, String sid) {
        List<Engine> engines = engines(tm, te);
        for (Engine engine : engines) {
            // The auto count is created or bumped, and the manual count is reset to 0. isIsolated
            // reads only the auto map, so the auto entry is what moves the id's tasks to the
            // isolation threads.
            engine.auto.computeIfAbsent(sid, id -> new AtomicLong()).incrementAndGet();
            engine.manual.put(sid, new AtomicLong());
        }
        // Wakes every manager, so queued tasks of the id are dispatched again without waiting out
        // the one-second pause.
        wakeAll();
        return !engines.isEmpty();
    }

    public static boolean isolate(String tm, String sid) {
        // A null tm returns false here rather than meaning all managers; isolate(sid) covers all
        // managers.
        return tm != null && isolate(tm, null, sid);
    }

    public static boolean isolate(String sid) {
        return isolate(null, null, sid);
    }

    public static boolean deisolate(String tm, String te, String sid) {
        boolean found = false;
        for (Engine engine : engines(tm, te)) {
            engine.manual.remove(sid);
            // Removes the id from both maps, but the result reports only whether an auto entry
            // existed.
            found |= engine.auto.remove(sid) != null;
        }
        return found;
    }

    public static boolean deisolate(String tm, String sid) {
        return tm != null && deisolate(tm, null, sid);
    }

    public static boolean deisolate(String sid) {
        return deisolate(null, null, sid);
    }

    public static HashMap<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> getIsolatedSeqIDs() {
        HashMap<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> result = new HashMap<>();
        for (Manager manager : managers(null)) {
            HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> engines = new HashMap<>();
            for (Engine engine : manager.engines.values()) {
                HashMap<String, ConcurrentHashMap<String, AtomicLong>> ids = new HashMap<>();
                // The engines' own maps go into the result rather than copies, so they keep
                // changing after the call.
                ids.put("auto", engine.auto);
                ids.put("manual", engine.manual);
                engines.put(engine.name, ids);
            }
            result.put(manager.name, engines);
        }
        return result;
    }

    /**
     * For every engine, its isolated work: queued and running.
     */
    public static Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>> getSequentialIsolationQueueStats() {
        Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>> result = new Hashtable<>();
        for (Manager manager : managers(null)) {
            Hashtable<String, Hashtable<String, Hashtable<String, String>>> engines = new Hashtable<>();
            synchronized (manager) {
                for (Engine engine : manager.engines.values()) {
                    Hashtable<String, String> stats = new Hashtable<>();
                    // Counted with isIsolated at call time, under the manager lock, so the queue
                    // cannot change during the count.
                    stats.put("queued", String.valueOf(engine.queue.stream().filter(t -> manager.isIsolated(engine, t)).count()));
                    stats.put("running", String.valueOf(engine.runningIsolated));
                    Hashtable<String, Hashtable<String, String>> queues = new Hashtable<>();
                    queues.put("isolationqueue", stats);
                    engines.put(engine.name, queues);
                }
            }
            result.put(manager.name, engines);
        }
        return result;
    }

    // isolation threads

    public static Object getThreadStatus(String tm, String te) {
        if (tm != null && !MANAGERS.containsKey(tm)) {
            return "Invalid TaskManager";
        }
        Hashtable<String, Hashtable<String, Integer>> status = new Hashtable<>();
        for (Manager manager : managers(tm)) {
            Hashtable<String, Integer> threads = new Hashtable<>();
            // Maximum, live and busy thread counts of the isolation pool.
            threads.put("Isolation threads", manager.isolationPool.getMaximumPoolSize());
            threads.put("Alive", manager.isolationPool.getPoolSize());
            threads.put("Busy", manager.isolationPool.getActiveCount());
            status.put(manager.name, threads);
        }
        return status;
    }

    public static Object startThreads(String tm, String te, String id) {
        if (tm != null && !MANAGERS.containsKey(tm)) {
            return "Invalid TaskManager";
        }
        int started = 0;
        for (Manager manager : managers(tm)) {
            // prestartAllCoreThreads returns how many idle isolation threads it had to start, so a
            // pool that is already full adds 0.
            started += manager.isolationPool.prestartAllCoreThreads();
        }
        return "Started " + started + " isolation thread(s)";
    }

    public static Object setIsolationThreadsCount(String tm, int threads) {
        Manager manager = MANAGERS.get(tm);
        if (manager == null) {
            return "Invalid TaskManager";
        }
        // Core and maximum are set to the same count, which keeps the isolation pool fixed-size.
        setSizes(manager.isolationPool, threads, threads);
        return "Isolation threads of " + tm + " set to " + threads;
    }

    // scoped isolation and blocking: a rule matches tasks by engine, task, prd and rkey ("*" any)

    public static Object isolatePrd(String tm, String prd) {
        return rule(true, true, tm, null, null, prd, null);
    }

    public static Object isolatePrd(String tm, String te, String prd) {
        return rule(true, true, tm, te, null, prd, null);
    }

    public static Object isolateRkey(String tm, String rkey) {
        return rule(true, true, tm, null, null, null, rkey);
    }

    public static Object isolateRkey(String tm, String te, String rkey) {
        return rule(true, true, tm, te, null, null, rkey);
    }

    public static Object isolateEngine(String tm, String te) {
        return rule(true, true, tm, te, null, null, null);
    }

    public static Object isolateTask(String tm, String te, String task) {
        return rule(true, true, tm, te, task, null, null);
    }

    public static Object deIsolatePrd(String tm, String prd) {
        return rule(true, false, tm, null, null, prd, null);
    }

    public static Object deIsolatePrd(String tm, String te, String prd) {
        return rule(true, false, tm, te, null, prd, null);
    }

    public static Object deIsolateRkey(String tm, String rkey) {
        return rule(true, false, tm, null, null, null, rkey);
    }

    public static Object deIsolateRkey(String tm, String te, String rkey) {
        return rule(true, false, tm, te, null, null, rkey);
    }

    public static Object deIsolateEngine(String tm, String te) {
        return rule(true, false, tm, te, null, null, null);
    }

    public static Object deIsolateTask(String tm, String te, String task) {
        return rule(true, false, tm, te, task, null, null);
    }

    public static Map getParallelIsolationStatus() {
        return rules(true);
    }

    public static Object blockPrd(String tm, String te, String task, String prd) {
        return rule(false, true, tm, te, task, prd, null);
    }

    public static Object blockRkey(String tm, String te, String task, String rkey) {
        return rule(false, true, tm, te, task, null, rkey);
    }

    public static Object blockManager(String tm) {
        return rule(false, true, tm, null, null, null, null);
    }

    public static Object blockEngine(String tm, String te) {
        return rule(false, true, tm, te, null, null, null);
    }

    public static Object blockTask(String tm, String te, String task) {
        return rule(false, true, tm, te, task, null, null);
    }

    public static Object unblockPrd(String tm, String te, String task, String prd) {
        return rule(false, false, tm, te, task, prd, null);
    }

    public static Object unblockRkey(String tm, String te, String task, String rkey) {
        return rule(false, false, tm, te, task, null, rkey);
    }

    public static Object unblockManager(String tm) {
        return rule(false, false, tm, null, null, null, null);
    }

    public static Object unblockEngine(String tm, String te) {
        return rule(false, false, tm, te, null, null, null);
    }

    public static Object unblockTask(String tm, String te, String task) {
        return rule(false, false, tm, te, task, null, null);
    }

    public static Map getBlockedStatus() {
        return rules(false);
    }

    /**
     * Adds or removes a rule on one manager, or on all when tm is null.
     */
    private static String rule(boolean isolation, boolean add, String tm, String te, String task, String prd, String rkey) {
        // A null tm applies the rule to every manager. te is checked across those managers, so an
        // engine name found in any one of them passes.
        if (tm != null && !MANAGERS.containsKey(tm)) {
            return "Invalid TaskManager";
        }
        if (te != null && engines(tm, te).isEmpty()) {
            return "Invalid TaskEngine";
        }
        // A rule is the four fields joined by '|', with null becoming "*": isolatePrd("m1", "crm")
        // stores "*|*|crm|*", which matches every task with prd "crm" in any engine of m1.
        String rule = String.join("|", te == null ? "*" : te, task == null ? "*" : task, prd == null ? "*" : prd, rkey == null ? "*" : rkey);
        boolean changed = false;
        for (Manager manager : managers(tm)) {
            Set<String> rules = isolation ? manager.isolationRules : manager.blockRules;
            // Set add and remove report whether anything changed, so changed is true when at least
            // one manager's rule set changed.
            changed |= add ? rules.add(rule) : rules.remove(rule);
        }
        // Wakes the managers, so unblocked tasks run and newly isolated ones go to the isolation
        // pool right away.
        wakeAll();
        String what = describe(rule) + " in " + (tm == null ? "all task managers" : tm);
        if (add) {
            // Adding an existing rule answers "Already isolated" or "Already blocked", and
            // removing a missing one answers "Not isolated" or "Not blocked"; the rule and its
            // scope follow.
            return (changed ? (isolation ? "Isolated " : "Blocked ") : (isolation ? "Already isolated " : "Already blocked ")) + what;
        }
        return (changed ? (isolation ? "Deisolated " : "Unblocked ") : (isolation ? "Not isolated " : "Not blocked ")) + what;
    }

    private static Map<String, List<String>> rules(boolean isolation) {
        Map<String, List<String>> result = new HashMap<>();
        for (Manager manager : managers(null)) {
            List<String> rules = new ArrayList<>();
            (isolation ? manager.isolationRules : manager.blockRules).forEach(rule -> rules.add(describe(rule)));
            // Managers with no rules of the asked kind are left out of the result.
            if (!rules.isEmpty()) {
                result.put(manager.name, rules);
            }
        }
        return result;
    }

    private static String describe(String rule) {
        // The -1 limit keeps empty fields, so each rule always yields four parts.
        String[] parts = rule.split("\\|", -1);
        return "engine=" + parts[0] + " task=" + parts[1] + " prd=" + parts[2] + " rkey=" + parts[3];
    }

    // backlog and draining

    public static Hashtable getBklgQueStats() {
        Hashtable<String, Hashtable<String, Long>> result = new Hashtable<>();
        for (Manager manager : managers(null)) {
            synchronized (manager) {
                for (Engine engine : manager.engines.values()) {
                    if (!engine.queue.isEmpty()) {
                        // Engines with empty queues are skipped. For the rest, queued counts the
                        // tasks that would go to the worker pool and isolated counts those bound
                        // for the isolation pool.
                        long isolated = engine.queue.stream().filter(t -> manager.isIsolated(engine, t)).count();
                        Hashtable<String, Long> counts = new Hashtable<>();
                        counts.put("queued", engine.queue.size() - isolated);
                        counts.put("isolated", isolated);
                        result.put(manager.name + "/" + engine.name, counts);
                    }
                }
            }
        }
        return result;
    }

    public static String dropTask(String tm, String te, String task, int drainCount) {
        // Matches by task name in the engine, or in every engine of the manager when te is null.
        return drain(tm, te, drainCount, (manager, engine, t) -> task.equals(t.name));
    }

    /**
     * Drops up to drainCount queued tasks of the sequence id (or of any with "all"), from the
     * isolated work or from the rest.
     */
    public static String drainQueue(String tm, String te, String id, int drainCount, boolean isolation) {
        // The id "all" matches every sequence id. The isolation flag picks either the tasks that
        // isIsolated currently marks as isolated or only the others.
        return drain(tm, te, drainCount, (manager, engine, t) -> ("all".equals(id) || id.equals(t.seqId)) && manager.isIsolated(engine, t) == isolation);
    }

    private interface TaskFilter {
        boolean test(Manager manager, Engine engine, Task task);
    }

    private static String drain(String tm, String te, int drainCount, TaskFilter filter) {
        // tm is required here: a null tm is never in the map and answers "Invalid TaskManager".
        if (!MANAGERS.containsKey(tm)) {
            return "Invalid TaskManager";
        }
        if (te != null && engines(tm, te).isEmpty()) {
            return "Invalid TaskEngine";
        }
        Manager manager = MANAGERS.get(tm);
        int dropped = 0;
        synchronized (manager) {
            for (Engine engine : engines(tm, te)) {
                // drainCount caps the total across engines: with 5, and 3 matches in the first
                // engine, at most 2 are dropped from the next. Only queued tasks are dropped;
                // running ones finish.
                for (Iterator<Task> tasks = engine.queue.iterator(); tasks.hasNext() && dropped < drainCount; ) {
                    if (filter.test(manager, engine, tasks.next())) {
                        tasks.remove();
                        dropped++;
                    }
                }
            }
        }
        return "Dropped " + dropped + " task(s)";
    }

    // figures of the minute's system stats

    /**
     * Each manager's engines: one queue figure each (bqname, in, out, size).
     */
    public static Hashtable<String, Hashtable<String, ArrayList<Hashtable<String, String>>>> getWmsQStats() {
        Hashtable<String, Hashtable<String, ArrayList<Hashtable<String, String>>>> stats = new Hashtable<>();
        for (Manager manager : managers(null)) {
            Hashtable<String, ArrayList<Hashtable<String, String>>> engines = new Hashtable<>();
            synchronized (manager) {
                for (Engine engine : manager.engines.values()) {
                    Hashtable<String, String> queue = new Hashtable<>();
                    queue.put("bqname", engine.name);
                    // in counts submitted tasks and out counts finished ones since startup, failed
                    // ones included; size is the current queue length.
                    queue.put("in", String.valueOf(engine.in.get()));
                    queue.put("out", String.valueOf(engine.out.get()));
                    queue.put("size", String.valueOf(engine.queue.size()));
                    engines.put(engine.name, new ArrayList<>(List.of(queue)));
                }
            }
            stats.put(manager.name, engines);
        }
        return stats;
    }

    /**
     * Each manager's busy worker threads.
     */
    public static HashMap<String, Integer> getCurrentThreadCount() {
        HashMap<String, Integer> counts = new HashMap<>();
        // The worker pool's active count, which leaves isolation threads out.
        managers(null).forEach(manager -> counts.put(manager.name, manager.pool.getActiveCount()));
        return counts;
    }

    /**
     * Each manager's worker threads started since the last call.
     */
    public static HashMap<String, Long> getNewThreadStartedCount() {
        HashMap<String, Long> counts = new HashMap<>();
        // getAndSet(0) reads and resets in one step. The thread factory counts only worker
        // threads, so isolation threads are not included.
        managers(null).forEach(manager -> counts.put(manager.name, manager.workersStarted.getAndSet(0)));
        return counts;
    }

    /**
     * Each manager's most threads that each engine held at once since the last call, and its
     * "maxThreads".
     */
    public static HashMap<String, ConcurrentHashMap<String, Long>> resetAndGetMaxThreadAllotmentDetails() {
        HashMap<String, ConcurrentHashMap<String, Long>> details = new HashMap<>();
        for (Manager manager : managers(null)) {
            ConcurrentHashMap<String, Long> allotment = manager.maxAllotment;
            // The map is swapped for a fresh one before it is returned, so each call covers the
            // span since the previous call; maxThreads is the worker pool's maximum size.
            manager.maxAllotment = new ConcurrentHashMap<>();
            allotment.put("maxThreads", (long) manager.pool.getMaximumPoolSize());
            details.put(manager.name, allotment);
        }
        return details;
    }

    /**
     * The manager's live worker threads.
     */
    public static int getPoolSize(String tm) {
        // tm must name a configured manager.
        return MANAGERS.get(tm).pool.getPoolSize();
    }

    /**
     * Each manager's engines: isolated sequence ids, isolated tasks running and the isolation
     * pool's size.
     */
    public static HashMap<String, HashMap<String, HashMap<String, Long>>> getIsolationDetails() {
        HashMap<String, HashMap<String, HashMap<String, Long>>> details = new HashMap<>();
        for (Manager manager : managers(null)) {
            HashMap<String, HashMap<String, Long>> engines = new HashMap<>();
            synchronized (manager) {
                for (Engine engine : manager.engines.values()) {
                    HashMap<String, Long> figures = new HashMap<>();
                    // Sums both maps, so an id set through isolate(), which sits in both, adds
                    // two.
                    figures.put("seqidcount", (long) (engine.auto.size() + engine.manual.size()));
                    figures.put("isothreadcount", (long) engine.runningIsolated);
                    figures.put("poolsize", (long) manager.isolationPool.getMaximumPoolSize());
                    engines.put(engine.name, figures);
                }
            }
            details.put(manager.name, engines);
        }
        return details;
    }

    // pool sizes

    public static void setPoolSize(String tm, int core, int max) {
        setSizes(MANAGERS.get(tm).pool, core, max);
    }

    public static void setCorePoolSize(String tm, int core) {
        ThreadPoolExecutor pool = MANAGERS.get(tm).pool;
        // Raises the maximum to core when core would exceed it: core 10 with max 8 becomes 10 and
        // 10.
        setSizes(pool, core, Math.max(core, pool.getMaximumPoolSize()));
    }

    public static void setMaxPoolSize(String tm, int max) {
        ThreadPoolExecutor pool = MANAGERS.get(tm).pool;
        // Lowers core to max when max is smaller: max 2 with core 4 becomes 2 and 2.
        setSizes(pool, Math.min(max, pool.getCorePoolSize()), max);
    }

    private static void setSizes(ThreadPoolExecutor pool, int core, int max) {
        // ThreadPoolExecutor refuses a core above the maximum or a maximum below the core, so the
        // order of the two calls depends on direction. Growing from core 4, max 8 to 10 and 12
        // sets max 12 first; shrinking to 2 and 3 sets core 2 first.
        if (max >= pool.getCorePoolSize()) {
            pool.setMaximumPoolSize(max);
            pool.setCorePoolSize(core);
        } else {
            pool.setCorePoolSize(core);
            pool.setMaximumPoolSize(max);
        }
        wakeAll();
    }

    // the registry

    private static synchronized List<Manager> managers(String tm) {
        // Returns a fresh list, so callers can iterate it freely; a null tm means every manager.
        List<Manager> managers = new ArrayList<>();
        for (Manager manager : MANAGERS.values()) {
            if (tm == null || tm.equals(manager.name)) {
                managers.add(manager);
            }
        }
        return managers;
    }

    private static List<Engine> engines(String tm, String te) {
        List<Engine> engines = new ArrayList<>();
        for (Manager manager : managers(tm)) {
            for (Engine engine : manager.engines.values()) {
                // A null te means every engine of the selected managers.
                if (te == null || te.equals(engine.name)) {
                    engines.add(engine);
                }
            }
        }
        return engines;
    }

    private static void wakeAll() {
        for (Manager manager : managers(null)) {
            // notifyAll needs the monitor, so each manager is locked briefly in turn.
            synchronized (manager) {
                manager.notifyAll();
            }
        }
    }

    /**
     * One queued unit of work. Rules match on engine, name, prd and rkey, and seqId keeps tasks
     * that share it in order.
     */
    private static class Task {
        final String engine, name, seqId, prd, rkey;
        final Object msg;

        Task(String engine, String name, String seqId, String prd, String rkey, Object msg) {
            this.engine = engine;
            this.name = name;
            this.seqId = seqId;
            this.prd = prd;
            this.rkey = rkey;
            this.msg = msg;
        }
    }

    /**
     * Per-engine state. queue, running, runningIsolated and runningTasks are guarded by the owning
     * manager's lock; the counters and isolation maps are concurrent, so admin calls read them
     * without that lock.
     */
    private static class Engine {
        final String name;
        final WmsTask handler;
        final long autoIsolateMillis;
        volatile boolean isolationEnabled;
        final LinkedList<Task> queue = new LinkedList<>();
        /**
         * Sequence ids with a task in flight; dispatch seeds its held set from this.
         */
        final Set<String> running = new HashSet<>();
        /**
         * auto holds the ids that isIsolated sends to the isolation pool, each with a count;
         * manual records ids isolated through isolate().
         */
        final ConcurrentHashMap<String, AtomicLong> auto = new ConcurrentHashMap<>(), manual = new ConcurrentHashMap<>();
        final AtomicLong in = new AtomicLong(), out = new AtomicLong();
        int runningIsolated, runningTasks;

        Engine(String name, WmsTask handler, boolean isolationEnabled, long autoIsolateMillis) {
            this.name = name;
            this.handler = handler;
            this.isolationEnabled = isolationEnabled;
            this.autoIsolateMillis = autoIsolateMillis;
        }
    }

    /**
     * A manager's own thread hands runnable tasks, oldest first, to the worker or isolation pool
     * while a thread is free.
     */
    static class Manager extends Thread {
        final String name;
        final Map<String, Engine> engines = new LinkedHashMap<>();
        final Set<String> blockRules = ConcurrentHashMap.newKeySet(), isolationRules = ConcurrentHashMap.newKeySet();
        final ThreadPoolExecutor pool, isolationPool;
        final AtomicLong workersStarted = new AtomicLong();
        volatile ConcurrentHashMap<String, Long> maxAllotment = new ConcurrentHashMap<>();

        Manager(String name, int core, int max, int isolationThreads) {
            super("TES/" + name);
            setDaemon(true);
            this.name = name;
            // A SynchronousQueue holds nothing, so execute succeeds only when a thread is idle or
            // one can be added under the maximum, and otherwise throws RejectedExecutionException.
            // Waiting tasks therefore stay in the engine queues, where rules and drains can see
            // them. Threads above core end after 60 idle seconds.
            pool = new ThreadPoolExecutor(core, max, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), worker("worker"));
            // The isolation pool's core and maximum are equal, giving a fixed number of threads.
            isolationPool = new ThreadPoolExecutor(isolationThreads, isolationThreads, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), worker("isolation"));
        }

        private ThreadFactory worker(String kind) {
            AtomicLong count = new AtomicLong();
            return runnable -> {
                // Only worker threads feed workersStarted, the figure that
                // getNewThreadStartedCount reports.
                if (kind.equals("worker")) {
                    workersStarted.incrementAndGet();
                }
                // Threads are named TES/<manager>-<kind>-<n>, numbered separately per pool, such
                // as TES/m1-worker-3, and each calls ThreadsManager.add before its work.
                Thread thread = new Thread(() -> {
                    ThreadsManager.add("TaskEngine", name, kind);
                    runnable.run();
                }, "TES/" + name + "-" + kind + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            };
        }

        boolean isIsolated(Engine engine, Task task) {
            // True when the task's sequence id is in auto or an isolation rule matches; manual
            // entries alone do not count.
            return (task.seqId != null && engine.auto.containsKey(task.seqId)) || matches(isolationRules, task);
        }

        private static boolean matches(Set<String> rules, Task task) {
            String[] values = {task.engine, task.name, task.prd, task.rkey};
            for (String rule : rules) {
                String[] parts = rule.split("\\|", -1);
                boolean match = true;
                for (int i = 0; i < 4 && match; i++) {
                    // All four fields must match, each being either "*" or equal to the task's
                    // value; a null task value matches only "*".
                    match = parts[i].equals("*") || parts[i].equals(values[i]);
                }
                if (match) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            while (true) {
                // Dispatch runs at least once a second even without notifies; wait releases the
                // lock, so submit and finishing tasks can take it in the meantime.
                synchronized (this) {
                    try {
                        dispatch();
                        wait(1000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the manager thread; other failures are logged, and the
                        // loop carries on.
                        return;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "TES --> dispatch failed in " + name, e);
                    }
                }
            }
        }

        /**
         * A sequence id whose oldest task is running or cannot start holds back its later tasks.
         */
        private void dispatch() {
            for (Engine engine : engines.values()) {
                // held starts as the ids already running and grows with each id whose oldest
                // queued task has been seen, so only that oldest task of an id is tried per pass.
                // With queue A(s1), B(s1), C(no id), D(s2) and nothing running, A starts and holds
                // s1, B waits, and C and D start; B goes on a later pass after A ends.
                Set<String> held = new HashSet<>(engine.running);
                for (Iterator<Task> tasks = engine.queue.iterator(); tasks.hasNext(); ) {
                    Task task = tasks.next();
                    if (task.seqId != null && held.contains(task.seqId)) {
                        continue;
                    }
                    // A blocked task, or one refused for want of a free thread, stays queued; its
                    // id is still added to held below, so later tasks of the id keep waiting.
                    if (!matches(blockRules, task) && start(engine, task)) {
                        tasks.remove();
                    }
                    if (task.seqId != null) {
                        held.add(task.seqId);
                    }
                }
            }
        }

        private boolean start(Engine engine, Task task) {
            // Isolation is decided when the task starts, and the same flag is passed to run, so
            // run's counters undo exactly what is done here.
            boolean isolated = isIsolated(engine, task);
            try {
                (isolated ? isolationPool : pool).execute(() -> run(engine, task, isolated));
            } catch (RejectedExecutionException e) {
                // No free thread: report failure, so dispatch leaves the task queued for a later
                // pass.
                return false;
            }
            if (task.seqId != null) {
                engine.running.add(task.seqId);
            }
            if (isolated) {
                engine.runningIsolated++;
            }
            // Records the engine's highest count of tasks running at once since the last reset;
            // merge keeps the larger of the stored and new values.
            maxAllotment.merge(engine.name, (long) ++engine.runningTasks, Math::max);
            return true;
        }

        private void run(Engine engine, Task task, boolean isolated) {
            long start = System.currentTimeMillis();
            // The timer is set with the handler's alert time and cleared in finally, so it spans
            // only this task.
            ThreadsManager.startTaskTimer(engine.handler.getAlertTime(), name, task.name, task.prd, task.rkey);
            try {
                engine.handler.handle(task.msg);
            } catch (Exception e) {
                // A failing task is logged and still counted as done, so its sequence id is
                // released.
                LOGGER.log(Level.SEVERE, "TES --> task " + task.name + " of " + name + "/" + engine.name + " failed", e);
            } finally {
                ThreadsManager.clearTaskTimer();
                if (task.seqId != null) {
                    // A task that ran isolated bumps its id's auto count. Otherwise, with
                    // isolation enabled, a task longer than autoIsolateMillis isolates its id:
                    // with the default 10000, a 12000 ms task sends the id's later tasks to the
                    // isolation pool.
                    if (isolated && engine.auto.containsKey(task.seqId)) {
                        engine.auto.get(task.seqId).incrementAndGet();
                    } else if (engine.isolationEnabled && System.currentTimeMillis() - start > engine.autoIsolateMillis) {
                        engine.auto.putIfAbsent(task.seqId, new AtomicLong());
                        LOGGER.info("TES --> sequence id " + task.seqId + " of " + name + "/" + engine.name + " isolated after " + (System.currentTimeMillis() - start) + " ms");
                    }
                }
                engine.out.incrementAndGet();
                // This bookkeeping runs under the manager lock that dispatch holds; removing a
                // null id does nothing, and notifyAll wakes the manager so the freed thread and id
                // are used at once.
                synchronized (this) {
                    engine.running.remove(task.seqId);
                    engine.runningTasks--;
                    if (isolated) {
                        engine.runningIsolated--;
                    }
                    notifyAll();
                }
            }
        }
    }
}
