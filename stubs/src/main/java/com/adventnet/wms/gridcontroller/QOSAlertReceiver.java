// Stand-in for the grid controller's QOS alert service (not rebuilt): takes POSTs to /qos on 127.0.0.1 and appends each body as a line to a file.
package com.adventnet.wms.gridcontroller;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class QOSAlertReceiver {

    /**
     * Arguments: the port, and the file that collects the alerts.
     */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File alerts) throws Exception {
        alerts.getAbsoluteFile().getParentFile().mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/qos", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (QOSAlertReceiver.class) {
                try (OutputStream out = new FileOutputStream(alerts, true)) {
                    out.write(body);
                    out.write('\n');
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
