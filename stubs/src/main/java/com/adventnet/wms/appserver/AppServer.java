// Stand-in for a product's app server (product code, not here): subscribes at an ALS server over WCP and answers each service callback with the code it is started with (0: never answers), naming the ALS server that sent it.
package com.adventnet.wms.appserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AppServer {

    /**
     * Arguments: ip, WCP port, answer code, ALS IP, prd, category, listener.
     */
    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println(register(args[3], Integer.parseInt(args[1]), args[0], args[4], args[5], args[6]));
    }

    public static HttpServer start(String ip, int wcpPort, int code) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(ip, wcpPort), 0);
        server.createContext("/wcp/req/scn/servicecb", exchange -> {
            try (exchange) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (code == 0) {
                    Thread.sleep(request.getInt("timeout") * 1000L + 5000);
                    return;
                }
                byte[] answer = new JSONObject().put("code", code).put("str", code == 200 ? "OK" : "App server error")
                        .put("data", "handled by " + ip + " for " + exchange.getRequestHeaders().getFirst("X-WCP-From")).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Subscribes at the ALS server to the product's events of the category and listener.
     */
    public static String register(String alsIp, int wcpPort, String ip, String prd, String category, String listener) throws Exception {
        JSONObject headers = new JSONObject().put("prd", prd).put("category", category).put("listener", listener).put("ip", ip).put("poolname", "scn-appserver");
        String body = new JSONObject().put("headers", headers).put("timeout", 10).toString();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + alsIp + ":" + wcpPort + "/wcp/req/scn/registerservicecb"))
                .header("X-WCP-From", ip).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
