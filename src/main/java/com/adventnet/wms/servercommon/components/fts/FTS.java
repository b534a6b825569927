/*
 * Moves files between servers and serves this server's own files to others. A push (transferFile)
 * records an FTStatus under a new stream id and sends a WCP "fts" put request. The receiving
 * Servlet turns that into fetchFile pointed back at the sender, which reads the bytes over HTTP
 * from serve and answers with the fetch's status. STATUS_MAP and POOLS are static and shared by
 * every call. initialize must run once with serve set before other servers can fetch from this one
 * or push to it.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.dc.DC;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File transfer between the servers. A GET fetches a remote file: its bytes come over HTTP
 * (ftsget on the remote's port 7070, or the inter-DC gateway for a server of another DC named by
 * no IP), then an on_complete (or on_error) WCP request tells the remote. A PUT asks the remote,
 * over WCP request "fts" (req_type put), to GET the file from this server, and waits for its
 * answer. Both block until the transfer ends.
 */
public class FTS {

    private static final Logger LOGGER = Logger.getLogger(FTS.class.getName());
    /**
     * Keyed by stream id; an entry is added for every transfer and stays after the transfer ends.
     */
    private static final Map<String, FTStatus> STATUS_MAP = new ConcurrentHashMap<>();
    /**
     * Records the WCP pool names already created, so that computeIfAbsent creates each pool only
     * once.
     */
    private static final Map<String, Integer> POOLS = new ConcurrentHashMap<>();
    /**
     * volatile so that isInitialised, called from any thread, sees the flag that initialize sets
     * as its last step.
     */
    private static volatile boolean initialised;
    /**
     * Set in initialize; the Servlet calls both listeners without a null check, so a serving
     * server needs non-null listeners.
     */
    private static FTGetListener getListener;
    private static FTPutListener putListener;

    public static boolean isInitialised() {
        return initialised;
    }

    /**
     * With serve, this server takes transfers: the data leg on its ip:7070 and the WCP request
     * "fts". The listeners are told of the files fetched from it and pushed to it.
     */
    public static synchronized void initialize(boolean serve, boolean fetch, FTGetListener getListener, FTPutListener putListener) throws Exception {
        // Later calls are ignored, even with different arguments; synchronized makes the check and
        // the set one step.
        if (initialised) {
            return;
        }
        FTS.getListener = getListener;
        FTS.putListener = putListener;
        if (serve) {
            // Binds the data port on this server's IP only; if binding throws, initialised stays
            // false and a later call can try again.
            HttpServer server = HttpServer.create(new InetSocketAddress(DC.getIp(), FTSConstants.DATA_PORT), 0);
            server.createContext("/ftsget", FTS::serve);
            // A cached pool gives each concurrent download its own thread.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            // Registers the nested Servlet by class name for incoming WCP requests named "fts".
            WCPServletMapper.addServlet("fts", Servlet.class.getName());
        }
        initialised = true;
        LOGGER.info("FTS--> initialized, serving " + serve);
    }

    /**
     * Every transfer of this server by stream id.
     */
    public static Map<String, FTStatus> getStatusMap() {
        return STATUS_MAP;
    }

    /**
     * Pushes the local file to the remote (by default to the same path, relative to the data
     * homes where it lies under this server's).
     */
    public static FTStatus transferFile(FTRequest request) throws Exception {
        // A missing path or a directory is refused before any stream id is made.
        File local = new File(request.getLocalFilePath());
        if (!local.isFile()) {
            throw new FTException("No file " + local);
        }
        // Example: with data home /data/ and local file /data/logs/a.log, and no remote path
        // given, the remote path becomes logs/a.log, which the receiver resolves under its own
        // data home.
        RemoteFile target = target(request.getRemoteFile(), local.getPath());
        // The request is changed in place and then sent as the WCP data; the local path in its
        // file info is the path the receiver fetches from this server.
        request.setStreamId(UUID.randomUUID().toString()).setMode(FTSConstants.STREAM_MODE.PUT.code).setRemoteFile(target)
                .setFileInfo(new FileInfo(local.getPath(), local.length(), null, local.lastModified()));
        FTStatus status = new FTStatus(request, null, "put");
        // Registered before sending, so getStatusMap shows the push while it waits.
        STATUS_MAP.put(request.getStreamId(), status);
        status.setProgressPercentage(10);
        status.setStatus("Push request sent");
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("req_type", "put");
        headers.put("ip", DC.getIp());
        headers.put("cluster", DC.getCluster());
        try {
            // There is one pool per target cluster. A non-200 WCP answer throws here. A 200 WCP
            // answer still carries the receiver's fetch code, for example 409 when the file exists
            // there and override is false.
            FTResponse response = sendWCPRequest("fts-" + target.getCluster(), target, request.toString(), headers);
            status.setStatusCode(response.getResponseCode());
            status.setStatus(response.getResponseStr());
            // Progress jumps to 100 only on a 200 fetch; otherwise it stays at 10.
            status.setProgressPercentage(response.getResponseCode() == 200 ? 100 : status.getProgressPercentage());
            return status;
        } catch (Exception e) {
            status.setStatus("Transfer Failed - " + e.getMessage());
            throw e;
        } finally {
            // Runs on success and failure alike, so getTimeTaken stops returning -1.
            status.ended();
        }
    }

    /**
     * Fetches the remote file (by default the same path) to the local path.
     */
    public static FTStatus fetchFile(FTRequest request) throws Exception {
        // A relative local path resolves under the data home.
        File local = localFile(request.getLocalFilePath());
        // The default remote path is derived from the local path the same way as for a push.
        RemoteFile source = target(request.getRemoteFile(), local.getPath());
        request.setStreamId(UUID.randomUUID().toString()).setMode(FTSConstants.STREAM_MODE.GET.code).setRemoteFile(source)
                .setFileInfo(new FileInfo(local.getPath(), 0, null, 0));
        // The temp file sits next to the target and carries the stream id in its name, so parallel
        // fetches of one file never share it.
        FTStatus status = new FTStatus(request, local.getPath() + ".fts-" + request.getStreamId(), "get");
        STATUS_MAP.put(request.getStreamId(), status);
        // Without override, an existing file is left untouched and the fetch ends at once with
        // 409, before any connection is made.
        if (local.exists() && !source.isOverride()) {
            status.setStatusCode(409);
            status.setStatus("File exists: " + local);
            status.ended();
            return status;
        }
        FTNIOConnection connection = new FTNIOConnection(status, source, request.getFileinfo(), request.getStreamId());
        // Exceptions from connect reach the caller; close and ended run either way.
        try {
            connection.connect();
            return status;
        } finally {
            connection.close();
            status.ended();
        }
    }

    /**
     * Sends the WCP request "fts" with the headers and data to the remote's server: its IP (a
     * remote of this DC always has one), or the inter-DC gateway, which relays by the "dc" header.
     * Its answer is an FTResponse text.
     */
    public static FTResponse sendWCPRequest(String poolName, RemoteFile remoteFile, String data, Hashtable<String, String> headers) throws Exception {
        WCPRequest request = new WCPRequest("fts");
        headers.forEach(request::addHeader);
        // The gateway relays by this header; inside this DC it is sent along unused.
        request.addHeader("dc", remoteFile.getDcName());
        request.setData(data);
        // data is parsed back only to read the timeouts, so it must be the text of an FTRequest.
        FTRequest ftRequest = new FTRequest((Hashtable<String, String>) HttpDataWraper.getObject(data));
        // Example: connect 5000 ms and read 30000 ms give (5000 + 30000 + 999) / 1000 = 35 s. The
        // +999 rounds up, and a negative connect timeout counts as 0. Without a positive read
        // timeout, the request keeps its default timeout.
        if (ftRequest.getReadTimeoutInMs() > 0) {
            // The remote's answer may take as long as its own connect and read of the file.
            request.setTimeOut((Math.max(ftRequest.getConnectTimeOutInMs(), 0) + ftRequest.getReadTimeoutInMs() + 999) / 1000);
        }
        CompletableFuture<WCPResponse> answer = new CompletableFuture<>();
        // Both callbacks complete the future with the response; an error is told apart afterwards
        // by its code.
        WCPResponseCBListener callback = new WCPResponseCBListener() {
            public void onResponse(WCPRequest req, WCPResponse res) {
                answer.complete(res);
            }

            public void onError(WCPRequest req, WCPResponse res) {
                answer.complete(res);
            }
        };
        // No IP means a server of another DC, which is reached through the gateway URL.
        String ip = remoteFile.getIp() != null ? remoteFile.getIp() : DC.getIDBUrl();
        // Each pool is created once per name; the cluster of the first remote that uses the name
        // fixes that pool.
        POOLS.computeIfAbsent(poolName, name -> new WCPConnPoolConfig(name, DC.getServertype(), DC.getServertype(), remoteFile.getCluster()).setContext("fts").create());
        WCPDispatcher.sendRequest(poolName, ip, request, callback);
        // Waits 10 s beyond the request's own timeout; if nothing answers, get throws
        // TimeoutException.
        WCPResponse response = answer.get(request.getTimeOut() + 10, TimeUnit.SECONDS);
        // Any non-200 answer, including those from the error callback, becomes an FTException
        // carrying the code and text.
        if (response.getResponseCode() != 200) {
            throw new FTException("FTS request failed: " + response.getResponseCode() + " " + response.getResponseStr());
        }
        return new FTResponse((Hashtable<String, String>) HttpDataWraper.getObject(response.getResponseData()));
    }

    private static boolean isLocalDC(RemoteFile remoteFile) {
        // A null DC counts as this DC.
        return remoteFile.getDcName() == null || remoteFile.getDcName().equals(DC.getDCId());
    }

    /**
     * A relative path lies under the data home.
     */
    static File localFile(String path) {
        File file = new File(path);
        // Example: logs/a.log becomes dataHome plus logs/a.log, while an absolute /tmp/x is used
        // as it is.
        return file.isAbsolute() ? file : new File(ServerUtil.dataHome, path);
    }

    /**
     * The remote end with its DC (this one by default), its path (this path, relative to the
     * data home where it lies under it) and, in this DC, the IP of a server of its cluster other
     * than this one.
     */
    private static RemoteFile target(RemoteFile remoteFile, String localPath) throws FTException {
        // Works on a copy, so the caller's RemoteFile keeps its fields.
        RemoteFile target = remoteFile.duplicate();
        if (target.getFilePath() == null) {
            target.setFilePath(localPath.startsWith(ServerUtil.dataHome) ? localPath.substring(ServerUtil.dataHome.length()) : localPath);
        }
        if (target.getDcName() == null) {
            target.setDcName(DC.getDCId());
        }
        if (target.getIp() == null && isLocalDC(target)) {
            // Takes the first IP of the cluster that is not this server's; for another DC the IP
            // stays null and the gateway is used.
            target.setIp(DC.getIpsOfACluster(target.getCluster()).stream().filter(ip -> !ip.equals(DC.getIp())).findFirst().orElse(null));
            if (target.getIp() == null) {
                // A cluster that is empty or holds only this server has no target.
                throw new FTException("No other server in cluster " + target.getCluster());
            }
        }
        return target;
    }

    /**
     * The data leg: streams the file that the remotefile header names.
     */
    private static void serve(HttpExchange exchange) {
        // try-with-resources closes the exchange on every path, including the 404 and any error.
        try (exchange) {
            // The file to send is named by the JSON in the header remotefile; a relative path
            // resolves under this server's data home.
            RemoteFile remoteFile = new RemoteFile((Hashtable) HttpDataWraper.getObject(exchange.getRequestHeaders().getFirst("remotefile")));
            File file = localFile(remoteFile.getFilePath());
            if (!file.isFile()) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // A length of 0 makes the body chunked, so the file size need not be known in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } catch (Exception e) {
            // Errors raised after the headers are sent are only logged here.
            LOGGER.log(Level.SEVERE, "FTS--> ftsget failed", e);
        }
    }

    /**
     * The WCP request "fts": put (fetch the file that the sender pushes), on_complete and
     * on_error (a remote has fetched one of this server's files, or failed to).
     */
    public static class Servlet implements WCPServlet {

        @Override
        public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
            // The WCP data is the text of the FTRequest that the sender built.
            FTRequest request = new FTRequest((Hashtable<String, String>) HttpDataWraper.getObject(req.getData()));
            FTResponse response = new FTResponse(request);
            // String.valueOf turns a missing req_type into "null", which falls through to the 400
            // branch.
            switch (String.valueOf(req.getParam("req_type"))) {
                case "put":
                    // Rebuilds the sender as the fetch source. Its cluster and IP come from the
                    // headers, the path from the sender's file info, and override from the
                    // request's remote file. The DC is null, so it counts as this DC.
                    RemoteFile source = new RemoteFile(null, req.getParam("cluster"), request.getFileinfo().getFilePath(), req.getParam("ip"), null, request.getRemoteFile().isOverride());
                    // The local target is the sender's remote path, and the sender's timeouts
                    // carry over, so the sender's WCP wait covers this whole fetch.
                    FTStatus status = fetchFile(new FTRequest(request.getRemoteFilePath(), source, request.getProcccessChannel(), request.isSnapshotCreated())
                            .setReadTimeoutInMs(request.getReadTimeoutInMs()).setConnectTimeOutInMs(request.getConnectTimeOutInMs()));
                    putListener.onPut(status);
                    // The fetch's code and text become the answer that transferFile sees on the
                    // pushing side.
                    response.setResponseCode(status.getStatusCode());
                    response.setResponseStr(status.getStatus());
                    break;
                case "on_complete":
                    // on_complete and on_error reply with the FTResponse built from the request;
                    // no code is set for them here.
                    getListener.onGet(request);
                    break;
                case "on_error":
                    LOGGER.info("FTS--> remote failed to fetch " + request.getRemoteFilePath() + ": " + req.getParam("on_error"));
                    break;
                default:
                    response.setResponseCode(400);
                    response.setResponseStr("Unknown req_type " + req.getParam("req_type"));
            }
            res.setResponseData(response.toString());
            res.sendResponse();
        }
    }
}
