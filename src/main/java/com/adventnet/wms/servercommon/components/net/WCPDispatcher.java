/*
 * Keeps the pools by name and one shared HTTP/1.1 client, and puts this server's IP in the sender
 * header of every call. Data messages are sent synchronously. Requests are sent asynchronously:
 * attempt chains from each refused connection to the next peer and hands every outcome to the
 * callback pool of WCPSessionManager. initialize must run before any send, since it supplies the
 * own IP and the port used for every peer.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.dc.DC;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The sending side of WCP: data messages and requests over HTTP to the WCP port of a peer, named
 * by its IP. A pool reaches the IPs of its peer cluster in position order; a send through it goes
 * to the first one that answers.
 */
public class WCPDispatcher {

    private static final Logger LOGGER = Logger.getLogger(WCPDispatcher.class.getName());

    private static final ConcurrentHashMap<String, WCPConnPoolConfig> POOLS = new ConcurrentHashMap<>();
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
    private static String ip;
    /**
     * Stays -1 until initialize, which is what isInitialised tests. The same port is used to reach
     * every peer.
     */
    private static int port = -1;

    public static void initialize(String serverIp, int wcpPort) {
        ip = serverIp;
        port = wcpPort;
    }

    public static boolean isInitialised() {
        return port > 0;
    }

    /**
     * The pool is stored even when the result is -1, so it works once initialize runs later. A
     * pool with the same name replaces the earlier one.
     */
    public static int createWCPConnPool(WCPConnPoolConfig conf) {
        POOLS.put(conf.poolName, conf);
        LOGGER.info("WCP pool " + conf.poolName + " to " + conf.peerServertype + " cluster " + conf.peerCluster + " context " + conf.context);
        return isInitialised() ? 0 : -1;
    }

    /**
     * Sends to the first live server of the pool's peer cluster.
     */
    public static void sendData(String poolName, int type, String data) throws Exception {
        // Only a refused connection moves on to the next IP. A timeout or a non-200 answer throws
        // at once, and an empty cluster skips the loop and throws.
        for (String peer : peers(pool(poolName))) {
            try {
                sendData(poolName, peer, type, data);
                return;
            } catch (java.net.ConnectException e) {
                LOGGER.log(Level.FINE, "WCP peer " + peer + " of " + poolName + " is down", e);
            }
        }
        throw new Exception("No live server in pool " + poolName);
    }

    public static void sendData(String poolName, String serverIp, int type, String data) throws Exception {
        // The pool's context, not its name, picks the receiving listener. For example, context
        // scn/response and type 2 post to /wcp/data/scn/response?type=2 and wait up to 30 seconds.
        HttpResponse<String> response = send(serverIp, "/wcp/data/" + pool(poolName).context + "?type=" + type, data, 30);
        if (response.statusCode() != 200) {
            throw new Exception("WCP " + serverIp + " answered " + response.statusCode() + " " + response.body());
        }
    }

    /**
     * Sends the request to the first live server of the pool's peer cluster; its servlet's
     * response goes to onResponse, and an error (code not 200, no servlet for the path, no live
     * server, no answer within the request's timeout) to onError, on the callback threads.
     */
    public static void sendRequest(String poolName, WCPRequest request, WCPResponseCBListener callback) throws Exception {
        sendRequest(poolName, peers(pool(poolName)), request, callback);
    }

    /**
     * The same, to the server at that IP.
     */
    public static void sendRequest(String poolName, String serverIp, WCPRequest request, WCPResponseCBListener callback) throws Exception {
        // Called only to throw when the pool is unknown, since this form ignores the pool's peer
        // list.
        pool(poolName);
        sendRequest(poolName, List.of(serverIp), request, callback);
    }

    private static void sendRequest(String poolName, List<String> peers, WCPRequest request, WCPResponseCBListener callback) throws Exception {
        if (!isInitialised()) {
            throw new Exception("WCP is not initialised");
        }
        // The timeout travels in the body because the receiver uses it as its wait for the
        // servlet.
        JSONObject body = new JSONObject().put("headers", request.getHeaders()).put("data", request.getData()).put("timeout", request.getTimeOut());
        attempt(poolName, peers, 0, request, body.toString(), callback);
    }

    /**
     * Sends to the peer at index without holding a thread while it answers; a peer that is down
     * passes the request to the next one.
     */
    private static void attempt(String poolName, List<String> peers, int index, WCPRequest request, String body, WCPResponseCBListener callback) {
        // Past the last peer, including for an empty list, the callback gets a 503 on the callback
        // pool rather than an exception.
        if (index >= peers.size()) {
            WCPSessionManager.CALLBACKS.execute(() -> callback.onError(request, new WCPResponse(503, "No live server in pool " + poolName, null)));
            return;
        }
        String peer = peers.get(index);
        // The HTTP timeout is the request's timeout plus five seconds, so an overrunning servlet
        // is reported by the receiver's own 408 before the client gives up. For example, a timeout
        // of 10 gives the receiver 10 s and the client 15 s.
        CLIENT.sendAsync(post(peer, "/wcp/req/" + request.getUrl(), body, request.getTimeOut() + 5), HttpResponse.BodyHandlers.ofString()).whenComplete((answer, error) -> {
            // Before retrying, the peer's session is closed so that session listeners see it go.
            if (error != null && error.getCause() instanceof java.net.ConnectException) {
                LOGGER.log(Level.FINE, "WCP peer " + peer + " of " + poolName + " is down", error);
                WCPSessionManager.closeSession(peer);
                attempt(poolName, peers, index + 1, request, body, callback);
                return;
            }
            WCPSessionManager.CALLBACKS.execute(() -> {
                WCPResponse response;
                if (error != null) {
                    // Any other failure, such as the client's own timeout, becomes a 408 carrying
                    // the exception's text.
                    response = new WCPResponse(408, String.valueOf(error), null);
                } else {
                    try {
                        JSONObject json = new JSONObject(answer.body());
                        // The receiver answers HTTP 200 and puts the real outcome in the JSON
                        // code, str and data.
                        response = new WCPResponse(json.getInt("code"), json.optString("str", null), json.optString("data", null));
                    } catch (Exception e) {
                        // An answer that is not WCP's (a gateway's bodiless 404): its HTTP status.
                        response = new WCPResponse(answer.statusCode(), "WCP " + peer + " answered HTTP " + (answer.statusCode() + " " + answer.body()).trim(), null);
                    }
                }
                // Only code 200 counts as success; 404, 408, 500 and the fallback HTTP statuses
                // all go to onError.
                if (response.getResponseCode() == 200) {
                    callback.onResponse(request, response);
                } else {
                    callback.onError(request, response);
                }
            });
        });
    }

    private static WCPConnPoolConfig pool(String poolName) throws Exception {
        WCPConnPoolConfig pool = POOLS.get(poolName);
        if (pool == null) {
            throw new Exception("No WCP pool " + poolName);
        }
        return pool;
    }

    private static List<String> peers(WCPConnPoolConfig pool) {
        return DC.getIpsOfACluster(pool.peerCluster);
    }

    private static HttpRequest post(String serverIp, String path, String body, int timeoutSeconds) {
        // The sender header lets the receiver open a session for this IP. A null body is posted as
        // empty.
        return HttpRequest.newBuilder(URI.create("http://" + serverIp + ":" + port + path)).header(WCPSessionManager.FROM_HEADER, ip)
                .timeout(Duration.ofSeconds(timeoutSeconds)).POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body)).build();
    }

    private static HttpResponse<String> send(String serverIp, String path, String body, int timeoutSeconds) throws Exception {
        if (!isInitialised()) {
            throw new Exception("WCP is not initialised");
        }
        try {
            return CLIENT.send(post(serverIp, path, body, timeoutSeconds), HttpResponse.BodyHandlers.ofString());
        } catch (java.net.ConnectException e) {
            // Closing the session before rethrowing means the pool form of sendData reports the
            // peer gone and then tries the next IP.
            WCPSessionManager.closeSession(serverIp);
            throw e;
        }
    }
}
