// Stand-in for the outside NIO HTTP client library (no registry serves it): connect() sends the request and returns; the response streams to the listener on another thread.
package com.adventnet.wms.nioclient.http;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HttpRequest {

    private static final Set<String> SET_BY_CLIENT = Set.of("transfer-encoding", "content-length", "host", "connection");
    private final String schemeAndHost, method;
    private final int port;
    private final HttpResponseListener listener;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String requestURI = "";
    private int readTimeout = 60000;
    private int readBufferSize = 65536;
    private volatile Thread thread;

    public HttpRequest(String schemeAndHost, int port, String method, HttpResponseListener listener) {
        this.schemeAndHost = schemeAndHost;
        this.port = port;
        this.method = method;
        this.listener = listener;
    }

    /**
     * The JDK client sizes its socket buffers itself.
     */
    public void setSendBufferSize(int size) {
    }

    public void setReceiveBufferSize(int size) {
    }

    public void setReadBufferSize(int size) {
        readBufferSize = size;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    /**
     * Headers that the client sets itself (Transfer-Encoding, ...) are left to it.
     */
    public void addHeader(String name, String value) {
        if (!SET_BY_CLIENT.contains(name.toLowerCase())) {
            headers.put(name, value);
        }
    }

    public void addHeader(String name, String value, boolean encode) {
        addHeader(name, value);
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public void connect() {
        java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(URI.create(schemeAndHost + ":" + port + "/" + requestURI))
                .timeout(Duration.ofMillis(readTimeout)).method(method, java.net.http.HttpRequest.BodyPublishers.noBody());
        headers.forEach(request::header);
        thread = new Thread(() -> {
            try {
                HttpResponse<InputStream> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofMillis(readTimeout)).build()
                        .send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
                listener.onResponse(response.statusCode());
                try (InputStream in = response.body()) {
                    byte[] buffer = new byte[readBufferSize];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        listener.onData(buffer, read);
                    }
                }
                listener.onComplete();
            } catch (Exception e) {
                listener.onError(e);
            }
        }, "NIOClient-" + requestURI);
        thread.start();
    }

    public void close() {
        if (thread != null) {
            thread.interrupt();
        }
    }
}
