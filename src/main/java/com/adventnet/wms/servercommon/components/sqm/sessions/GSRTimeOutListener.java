/*
 * Buffers session maps from recordSession in one shared list. A daemon timer, started when the
 * class is first initialized, calls GSRDispatcher.sendData every minute. sendDataToSQM drains the
 * list under its lock and hands the batch to WCPDispatcher outside the lock, so recording never
 * waits on the network.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * V1 session recording: keeps each register and unregister, and once a minute has the dispatcher
 * send what it kept to the SQM server over pool gsr_sqm.
 */
class GSRTimeOutListener {

    private static final Logger LOGGER = Logger.getLogger(GSRTimeOutListener.class.getName());
    private static final ArrayList<Hashtable<String, String>> SESSIONS = new ArrayList<>();

    static {
        // A daemon thread, so it never keeps the JVM alive; the first run is 60 s after class
        // initialization, then every 60 s at a fixed rate.
        new Timer("GSR_TIMEOUT_LISTENER", true).scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                GSRDispatcher.sendData();
            }
        }, 60000, 60000);
    }

    static void recordSession(Hashtable<String, String> sessionData) {
        synchronized (SESSIONS) {
            SESSIONS.add(sessionData);
        }
    }

    /**
     * Sends the sessions kept since the last send as one message (type 1), a JSON list of their
     * maps; a failed send keeps them for the next.
     */
    static void sendDataToSQM() {
        ArrayList<Hashtable<String, String>> sessions;
        synchronized (SESSIONS) {
            // Copying and clearing under one lock means a session recorded meanwhile lands in this
            // batch or the next, never both.
            sessions = new ArrayList<>(SESSIONS);
            SESSIONS.clear();
        }
        if (sessions.isEmpty()) {
            return;
        }
        try {
            WCPDispatcher.sendData(GlobalSessionRecorder.GSR_POOL_NAME, 1, HttpDataWraper.getString(sessions));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[GSR] Failed to send " + sessions.size() + " sessions to SQM", e);
            synchronized (SESSIONS) {
                // Index 0 puts the failed sessions back ahead of any recorded during the send, so
                // their order is kept.
                SESSIONS.addAll(0, sessions);
            }
        }
    }
}
