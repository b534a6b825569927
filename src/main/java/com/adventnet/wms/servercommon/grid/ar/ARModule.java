/*
 * Declares what a module supplies for a staged stop: init for a type, prepare and then perform
 * with their maximum times, abort, onComplete with a status, and progress and status reports.
 */
package com.adventnet.wms.servercommon.grid.ar;

import java.util.Hashtable;
import java.util.Map;

/**
 * A part of the server that prepares, then performs, its stop.
 */
public interface ARModule {

    boolean init(int type);

    void prepare();

    void perform();

    void abort();

    long getMaximumPrepareTime();

    long getMaximumPerformTime();

    Map<String, String> getProgress();

    int getExecutionType();

    int getModuleId();

    String getModuleName();

    void onComplete(int status);

    Hashtable<String, Object> getStatus(int type);

    Hashtable<String, Object> getDetailedStatus(int type);
}
