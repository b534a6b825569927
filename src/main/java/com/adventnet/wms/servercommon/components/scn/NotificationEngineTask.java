/*
 * Package-private. handle runs before sending and returns a boolean; each of the other four takes
 * one kind of outcome.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

/**
 * What an engine does with an event before it is sent and with its outcome.
 */
interface NotificationEngineTask {

    boolean handle(WMSServiceCBEvent event);

    void handleSuccess(WMSServiceCBEvent event);

    void handleFailure(WMSServiceCBEvent event);

    void handleTimeOut(WMSServiceCBEvent event);

    void handleonEventExpired(WMSServiceCBEvent event);
}
