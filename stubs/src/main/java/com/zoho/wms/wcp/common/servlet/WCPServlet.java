// Stand-in for the outside WCP library's servlet type (no registry serves it): answers requests to the path it is mapped to.
package com.zoho.wms.wcp.common.servlet;

public interface WCPServlet {

    void wcpService(WCPRequest req, WCPResponse res) throws Exception;
}
