/*
 * Records a subscription in Redis, notes which ALS server the app server reaches for its product
 * and pool, then adds the server to the matching engine and answers "registered".
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.servlet;

import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;

/**
 * An app server subscribes to a product's events of a category and listener: params prd,
 * category, listener, ip (the app server's) and poolname.
 */
public class RegisterNFSubscriber implements WCPServlet {

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        CallBackSubscriber subscriber = new CallBackSubscriber(req.getParam("prd"), req.getParam("category"), req.getParam("listener"), req.getParam("ip"), req.getParam("poolname"));
        // The steps run in order and any exception propagates, so a failure after this line leaves
        // the Redis record without the engine entry.
        SCNSubscriberInfo.add(subscriber);
        WCPConnectionInfo.add(subscriber.getPrd(), subscriber.getAppServerIp(), subscriber.getPoolName());
        SCNExecutorService.registerIP(subscriber);
        res.setResponseData("registered");
        res.sendResponse();
    }
}
