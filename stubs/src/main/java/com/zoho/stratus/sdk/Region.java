// Stand-in for the object-store SDK (no registry serves it): the regions, each a folder of the local store.
package com.zoho.stratus.sdk;

public enum Region {
    US, EU, IN, AU, CN, JP, CA, UK, CHARM, UBI, LOCAL, DEV, NICLABS, NIC
}
