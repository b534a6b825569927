// Stand-in for the outside WCP library's response callback (no registry serves it).
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;

public interface WCPResponseCBListener {

    void onResponse(WCPRequest req, WCPResponse res);

    void onError(WCPRequest req, WCPResponse res);
}
