/*
 * Contract for handling one message; alert time defaults to 5.
 */
package com.adventnet.wms.servercommon.components.executor;

public interface WmsTask {

    void handle(Object msg);

    default int getAlertTime() {
        return 5;
    }

}
