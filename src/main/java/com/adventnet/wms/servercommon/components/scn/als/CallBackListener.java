/*
 * Subclasses fix a category and listener at construction and supply preProcess, returning a
 * boolean before an event is sent, and handleResponse for its outcome. The getters expose the
 * pair.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

/**
 * The ALS server's own handler of the events of one category and listener that it sends itself:
 * whether to send one, and its outcome.
 */
public abstract class CallBackListener {

    /**
     * Final, so one handler keeps the same category and listener for its whole life.
     */
    private final String category, listener;

    public CallBackListener(String category, String listener) {
        this.category = category;
        this.listener = listener;
    }

    public String getCategory() {
        return category;
    }

    public String getListener() {
        return listener;
    }

    public abstract boolean preProcess(WMSServiceCBEvent event);

    public abstract void handleResponse(WMSServiceCBEvent event);
}
