// Stand-in for the SQM server (not rebuilt): takes WCP data messages on ip:port and appends each to a file; asks a server's sqm/gslistner for its sessions.
package com.adventnet.wms.sqmserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;

public class SQMServer {

    /**
     * Arguments: ip, WCP port, the file that collects the messages. Then reads commands from
     * standard input: "get_all_sids SERVERIP" or "request_missing_sids SERVERIP [\"sid\",...]",
     * and prints the answer.
     */
    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]), Path.of(args[2]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            if (words.length >= 2) {
                System.out.println(ask(args[0], words[1], Integer.parseInt(args[1]), words[0], words.length > 2 ? words[2] : null));
            }
        }
    }

    /**
     * Each message a line: "CONTEXT TYPE DATA".
     */
    public static HttpServer start(String ip, int port, Path messages) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(ip, port), 0);
        server.createContext("/wcp/data/", exchange -> {
            String line = exchange.getRequestURI().getPath().substring("/wcp/data/".length()) + " " + exchange.getRequestURI().getQuery().replace("type=", "") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\n";
            synchronized (SQMServer.class) {
                try (OutputStream out = new FileOutputStream(messages.toFile(), true)) {
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Sends the request "sqm/gslistner" with param type (and data) to the server at serverIp,
     * and gives the data of its answer.
     */
    public static String ask(String ip, String serverIp, int port, String type, String data) throws Exception {
        JSONObject body = new JSONObject().put("headers", new JSONObject().put("type", type)).put("timeout", 10).put("data", data);
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + serverIp + ":" + port + "/wcp/req/sqm/gslistner"))
                .header("X-WCP-From", ip).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        return new JSONObject(response.body()).optString("data", "");
    }
}
