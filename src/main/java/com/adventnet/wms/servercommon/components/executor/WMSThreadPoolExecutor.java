/*
 * Runs a named pool of daemon worker threads that take items from a BufferedQueue and pass each
 * one to a WmsTask handler. The constructor registers the pool in WMSThreadPoolExecutorInventory
 * and starts corePoolSize workers. execute queues an item and starts one more worker only when
 * every live worker is busy and the pool is below its maximum. Workers poll the queue, so block,
 * unblock and setting changes are seen within about one poll. startWorker, retire and setPoolSize
 * hold the instance lock for their check-then-change on poolSize.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadsManager;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named pool of worker threads that take items from a BufferedQueue and hand each to the
 * handler. It keeps corePoolSize workers, adds workers up to maxPoolSize while items wait, and lets
 * the extra ones go after keepAlive idle. It lists itself in WMSThreadPoolExecutorInventory.
 */
public class WMSThreadPoolExecutor {

    private static final Logger LOGGER = Logger.getLogger(WMSThreadPoolExecutor.class.getName());

    private final String name;
    private final BufferedQueue queue;
    private final WmsTask handler;
    /**
     * maxQueueLimit starts at 0, which execute treats as no limit; volatile because admin calls
     * change these while workers read them.
     */
    private volatile int corePoolSize, maxPoolSize, maxQueueLimit;
    private volatile long keepAliveMillis;
    private volatile boolean blocked;
    /**
     * poolSize counts started workers that have not left; activeCount counts those currently
     * inside handler.handle.
     */
    private final AtomicInteger poolSize = new AtomicInteger(), activeCount = new AtomicInteger();
    private final AtomicLong completed = new AtomicLong(), threadsStarted = new AtomicLong(), rejected = new AtomicLong();
    /**
     * High-water marks of poolSize and activeCount, only reported through getStats.
     */
    private volatile int largestPoolSize, largestActiveCount;

    public WMSThreadPoolExecutor(String name, int corePoolSize, int maxPoolSize, long keepAlive, TimeUnit unit, BufferedQueue queue, WmsTask handler) {
        this.name = name;
        this.corePoolSize = corePoolSize;
        // A maximum below the core size is raised to it, e.g. core 4 and max 2 give max 4, so the
        // loop below can start every core worker.
        this.maxPoolSize = Math.max(corePoolSize, maxPoolSize);
        this.keepAliveMillis = unit.toMillis(keepAlive);
        this.queue = queue;
        this.handler = handler;
        // Registered before any worker starts; a later pool with the same name replaces this one
        // in the inventory map.
        WMSThreadPoolExecutorInventory.add(name, this);
        for (int i = 0; i < corePoolSize; i++) {
            startWorker();
        }
    }

    /**
     * Queues the item; false when the queue is at its limit.
     */
    public boolean execute(Object item) {
        // A limit of 0 skips the check; with limit 100 and 100 items waiting, the item is counted
        // as rejected and false is returned.
        if (maxQueueLimit > 0 && queue.size() >= maxQueueLimit) {
            rejected.incrementAndGet();
            LOGGER.warning("TPE --> " + name + " queue is at its limit " + maxQueueLimit + ", item dropped");
            return false;
        }
        queue.add(item);
        // Grows only when all workers are busy: with 2 workers both active and max 4, a third
        // starts. While blocked, no worker is added.
        if (!blocked && activeCount.get() >= poolSize.get() && poolSize.get() < maxPoolSize) {
            startWorker();
        }
        return true;
    }

    private synchronized void startWorker() {
        // Rechecked under the lock because the test in execute is unsynchronized, so two callers
        // that both passed it cannot push poolSize past maxPoolSize.
        if (poolSize.get() >= maxPoolSize) {
            return;
        }
        largestPoolSize = Math.max(largestPoolSize, poolSize.incrementAndGet());
        threadsStarted.incrementAndGet();
        // The name suffix is the running start count, so a later worker gets a new number instead
        // of reusing a retired one's.
        Thread worker = new Thread(this::work, name + "-" + threadsStarted.get());
        // Daemon, so idle pool threads do not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    private void work() {
        // Registered for the thread's whole life; the finally block below removes it.
        ThreadsManager.add("ThreadPoolExecutor", name, "worker");
        long idleSince = System.currentTimeMillis();
        try {
            while (true) {
                // A blocked worker takes nothing from the queue; otherwise queue.get waits with
                // 200 as its argument and null means no item arrived.
                Object item = blocked ? null : queue.get(200);
                if (item == null) {
                    if (blocked) {
                        Thread.sleep(200);
                    }
                    // Only extra workers leave: with core 2, pool 3 and keepAlive 60000 ms, a
                    // worker idle for 60 s calls retire. idleSince resets after every item, so
                    // only unbroken idleness counts.
                    if (poolSize.get() > corePoolSize && System.currentTimeMillis() - idleSince >= keepAliveMillis && retire()) {
                        return;
                    }
                    continue;
                }
                // An item taken just before block was set is held, not dropped, until unblock.
                while (blocked) {
                    Thread.sleep(200);
                }
                // Counted as active before handling, so execute sees this worker as busy and may
                // start another.
                largestActiveCount = Math.max(largestActiveCount, activeCount.incrementAndGet());
                ThreadsManager.startTaskTimer(handler.getAlertTime());
                try {
                    handler.handle(item);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "TPE --> " + name + " handler failed", e);
                } finally {
                    ThreadsManager.clearTaskTimer();
                    activeCount.decrementAndGet();
                    completed.incrementAndGet();
                    idleSince = System.currentTimeMillis();
                }
            }
        } catch (InterruptedException e) {
            // An interrupted worker leaves without passing through retire, so the pool count is
            // lowered here.
            poolSize.decrementAndGet();
        } finally {
            ThreadsManager.remove();
        }
    }

    /**
     * Rechecked under the lock so two idle extra workers cannot both leave: with core 2 and pool
     * 3, the first caller gets true and the second false.
     */
    private synchronized boolean retire() {
        if (poolSize.get() > corePoolSize) {
            poolSize.decrementAndGet();
            return true;
        }
        return false;
    }

    void block() {
        blocked = true;
    }

    void unblock() {
        blocked = false;
    }

    void clearQueue() {
        queue.dropAll();
    }

    boolean setMaxQueueLimit(int limit) {
        if (limit < 0) {
            return false;
        }
        maxQueueLimit = limit;
        return true;
    }

    /**
     * Raising core starts workers at once; lowering max or core stops none, since extra workers
     * leave only through retire after keepAlive idle.
     */
    synchronized boolean setPoolSize(int core, int max) {
        if (core < 0 || max < 1 || core > max) {
            return false;
        }
        maxPoolSize = max;
        corePoolSize = core;
        // Ends because startWorker raises poolSize each time and core is at most max.
        while (poolSize.get() < corePoolSize) {
            startWorker();
        }
        return true;
    }

    boolean setCorePoolSize(int core) {
        // Max is raised to core when needed, e.g. core 8 with max 4 sets both to 8.
        return setPoolSize(core, Math.max(core, maxPoolSize));
    }

    boolean setMaximumPoolSize(int max) {
        // A max below the current core is refused instead of lowering core.
        return max >= corePoolSize && setPoolSize(corePoolSize, max);
    }

    boolean setKeepAliveTime(long time, TimeUnit unit) {
        if (time < 0) {
            return false;
        }
        // Idle extra workers compare against the new value on their next empty poll.
        keepAliveMillis = unit.toMillis(time);
        return true;
    }

    int getQueueSize() {
        return queue.size();
    }

    /**
     * Each field is read separately without the lock, so the figures may come from slightly
     * different moments.
     */
    Hashtable<String, String> getStats() {
        Hashtable<String, String> stats = new Hashtable<>();
        stats.put("CorePoolSize", String.valueOf(corePoolSize));
        stats.put("MaxPoolSize", String.valueOf(maxPoolSize));
        stats.put("PoolSize", String.valueOf(poolSize.get()));
        stats.put("ActiveCount", String.valueOf(activeCount.get()));
        stats.put("LargestPoolSize", String.valueOf(largestPoolSize));
        stats.put("LargestActivePoolSize", String.valueOf(largestActiveCount));
        stats.put("newThreadsStarted", String.valueOf(threadsStarted.get()));
        stats.put("CompletedTaskCount", String.valueOf(completed.get()));
        stats.put("Rejected", String.valueOf(rejected.get()));
        stats.put("QueueSize", String.valueOf(queue.size()));
        stats.put("MaxQueueLimit", String.valueOf(maxQueueLimit));
        stats.put("KeepAliveTime", keepAliveMillis + " ms");
        stats.put("Blocked", String.valueOf(blocked));
        stats.put("queueType", "BufferedQueue");
        return stats;
    }
}
