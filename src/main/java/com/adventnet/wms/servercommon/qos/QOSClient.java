/*
 * Opens a new HTTP connection on every call and POSTs the payload as UTF-8 JSON, with the cluster
 * name in the DCConstants.REQORIGIN header. Success is judged by the class of the status code.
 */
package com.adventnet.wms.servercommon.qos;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.dc.DCConstants;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Posts alert payloads to the QOS path of the grid controller that conf/server.properties names.
 */
public class QOSClient {

    private static final Logger LOGGER = Logger.getLogger(QOSClient.class.getName());

    /**
     * Returns whether the grid controller took the payload; failures are logged.
     */
    public static boolean send(String payload) {
        try {
            // grid.host is read on every call, not cached here.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + DC.getGridHost() + DCConstants.QOSURL).openConnection();
            connection.setConnectTimeout(DCConstants.connectTimeOut);
            connection.setReadTimeout(DCConstants.readTimeOut);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty(DCConstants.REQORIGIN, DC.getCluster());
            // Closing the stream ends the request body before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any 2xx counts as taken: 200 and 204 give 2 after integer division, while 302 gives
            // 3.
            return code / 100 == 2;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "QOS --> could not post alert", e);
            return false;
        }
    }
}
