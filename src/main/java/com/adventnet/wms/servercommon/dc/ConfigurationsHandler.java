/*
 * Callback that receives a label's name after Configurations replaces that label's settings.
 */
package com.adventnet.wms.servercommon.dc;

/**
 * Callbacks for ConfChanges.
 *
 */

public abstract class ConfigurationsHandler {
    public abstract void confChanged(String label);
}
