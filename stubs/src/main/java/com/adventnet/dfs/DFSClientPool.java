// Stand-in for the DFS client library (no registry serves it): clients over a local folder, from <server.home>/data/dfs.properties (root, grid).
package com.adventnet.dfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DFSClientPool {

    private static Properties conf() throws IOException {
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home"), "data" + File.separator + "dfs.properties"))) {
            conf.load(in);
        }
        return conf;
    }

    /**
     * A client that writes a new file to the grid of the settings.
     */
    public static DFSClient getDFSClientForWrite(String scopeID, String serviceName, String reference) throws IOException {
        Properties conf = conf();
        return new DFSClient(new File(System.getProperty("server.home"), conf.getProperty("root")), conf.getProperty("grid"), scopeID, serviceName);
    }

    public static DFSClient getWriteDFSClientForGrid(String scopeID, String serviceName, String gridID) throws IOException {
        return new DFSClient(new File(System.getProperty("server.home"), conf().getProperty("root")), gridID, scopeID, serviceName);
    }

    /**
     * A client for files whose block ids it is given.
     */
    public static DFSClient getDFSClient(String scopeID, String serviceName) throws IOException {
        return getDFSClientForWrite(scopeID, serviceName, null);
    }

    /**
     * Clients hold no connection; streams they opened stay readable after this.
     */
    public static void returnDFSClient(DFSClient client) {
    }
}
