// Stand-in for the outside WMS common library's service callback subscriber (no registry serves it): an app server taking a product's events of a category and listener.
package com.adventnet.wms.common.service.callback;

public class CallBackSubscriber {

    private final String prd, category, listener, appServerIp, poolName;

    public CallBackSubscriber(String prd, String category, String listener, String appServerIp, String poolName) {
        this.prd = prd;
        this.category = category;
        this.listener = listener;
        this.appServerIp = appServerIp;
        this.poolName = poolName;
    }

    public String getPrd() {
        return prd;
    }

    public String getCategory() {
        return category;
    }

    public String getListener() {
        return listener;
    }

    public String getAppServerIp() {
        return appServerIp;
    }

    public String getPoolName() {
        return poolName;
    }

    @Override
    public String toString() {
        return prd + "/" + category + "." + listener + "@" + appServerIp;
    }
}
