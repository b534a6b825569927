// Stand-in for the outside WCP library's servlet registry (no registry serves it): path to one instance of the named servlet class.
package com.zoho.wms.wcp.common.servlet;

import java.util.concurrent.ConcurrentHashMap;

public class WCPServletMapper {

    private static final ConcurrentHashMap<String, WCPServlet> SERVLETS = new ConcurrentHashMap<>();

    public static void addServlet(String path, String className) throws Exception {
        SERVLETS.put(path, (WCPServlet) Class.forName(className).getDeclaredConstructor().newInstance());
    }

    /**
     * The servlet mapped to the path, or null.
     */
    public static WCPServlet getServlet(String path) {
        return SERVLETS.get(path);
    }
}
