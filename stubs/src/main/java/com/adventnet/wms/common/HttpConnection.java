// Stand-in for the outside WMS common library's blocking HTTP client (no registry serves it): a GET with query parameters.
package com.adventnet.wms.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpConnection {

    private final String url;
    private final int readTimeout, connectTimeout;
    private final Map<String, String> headers = new LinkedHashMap<>(), parameters = new LinkedHashMap<>();
    private HttpURLConnection connection;

    public HttpConnection(String url, int readTimeout, int connectTimeout) {
        this.url = url;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * Sends the request; the body of the answer, or of the error.
     */
    public InputStream getStream() throws IOException {
        StringBuilder query = new StringBuilder();
        parameters.forEach((name, value) -> query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8)));
        connection = (HttpURLConnection) new URL(url + query).openConnection();
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);
        headers.forEach(connection::setRequestProperty);
        return connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    }

    public int getStatusCode() throws IOException {
        return connection.getResponseCode();
    }
}
