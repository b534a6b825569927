// Stand-in for the IP-location service (cannot be had): GET /getipinfo?ip=... answers one KEY=VALUE;... line from an IP-range table file.
package com.adventnet.wms.iplocation;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class IPLocationService {

    /**
     * Arguments: the port, and the range table (start,end,COUNTRY_CODE,COUNTRY_NAME,REGION,
     * ISP_NAME,LATITUDE,LONGITUDE a line).
     */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    public static HttpServer start(int port, Path table) throws Exception {
        List<String> ranges = Files.readAllLines(table);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/getipinfo", exchange -> {
            String ip = "";
            for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                if (param.startsWith("ip=")) {
                    ip = param.substring(3);
                }
            }
            byte[] body = (lookup(ranges, ip) + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static long value(String ip) {
        long value = 0;
        for (String part : ip.trim().split("\\.")) {
            value = value * 256 + Integer.parseInt(part);
        }
        return value;
    }

    static String lookup(List<String> ranges, String ip) {
        try {
            long address = value(ip);
            for (String line : ranges) {
                String[] f = line.split(",");
                if (!line.startsWith("#") && f.length == 8 && value(f[0]) <= address && address <= value(f[1])) {
                    return "COUNTRY_CODE=" + f[2] + ";COUNTRY_NAME=" + f[3] + ";REGION=" + f[4] + ";ISP_NAME=" + f[5] + ";LATITUDE=" + f[6] + ";LONGITUDE=" + f[7];
                }
            }
        } catch (NumberFormatException e) {
            // not an IPv4 address: no range holds it
        }
        return "COUNTRY_CODE=-;COUNTRY_NAME=-;REGION=-;ISP_NAME=-";
    }
}
