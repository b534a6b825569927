package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.servercommon.dc.DC;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Which ALS server of this cluster owns an SCN rkey.
 */
public class SCNDistributionManager {

    public static String getServerIp() {
        return DC.getIp();
    }

    /**
     * The owner of the rkey among the ALS servers of this cluster in position order (this
     * server for a null rkey or a cluster that names none).
     */
    public static String getServer(String scnRkey) {
        Hashtable<Integer, String> ips = DC.getIpsOfAClusterWithPosition(DC.getCluster()).get(DC.getCluster());
        if (scnRkey == null || ips == null || ips.isEmpty()) {
            return getServerIp();
        }
        List<String> servers = new ArrayList<>(new TreeMap<>(ips).values());
        return servers.get(Math.floorMod(scnRkey.hashCode(), servers.size()));
    }
}
