/*
 * Holds the enums shared by the Stratus classes: the auth modes selected by StratusConf, operation
 * labels used in stats and stream tags, a success or failure status, and a mapping from WMS
 * data-centre regions to SDK regions.
 */
package com.adventnet.wms.servercommon.stratus;

import com.adventnet.wms.common.dc.WMSDC;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 *
 *  Stratus Constants 
 */
public class StratusConstants {
    
    public static enum AuthenticationType {
        ISC_SIGNATURE,
        OAUTH;
    }
    
    /**
     * Each constant pairs a WMS region with an SDK region; the names match in every pair except
     * CSEZ, which maps to the SDK's DEV region.
     */
    public static enum Region {
        US(WMSDC.Region.US, com.zoho.stratus.sdk.Region.US),
        EU(WMSDC.Region.EU, com.zoho.stratus.sdk.Region.EU),
        IN(WMSDC.Region.IN, com.zoho.stratus.sdk.Region.IN),
        AU(WMSDC.Region.AU, com.zoho.stratus.sdk.Region.AU),
        CN(WMSDC.Region.CN, com.zoho.stratus.sdk.Region.CN),
        JP(WMSDC.Region.JP, com.zoho.stratus.sdk.Region.JP),
        CA(WMSDC.Region.CA, com.zoho.stratus.sdk.Region.CA),
        UK(WMSDC.Region.UK, com.zoho.stratus.sdk.Region.UK),
        CHARM(WMSDC.Region.CHARM, com.zoho.stratus.sdk.Region.CHARM),
        UBI(WMSDC.Region.UBI, com.zoho.stratus.sdk.Region.UBI),
        LOCAL(WMSDC.Region.LOCAL, com.zoho.stratus.sdk.Region.LOCAL),
        CSEZ(WMSDC.Region.CSEZ, com.zoho.stratus.sdk.Region.DEV),
        NICLABS(WMSDC.Region.NICLABS, com.zoho.stratus.sdk.Region.NICLABS),
        NIC(WMSDC.Region.NIC, com.zoho.stratus.sdk.Region.NIC);
        
        private WMSDC.Region wmsRegion;
        private com.zoho.stratus.sdk.Region stratusRegion;
        /**
         * Built once from values() when the enum class initializes; Collectors.toMap throws on
         * duplicate keys, so each WMS region may appear in only one constant.
         */
        private static final Map<WMSDC.Region, com.zoho.stratus.sdk.Region> REGIONLOOKUP = Arrays.stream(values()).collect(Collectors.toMap(Region::getWMSRegion, Region::getStratusRegion));
        
        private Region(WMSDC.Region wmsRegion, com.zoho.stratus.sdk.Region stratusRegion) {
            this.wmsRegion = wmsRegion;
            this.stratusRegion = stratusRegion;
        }
        
        public WMSDC.Region getWMSRegion() {
            return wmsRegion;
        }
        public com.zoho.stratus.sdk.Region getStratusRegion() {
            return stratusRegion;
        }
        
        /**
         * Looks up the DC by id, takes its region and maps it; the result is null when that region
         * has no constant here, since Map.get returns null for absent keys.
         */
        public static com.zoho.stratus.sdk.Region getStratusRegion(String dcID) {
            return REGIONLOOKUP.get(WMSDC.getDC(dcID).getRegion());
        }
    };

    public static enum StratusStats {
        PUT,
        DEL,
        GET,
        GETLIST,
        GETSTREAM,
        PUTSTREAM,
        DELETE_OBJECTS,
        FILE_EXIST,
        FOLDER_EXIST,
        ISC_INIT,
        TOKEN_INIT,
        ISC_CLIENT_INIT,
        CONF_INIT;
    }

    public static enum Status {
        SUCCESS,
        FAILURE;
    }
    
}
