/*
 * Stamps each incoming event with a fresh ALS nfid. It queues the event here when this server owns
 * the rkey, or forwards it over pool scn-isc otherwise, and answers with the event as it then
 * stands.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNEngine;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;

/**
 * A source server's event (scn/sendcbtoals): it gets an ALS nfid and goes to the ALS server that
 * owns its rkey. The answer is the event, with response code 501 when no app server takes it;
 * its outcome comes later.
 */
public class ServiceMessageServlet implements WCPServlet {

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        WMSServiceCBEvent event = new WMSServiceCBEvent(req.getData());
        event.setALSNfid(SCNEngine.geNfid());
        // A resent event still carries the code of its last outcome; the answer carries only this one.
        event.setResponseCode(null);
        try {
            // Every ALS server computes the owner from the same cluster list, and the receiving
            // side queues a forwarded event directly, so it is never routed twice.
            String owner = SCNDistributionManager.getServer(event.getSCNRkey());
            if (SCNDistributionManager.getServerIp().equals(owner)) {
                SCNExecutorService.sendCBNotification(event);
            } else {
                // A forwarded event is answered here without a code; the owner returns any refusal
                // to the source later.
                WCPDispatcher.sendData("scn-isc", owner, 1, HttpDataWraper.getString(event));
            }
        } catch (WMSException e) {
            // A WMSException, which the local sendCBNotification throws when no app server takes
            // the event, becomes 501; other exceptions propagate out of the servlet.
            event.setResponseCode("501");
        }
        res.setResponseData(event.toString());
        res.sendResponse();
    }
}
