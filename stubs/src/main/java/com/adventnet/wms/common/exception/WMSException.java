// Stand-in for the outside WMS common library's checked exception (no registry serves it).
package com.adventnet.wms.common.exception;

public class WMSException extends Exception {

    public WMSException(String message) {
        super(message);
    }
}
