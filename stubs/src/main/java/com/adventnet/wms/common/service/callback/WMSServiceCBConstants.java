// Stand-in for the outside WMS common library's service callback constants (no registry serves it).
package com.adventnet.wms.common.service.callback;

public class WMSServiceCBConstants {

    public enum ERROR {
        PRD_NOT_REGISTERED(1),
        LISTENER_NOT_REGISTERED(2);

        private final int errorCode;

        ERROR(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
