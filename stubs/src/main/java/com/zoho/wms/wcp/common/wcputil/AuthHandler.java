// Stand-in for the outside WCP library's auth handler type (no registry serves it): what a WDP client asks of the server it runs in.
package com.zoho.wms.wcp.common.wcputil;

import com.zoho.wms.wcp.common.util.BIDirectionalMap;

import java.util.List;

public interface AuthHandler {

    String getAccessToken(String bundleName);

    List<String> getSeedList(String bundleName);

    BIDirectionalMap<String, String> getSeedMap(String bundleName);

    String getAccessToken();

    List<String> getSeedList();

    String getDomain();
}
