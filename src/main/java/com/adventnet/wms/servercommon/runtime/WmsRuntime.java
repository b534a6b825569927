/*
 * Subclasses must implement getInfo; the two timer hooks do nothing unless overridden.
 */
package com.adventnet.wms.servercommon.runtime;

import java.util.Hashtable;

/**
 * An admin runtime: answers commands through getInfo, and is called by RuntimeAdmin's timer once
 * a minute and at midnight.
 */
public abstract class WmsRuntime {

    public abstract Hashtable getInfo(Hashtable params);

    protected void periodicCollector(long timeElapsed) {
    }

    protected void endOfDay(String date) {
    }
}
