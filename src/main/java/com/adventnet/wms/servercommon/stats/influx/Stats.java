/*
 * Base of each minute's stat batch; timeKey stamps it, and dispatch sends it.
 */
package com.adventnet.wms.servercommon.stats.influx;

/**
 * One batch of stats for a minute, queued to StatsByteArrayUploader, whose thread calls dispatch.
 */
abstract class Stats {

    long timeKey;

    protected abstract void dispatch();
}
