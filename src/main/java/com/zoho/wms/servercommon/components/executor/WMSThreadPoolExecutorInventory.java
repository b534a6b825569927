package com.zoho.wms.servercommon.components.executor;

/**
 * The same inventory under the com.zoho name: its static members are those of the parent, so
 * both names reach the same executors.
 */
public class WMSThreadPoolExecutorInventory extends com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory {
}
