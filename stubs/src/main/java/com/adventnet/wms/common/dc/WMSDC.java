// Stand-in for the outside WMS common library's DC registry (no registry serves it): a DC id names its region, case aside.
package com.adventnet.wms.common.dc;

public class WMSDC {

    public enum Region {
        US, EU, IN, AU, CN, JP, CA, UK, CHARM, UBI, LOCAL, CSEZ, NICLABS, NIC
    }

    private final Region region;

    private WMSDC(Region region) {
        this.region = region;
    }

    /**
     * The DC of the id; an id that names no region has a null region.
     */
    public static WMSDC getDC(String dcID) {
        for (Region region : Region.values()) {
            if (region.name().equalsIgnoreCase(dcID)) {
                return new WMSDC(region);
            }
        }
        return new WMSDC(null);
    }

    public Region getRegion() {
        return region;
    }
}
