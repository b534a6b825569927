/*
 * When a WCP session closes, removes that app server from the engines and from this server's Redis
 * subscriber hash, one subscription at a time; session creation is only logged.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.listener;

import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An app server whose session ends takes no more events: it leaves every engine it subscribed
 * to, until it registers again.
 */
public class WCPAPISessionListener implements WCPSessionManager.SessionListener {

    private static final Logger LOGGER = Logger.getLogger(WCPAPISessionListener.class.getName());

    @Override
    public void onSessionCreated(String ip) {
        LOGGER.fine("SCN--> session of " + ip);
    }

    @Override
    public void onSessionClosed(String ip) {
        // Reads only this ALS server's subscribers; if the Redis read fails, the list is empty and
        // nothing is removed.
        for (CallBackSubscriber subscriber : SCNSubscriberInfo.getALLSubscriberDetails()) {
            if (ip.equals(subscriber.getAppServerIp())) {
                SCNExecutorService.removeIP(subscriber);
                try {
                    // The engines drop the server first, so it gets no more events even when this
                    // Redis removal fails and is only logged.
                    SCNSubscriberInfo.remove(subscriber);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "SCN--> subscriber of " + ip + " not removed", e);
                }
            }
        }
    }
}
