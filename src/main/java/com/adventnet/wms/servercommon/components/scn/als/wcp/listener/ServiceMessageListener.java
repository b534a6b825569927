/*
 * Rebuilds an event forwarded by another ALS server and queues it on this server's engines. An
 * event that no engine takes gets response code 501 and goes back to its source through
 * dispatchCBResponse, because the forwarding server has already answered its own caller.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.listener;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;

/**
 * Takes the events that another ALS server of the cluster routed here (pool scn-isc), as this
 * server owns their rkey.
 */
public class ServiceMessageListener implements WCPSessionManager.MessageListener {

    @Override
    public void onMessage(String ip, int type, String data) {
        WMSServiceCBEvent event = new WMSServiceCBEvent(data);
        try {
            SCNExecutorService.sendCBNotification(event);
        } catch (WMSException e) {
            event.setResponseCode("501");
            SCNDispatcher.dispatchCBResponse(event);
        }
    }
}
