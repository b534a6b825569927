/*
 * Maps an rkey to one IP of this cluster's ALS list, falling back to this server's own IP when
 * there is nothing to choose from.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.servercommon.dc.DC;

import java.util.List;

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
        List<String> servers = DC.getIpsOfACluster(DC.getCluster());
        if (scnRkey == null || servers.isEmpty()) {
            return getServerIp();
        }
        // floorMod keeps the index in range for negative hash codes: a hash of -7 over 3 servers
        // gives 2. Every server must see the same list order to agree on the owner.
        return servers.get(Math.floorMod(scnRkey.hashCode(), servers.size()));
    }
}
