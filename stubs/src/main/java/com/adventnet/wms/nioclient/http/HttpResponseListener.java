// Stand-in for the outside NIO HTTP client library (no registry serves it): what a request's response is given to, on the client's thread.
package com.adventnet.wms.nioclient.http;

public interface HttpResponseListener {

    void onResponse(int statusCode);

    void onData(byte[] data, int length);

    void onComplete();

    void onError(Exception e);
}
