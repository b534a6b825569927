/*
 * getWmsQStats always returns a new, empty table, so a caller reporting queue figures from it
 * finds none.
 */
package com.adventnet.wms.servercommon.taskengine;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The task engine that came before TaskExecutorService. This server runs none of its queues, so
 * it has no queue figures.
 */
public class TaskManager {

    public static Hashtable<String, ArrayList<Hashtable<String, String>>> getWmsQStats() {
        return new Hashtable<>();
    }
}
