/*
 * Passed as the callback of each event sent to the ALS. Every path ends in
 * NotificationExecutorService.updateResponse.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;

/**
 * The ALS's answer to a sent event. Without responses the answer frees the event's slot; with
 * them an event that the ALS answered at once (as not registered) or that never reached an ALS
 * gets its outcome here, and the others later from the ALS.
 */
public class CallBackWCPListener implements WCPResponseCBListener {

    private final boolean isResponseEnabled;

    public CallBackWCPListener(boolean isResponseEnabled) {
        this.isResponseEnabled = isResponseEnabled;
    }

    @Override
    public void onResponse(WCPRequest req, WCPResponse res) {
        if (!isResponseEnabled) {
            // Without responses, only the request's category, listener and nfid params matter, and
            // success and error are treated alike.
            NotificationExecutorService.updateResponse(req.getParam("category"), req.getParam("listener"), req.getParam("nfid"));
            return;
        }
        WMSServiceCBEvent event = new WMSServiceCBEvent(res.getResponseData());
        // An answer with no response code means the ALS took the event and will report later over
        // scn/response, so nothing happens now.
        if (event.getResponseCode() != null) {
            NotificationExecutorService.updateResponse(event);
        }
    }

    @Override
    public void onError(WCPRequest req, WCPResponse res) {
        if (!isResponseEnabled) {
            NotificationExecutorService.updateResponse(req.getParam("category"), req.getParam("listener"), req.getParam("nfid"));
            return;
        }
        // Rebuilt from the request data that was sent, then stamped with the WCP code: 503 when no
        // ALS server answered, or 408 on timeout.
        WMSServiceCBEvent event = new WMSServiceCBEvent(req.getData());
        event.setResponseCode(String.valueOf(res.getResponseCode()));
        event.setResponseData(res.getResponseStr());
        NotificationExecutorService.updateResponse(event);
    }
}
