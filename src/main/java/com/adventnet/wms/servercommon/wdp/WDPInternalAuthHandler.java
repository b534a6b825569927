/*
 * Supplies the WDP access token and the seed servers of a bundle, both looked up through DC.
 * getSeedMap builds on getSeedList and pairs each seed with its index as a string. The no-argument
 * forms return null or an empty list.
 */
package com.adventnet.wms.servercommon.wdp;

import com.adventnet.wms.servercommon.dc.DC;
import com.zoho.wms.wcp.common.util.BIDirectionalMap;
import com.zoho.wms.wcp.common.wcputil.AuthHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WDPInternalAuthHandler implements AuthHandler {
    private static final Logger LOGGER = Logger.getLogger(WDPInternalAuthHandler.class.getName());

    @Override
    public String getAccessToken(String bundleName) {
        return DC.getWDPAccessToken(bundleName);
    }

    @Override
    public List<String> getSeedList(String bundleName) {
        try {
            // The cluster key is the bundle name lowercased after a fixed prefix, so bundle "Chat"
            // looks up "wdpserver-chat".
            String clusterName = "wdpserver-" + bundleName.toLowerCase();
            // Seeds come out in position order.
            return new ArrayList<>(new TreeMap<>((Hashtable) DC.getIpsOfAClusterWithPosition(clusterName).get(clusterName)).values());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting seed list for bundle: " + bundleName, e);
        }
        // Reached only when the lookup or conversion threw; callers get null rather than an
        // exception.
        return null;
    }

    @Override
    public BIDirectionalMap<String, String> getSeedMap(String bundleName) {
        List<String> seedsList = getSeedList(bundleName);
        BIDirectionalMap<String, String> seedsMap = new BIDirectionalMap<>();
        if (seedsList != null) {
            for (int i = 0; i < seedsList.size(); i++) {
                // A seed's place in the list fixes its value, so three seeds map to "0", "1" and
                // "2"; a null seed list leaves the map empty.
                seedsMap.put(seedsList.get(i), "" + i);
            }
        }
        return seedsMap;
    }

    @Deprecated
    @Override
    public String getAccessToken() {
        return null;
    }

    @Deprecated
    @Override
    public List<String> getSeedList() {
        return Collections.emptyList();
    }

    @Deprecated
    @Override
    public String getDomain() {
        return null;
    }
}
