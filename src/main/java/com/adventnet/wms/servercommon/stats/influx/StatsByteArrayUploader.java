/*
 * Consumer thread that takes Stats objects from a static unbounded queue, which any thread fills
 * through add, and calls dispatch on each in arrival order. It loops while stats are enabled. In
 * drain mode, once the queue is empty, it notifies StatsDB and exits. It registers with
 * ThreadsManager at start and removes itself on exit.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.components.threadinfo.ThreadsManager;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This thread class provides an option to read data from BlockingQueue and
 * dispatch it to influx db server.
 */
class StatsByteArrayUploader extends Thread
{

    private static final Logger LOGGER = Logger.getLogger(StatsByteArrayUploader.class.getName());
    /**
     * Static, so add works without an instance and every uploader thread shares one queue.
     */
    private static LinkedBlockingQueue<Stats> stats;

    static
    {
        stats = new LinkedBlockingQueue<Stats>();
    }

    public StatsByteArrayUploader()
    {
        this.setName("Stats/StatsByteArrayUploader");
    }

    public static void add(Stats stat)
    {
        stats.add(stat);
    }

    @Override
    public void run()
    {
        this.setName("StatsByteArrayUploader");
        ThreadsManager.add("StatsDB", "StatsByteArrayUploader", "dispatch_from_bq");
        while (StatsConf.isStatsEnabled())
        {
            // Drain mode is checked only at the top of the loop, while take blocks on an empty
            // queue, so a waiting thread sees drain mode only after an interrupt; that case lands
            // in the InterruptedException branch and the loop then rechecks.
            if(StatsDB.isDrainMode() && stats.size() == 0)
            {
                StatsDB.notifyComplete("StatsByteArrayUploader");
                break;
            }
            try
            {
                Stats stat = stats.take();
                stat.dispatch();
            }
            catch (InterruptedException exp)
            {
                if(StatsDB.isDrainMode())
                {
                    LOGGER.info("PS --> StatsDB is in Drain mode, triggered interrupt exception in StatsByteArrayUploader");
                }
                else
                {
                    LOGGER.log(Level.INFO, "PS --> StatsByteArrayUploader thrown exception...", exp);
                }
            }
            catch (Exception e)
            {
                // A stat whose dispatch throws is logged and dropped, and the loop goes on with
                // the next.
                LOGGER.log(Level.INFO,"PS --> StatsByteArrayUploader Unable to dispatch data ", e);
            }
        }
        ThreadsManager.remove();
    }
}
