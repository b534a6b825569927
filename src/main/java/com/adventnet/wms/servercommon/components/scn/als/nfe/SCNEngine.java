/*
 * Holds one queue of events for a product's category and listener, and the app servers that
 * registered for it. sendCBNotification queues an event and hands one dispatchNext task per event
 * to SCNDispatcher's pool. Each task takes the head of the queue, picks an unblocked server in
 * rotation, records the event in sentMap and the timeout monitor, and sends it. updateResponse
 * undoes that record when the answer comes, so dispatched counts the events each server still
 * owes; blocked servers stay registered but get nothing.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBConstants;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.dependencymatrix.DMTreeNode;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The events of one product for one category and listener: queued, then dispatched in turn to
 * the app servers that subscribed and are not blocked. Each dispatched event awaits its answer
 * in sentMap (ALS nfid to "category.listener") and in the timeout monitor.
 */
public class SCNEngine {

    private final String prd, engine;
    /**
     * Shared with whoever builds the engine; entries are added in dispatchNext and removed in
     * updateResponse.
     */
    private final ConcurrentHashMap<String, String> sentMap;
    private final DMTreeNode node;
    /**
     * Copy-on-write, so the dispatch tasks can stream the list while registrations change it.
     */
    private final List<String> ips = new CopyOnWriteArrayList<>();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private final LinkedBlockingQueue<WMSServiceCBEvent> queue = new LinkedBlockingQueue<>();
    private final ConcurrentHashMap<String, AtomicInteger> dispatched = new ConcurrentHashMap<>();
    /**
     * Rotation counter; floorMod in dispatchNext keeps the index valid after the counter wraps
     * past Integer.MAX_VALUE into negative values.
     */
    private final AtomicInteger next = new AtomicInteger();
    private volatile boolean closed;

    public SCNEngine(String prd, String category, String listener, ConcurrentHashMap<String, String> sentMap, DMTreeNode node) {
        this.prd = prd;
        this.engine = category + "." + listener;
        this.sentMap = sentMap;
        this.node = node;
    }

    public static String geNfid() {
        return UUID.randomUUID().toString();
    }

    void registerIP(CallBackSubscriber subscriber) {
        // The check keeps one entry per app server, so a server that registers again is not given
        // a larger share.
        if (!ips.contains(subscriber.getAppServerIp())) {
            ips.add(subscriber.getAppServerIp());
        }
    }

    void removeIP(CallBackSubscriber subscriber) {
        removeIP(subscriber.getAppServerIp());
    }

    void removeIP(String appServerIP) {
        ips.remove(appServerIP);
    }

    void block(String appServerIP) {
        blocked.add(appServerIP);
    }

    void unblock(String appServerIP) {
        blocked.remove(appServerIP);
    }

    /**
     * Queues the event and has the dispatcher send the head of the queue; an engine with no app
     * server to take it refuses it.
     */
    void sendCBNotification(WMSServiceCBEvent event) throws WMSException {
        // allMatch is true on an empty list, so an engine with no registered server refuses the
        // event just as one whose servers are all blocked.
        if (closed || ips.stream().allMatch(blocked::contains)) {
            event.setErrorCode(WMSServiceCBConstants.ERROR.LISTENER_NOT_REGISTERED.getErrorCode());
            throw new WMSException("No app server takes " + engine + " of " + prd);
        }
        queue.add(event);
        StatsDB.addData("als_nfe_in_stats", event.getAPIName(), prd, event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), 1);
        // One task per queued event; each task sends whichever event heads the queue when it runs.
        SCNDispatcher.execute(this::dispatchNext);
    }

    private void dispatchNext() {
        WMSServiceCBEvent event = queue.poll();
        // A clear by drain, close or dropDispatchQueue can leave tasks with nothing to send.
        if (event == null) {
            return;
        }
        List<String> open = ips.stream().filter(ip -> !blocked.contains(ip)).toList();
        // Servers may be blocked between queueing and sending; the event then gets 501 and is
        // returned without being dispatched.
        if (open.isEmpty()) {
            event.setResponseCode("501");
            SCNDispatcher.dispatchCBResponse(event);
            return;
        }
        // With open servers [a, b, c] and the counter at 4, floorMod(4, 3) = 1 picks b; blocked
        // servers drop out of open, so the rotation covers only the unblocked ones.
        String ip = open.get(Math.floorMod(next.getAndIncrement(), open.size()));
        event.setAppServerIp(ip);
        // Recorded before the send, so an answer that arrives at once still finds the entry.
        sentMap.put(event.getALSNfid(), engine);
        dispatched.computeIfAbsent(ip, k -> new AtomicInteger()).incrementAndGet();
        node.incrementCount(1);
        SCNTimeOutMonitor.add(event);
        SCNDispatcher.dispatch(event);
    }

    void updateResponse(String nfid, String appServerIP, String response) {
        // Only the first answer for an nfid finds it in sentMap, so a repeated answer never lowers
        // the count twice; a null server leaves the counts unchanged.
        if (sentMap.remove(nfid) != null && appServerIP != null) {
            dispatched.computeIfAbsent(appServerIP, k -> new AtomicInteger()).decrementAndGet();
        }
    }

    boolean drain() {
        queue.clear();
        return true;
    }

    void close() {
        // closed is never reset: later events are refused, and the queued ones are dropped.
        closed = true;
        queue.clear();
    }

    boolean dropDispatchQueue() {
        queue.clear();
        return true;
    }

    int getQueueSize() {
        return queue.size();
    }

    /**
     * The events awaiting an answer from each app server, and the blocked ones marked -1.
     */
    HashMap<String, Integer> getIPSummary() {
        HashMap<String, Integer> summary = new HashMap<>();
        for (String ip : ips) {
            // getOrDefault gives 0 for a server that has never been sent an event.
            summary.put(ip, blocked.contains(ip) ? -1 : dispatched.getOrDefault(ip, new AtomicInteger()).get());
        }
        return summary;
    }
}
