// Stand-in for the backup server (not rebuilt): keeps the files it is notified of (WCP pool bks), takes pushed files (FTS put) and serves /restorefile on port 6060 from a folder.
package com.adventnet.wms.backupserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

public class BackupServer {

    /**
     * Arguments: the server's IP, the WCP port and its folder. Notifications are appended to
     * notified.log in the folder; pushed files are kept under files/.
     */
    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]), new File(args[2]));
    }

    public static void start(String ip, int wcpPort, File folder) throws Exception {
        File files = new File(folder, "files");
        files.mkdirs();
        HttpServer wcp = HttpServer.create(new InetSocketAddress(ip, wcpPort), 0);
        wcp.createContext("/wcp/data/", exchange -> {
            try (exchange; OutputStream log = new FileOutputStream(new File(folder, "notified.log"), true)) {
                log.write(exchange.getRequestBody().readAllBytes());
                log.write('\n');
                exchange.sendResponseHeaders(200, -1);
            }
        });
        wcp.createContext("/wcp/req/fts", exchange -> {
            try (exchange) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject request = new JSONObject(body.getString("data"));
                JSONObject source = new JSONObject().put("filepath", new JSONObject(request.getString("fileinfo")).getString("filepath"));
                File target = new File(files, new JSONObject(request.getString("remotefile")).getString("filepath"));
                HttpResponse<InputStream> data = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + body.getJSONObject("headers").getString("ip") + ":7070/ftsget"))
                        .header("remotefile", source.toString()).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofInputStream());
                target.getParentFile().mkdirs();
                Files.copy(data.body(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.put("rescode", data.statusCode() == 200 ? "200" : "101").put("resstr", data.statusCode() == 200 ? "Backed up" : "Fetch failed " + data.statusCode());
                byte[] answer = new JSONObject().put("code", 200).put("data", request.toString()).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception e) {
                System.err.println("Backup server: push failed: " + e);
            }
        });
        wcp.start();
        HttpServer restore = HttpServer.create(new InetSocketAddress(ip, 6060), 0);
        restore.createContext("/restorefile", exchange -> {
            try (exchange) {
                String key = "";
                for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                    if (param.startsWith("key=")) {
                        key = URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8);
                    }
                }
                File file = new File(files, key);
                if (key.isEmpty() || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
        });
        restore.start();
    }
}
