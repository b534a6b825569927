/*
 * Runs a JDK HttpServer with two path contexts on a cached thread pool, plus a fixed callback pool
 * that WCPDispatcher uses for request callbacks. Both handlers first record the sender's session,
 * then strip their prefix from the path to get the context or servlet path. A new sender IP fires
 * onSessionCreated, and closeSession, called by the dispatcher when a connect fails, fires
 * onSessionClosed. A message that arrives before a listener is registered for its context gets a
 * 404.
 */
package com.adventnet.wms.servercommon.components.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The receiving side of WCP: listens with HTTP on this server's ip and WCP port. Data messages
 * (POST /wcp/data/CONTEXT?type=N) go to the listener registered for the context, requests (POST
 * /wcp/req/PATH, a JSON body of headers and data) to the servlet mapped to the path. Each call
 * names its sender's IP in the X-WCP-From header; the first call from an IP opens a session.
 */
public class WCPSessionManager {

    private static final Logger LOGGER = Logger.getLogger(WCPSessionManager.class.getName());

    static final String FROM_HEADER = "X-WCP-From";

    /**
     * Takes the data messages sent to one context.
     */
    public interface MessageListener {
        void onMessage(String ip, int type, String data);
    }

    /**
     * Sees a session open with the first call from an IP, and close when a send to it fails.
     */
    public interface SessionListener {
        void onSessionCreated(String ip);

        void onSessionClosed(String ip);
    }

    /**
     * One listener per context; registering again for a context replaces the earlier one.
     */
    private static final ConcurrentHashMap<String, MessageListener> LISTENERS = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<SessionListener> SESSION_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Holds each IP once, so add and remove tell whether a session is new or was open, and
     * listeners fire once per open or close.
     */
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Five fixed threads on an unbounded queue: callbacks are never rejected, but they wait once
     * five are running.
     */
    static final ThreadPoolExecutor CALLBACKS = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private static HttpServer server;

    public static synchronized void initialize(String ip, int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(ip, port), 0);
        server.createContext("/wcp/data/", WCPSessionManager::onData);
        server.createContext("/wcp/req/", WCPSessionManager::onRequest);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        LOGGER.info("WCP listening on " + ip + ":" + port);
    }

    public static boolean isInitialised() {
        return server != null;
    }

    public static void registerListener(String context, MessageListener listener) {
        LISTENERS.put(context, listener);
    }

    public static boolean registerSessionListener(SessionListener listener) {
        return SESSION_LISTENERS.add(listener);
    }

    /**
     * The threads that run the callbacks of requests sent.
     */
    public static void setCBResponseHandlerPoolSize(int core, int max) {
        // ThreadPoolExecutor refuses a core above the maximum at each step, so the maximum is
        // first raised to cover the current core. From 5/5 to 2/3, the maximum goes to 5, the core
        // to 2, then the maximum to 3. From 5/5 to 10/20, the maximum reaches 20 before the core
        // becomes 10.
        CALLBACKS.setMaximumPoolSize(Math.max(max, CALLBACKS.getCorePoolSize()));
        CALLBACKS.setCorePoolSize(core);
        CALLBACKS.setMaximumPoolSize(max);
    }

    static void closeSession(String ip) {
        // Notifies only when the IP had a session, so repeated failures to one IP fire a single
        // close.
        if (SESSIONS.remove(ip)) {
            SESSION_LISTENERS.forEach(listener -> listener.onSessionClosed(ip));
        }
    }

    private static String open(HttpExchange exchange, String prefix) throws Exception {
        String ip = exchange.getRequestHeaders().getFirst(FROM_HEADER);
        // A call without the sender header opens no session, and an IP that is already known is
        // not announced again.
        if (ip != null && SESSIONS.add(ip)) {
            SESSION_LISTENERS.forEach(listener -> listener.onSessionCreated(ip));
        }
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    private static void onData(HttpExchange exchange) {
        // Closing the exchange on every path, including after a logged exception, ends the call
        // even when no reply was sent.
        try (exchange) {
            String context = open(exchange, "/wcp/data/");
            String query = exchange.getRequestURI().getQuery();
            // type=3 gives 3 and no query gives 0. Other text fails to parse; the failure is
            // logged and the exchange closes without a status.
            int type = Integer.parseInt(query == null ? "0" : query.replaceFirst("^type=", ""));
            String data = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            MessageListener listener = LISTENERS.get(context);
            if (listener == null) {
                reply(exchange, 404, "No listener for " + context);
                return;
            }
            // The listener runs on the handler thread and the 200 goes out after it returns, so
            // the sender's synchronous send waits for it.
            listener.onMessage(exchange.getRequestHeaders().getFirst(FROM_HEADER), type, data);
            reply(exchange, 200, "");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "WCP data message failed", e);
        }
    }

    private static void onRequest(HttpExchange exchange) {
        try (exchange) {
            String path = open(exchange, "/wcp/req/");
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            WCPRequest request = new WCPRequest(path);
            JSONObject headers = body.getJSONObject("headers");
            headers.keySet().forEach(name -> request.addHeader(name, headers.getString(name)));
            request.setData(body.optString("data", null));
            request.setTimeOut(body.getInt("timeout"));
            WCPServlet servlet = WCPServletMapper.getServlet(path);
            WCPResponse response = new WCPResponse();
            JSONObject answer = new JSONObject();
            if (servlet == null) {
                answer.put("code", 404).put("str", "No servlet for " + path);
            } else {
                try {
                    servlet.wcpService(request, response);
                    // Waits up to the sender's timeout for the servlet to send. A TimeoutException
                    // becomes code 408 and any other exception 500.
                    response.whenSent().get(request.getTimeOut(), TimeUnit.SECONDS);
                    answer.put("code", response.getResponseCode()).put("str", response.getResponseStr()).put("data", response.getResponseData());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "WCP servlet " + path + " failed", e);
                    answer.put("code", e instanceof TimeoutException ? 408 : 500).put("str", String.valueOf(e));
                }
            }
            // Always HTTP 200, with the outcome in the JSON that the dispatcher parses.
            reply(exchange, 200, answer.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "WCP request failed", e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // An empty body is sent as length -1, which tells HttpServer there is no body; 0 would
        // mean a chunked body.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
