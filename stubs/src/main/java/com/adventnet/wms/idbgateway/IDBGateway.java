// Stand-in for the inter-DC gateway (not rebuilt): relays the FTS data leg (port 443) and WCP requests (the WCP port) to the server of the DC they name.
package com.adventnet.wms.idbgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;

public class IDBGateway {

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Arguments: the gateway's IP, the WCP port, and a properties file mapping each DC name to
     * the IP of a server of that DC.
     */
    public static void main(String[] args) throws Exception {
        Properties dcs = new Properties();
        try (FileInputStream in = new FileInputStream(args[2])) {
            dcs.load(in);
        }
        start(args[0], Integer.parseInt(args[1]), dcs);
    }

    public static void start(String ip, int wcpPort, Properties dcs) throws Exception {
        HttpServer data = HttpServer.create(new InetSocketAddress(ip, 443), 0);
        data.createContext("/ftsget", exchange -> relay(exchange, dcs.getProperty(new JSONObject(exchange.getRequestHeaders().getFirst("remotefile")).optString("dcname")), 7070,
                new byte[0], "remotefile", "streamid", "fileinfo", "x-streammode"));
        data.start();
        HttpServer wcp = HttpServer.create(new InetSocketAddress(ip, wcpPort), 0);
        wcp.createContext("/wcp/req/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String dc = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("headers").optString("dc");
            relay(exchange, dcs.getProperty(dc), wcpPort, body, "X-WCP-From");
        });
        wcp.start();
    }

    private static void relay(HttpExchange exchange, String target, int port, byte[] body, String... headers) {
        try (exchange) {
            if (target == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + target + ":" + port + exchange.getRequestURI()))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body));
            for (String header : headers) {
                String value = exchange.getRequestHeaders().getFirst(header);
                if (value != null) {
                    request.header(header, value);
                }
            }
            HttpResponse<InputStream> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            exchange.sendResponseHeaders(response.statusCode(), 0);
            try (InputStream in = response.body(); OutputStream out = exchange.getResponseBody()) {
                in.transferTo(out);
            }
        } catch (Exception e) {
            System.err.println("IDB gateway relay failed: " + e);
        }
    }
}
